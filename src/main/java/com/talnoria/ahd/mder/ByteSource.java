package com.talnoria.ahd.mder;

/**
 * Iterates over the bytes of an MDER buffer, as unsigned values.
 */
public interface ByteSource {
    boolean hasMore();
    /**
     * Returns a value from 0 to 255; call only while hasMore is true.
     */
    int nextByte();
}
