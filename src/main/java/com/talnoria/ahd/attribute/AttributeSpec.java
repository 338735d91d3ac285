/*
 * Defines how one attribute is decoded from an MDER reader into an AttributeEntry; each attribute
 * is identified by its code and tagged with one of three kinds.
 */
package com.talnoria.ahd.attribute;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.mder.Encodable;
import com.talnoria.ahd.mder.MderReader;

/**
 * Attribute definitions.
 *
 * @param <M>
 *         class encapsulating structure of data
 */
public abstract class AttributeSpec<M extends Encodable> extends AbstractKeyed
{
    public static int KIND_FIRST = 0;
    public static int KIND_SECOND = 1;
    public static int KIND_THIRD = 2;

    private final int kind;

    protected AttributeSpec(final AsnTypes.Code id, final int kind)
    {
        super(id);
        // Only the three kind constants are accepted; any other number, such as 3, throws.
        if (kind != KIND_FIRST && kind != KIND_SECOND && kind != KIND_THIRD)
        {
            throw new IllegalArgumentException();
        }
        this.kind = kind;
    }

    public final int getKind()
    {
        return this.kind;
    }

    public abstract AttributeEntry<M, ?> createEntry(ObjectInstance host, MderReader reader);
}
