package com.talnoria.ahd.mder;

import com.talnoria.ahd.asn.DeviceException;

/**
 * Indicates that an MDER stream held fewer bytes than expected,
 * either at the end of the stream or before the end of a length marker.
 */
public class OverflowException extends DeviceException {

    /**
     * Returns the error message.
     */
    public String toString() {
        // Fixed text; the exception records no stream position or byte count.
        return "Overflow in MDER stream";
    }

}
