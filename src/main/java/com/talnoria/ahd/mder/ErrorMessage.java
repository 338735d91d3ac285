package com.talnoria.ahd.mder;

import com.talnoria.ahd.asn.DeviceException;

/**
 * An exception whose string form is the given message.
 */
public final class ErrorMessage extends DeviceException {

    private final String message;

    /**
     * Kept as given; toString returns it unchanged, including null.
     */
    public ErrorMessage(String msg) { message = msg; }

    public String toString() { return message; }

}
