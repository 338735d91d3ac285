package com.talnoria.ahd.mder;

import com.talnoria.ahd.asn.DeviceException;

/**
 * Indicates that an MDER stream held more bytes than expected,
 * either after the last read or past the end of a length marker.
 */
public class UnderflowException extends DeviceException {

    /**
     * Returns the error message.
     */
    public String toString() {
        // Fixed text; no stream position or byte count is kept.
        return "Underflow in MDER stream";
    }

}
