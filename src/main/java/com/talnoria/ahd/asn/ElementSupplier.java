/*
 * Declares one accessor that returns a Record with any wrapper type.
 */
package com.talnoria.ahd.asn;

public interface ElementSupplier {
    public abstract Record<?> getElement();
}
