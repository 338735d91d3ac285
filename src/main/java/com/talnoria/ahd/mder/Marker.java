package com.talnoria.ahd.mder;

/**
 * A length marker in an MDER buffer.
 */
public final class Marker {
    private final int end;
    private final int length;

    Marker(int start, int length) {
        // Only the end is kept; the start is end minus length.
        this.end = start + length;
        this.length = length;
    }
    public int end() { return end; }
    public int length() { return length; }
}
