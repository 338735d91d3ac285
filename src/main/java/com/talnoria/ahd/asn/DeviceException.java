package com.talnoria.ahd.asn;

/**
 * Base for device-related runtime exceptions.
 */
public abstract class DeviceException extends RuntimeException {
}
