/*
 * Enumerates command outcomes, each carrying a fixed integer code from 0 to 3.
 */
package com.talnoria.ahd.lni;

public enum CommandResult {
    SUCCESS          (0),
    INVALID_COMMAND  (1),
    UNKNOWN_COMMAND  (2),
    INTERNAL_ERROR   (3);

    private final int code;

    CommandResult(int code)
    {
        this.code = code;
    }
}
