/*
 * Declares int-returning operations on a Connection, taking either a SegmentList of Records or an
 * int value with a long initialBytes.
 */
package com.talnoria.ahd.asn;

import com.talnoria.ahd.transport.Connection;

public interface ValueEncoder {

    public abstract int encodeSequence(
        Connection connection, SegmentList<? extends Record<?>> segmentList);

    public abstract int encodeSeeded(
        Connection connection, int value, long initialBytes);
}
