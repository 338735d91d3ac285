/*
 * Holds one Encodable value of type M, which get() returns.
 */
package com.talnoria.ahd.asn;

import com.talnoria.ahd.mder.Encodable;

public interface Wrapper<M extends Encodable> {
    public M get();
}
