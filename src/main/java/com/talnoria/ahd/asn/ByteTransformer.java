/*
 * Declares byte transforms that fill a given buffer at an offset or return a new array.
 */
package com.talnoria.ahd.asn;

public interface ByteTransformer {
    public void transformInto(byte[] out, int offs, byte[] input);
    public byte[] transform(byte[] input, int initialBytes);
}
