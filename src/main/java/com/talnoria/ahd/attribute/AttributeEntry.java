/*
 * Pairs a decoded value with the attribute code it is stored under, and exposes the value through
 * the Wrapper interface.
 */
package com.talnoria.ahd.attribute;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.Wrapper;
import com.talnoria.ahd.mder.Encodable;

public class AttributeEntry<M extends Encodable, R extends Object> implements Wrapper<M>
{
    protected final M value;
    protected final AsnTypes.Code id;

    /**
     * Neither argument is checked for null.
     */
    public AttributeEntry(final M inner, final AsnTypes.Code id)
    {
        this.value = inner;
        this.id = id;
    }

    public final M get()
    {
        return this.value;
    }

    public final AsnTypes.Code getId()
    {
        return this.id;
    }
}
