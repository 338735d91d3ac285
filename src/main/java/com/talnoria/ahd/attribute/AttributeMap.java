/*
 * Holds object instances in a SortedArrayCollection and serves lookups by their IntBase handle.
 * The map passes itself to that collection as a Converter that turns a record into its header.
 */
package com.talnoria.ahd.attribute;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.Record;
import com.talnoria.ahd.asn.SegmentList;
import com.talnoria.ahd.mder.Sequence;

import java.util.Iterator;
import java.util.Map;

public class AttributeMap<O extends ObjectInstance> implements Converter<Record<?>, AsnTypes.IntBase>, SegmentList<O>
{
    private final SortedArrayCollection<AsnTypes.IntBase, O> entries;

    public AttributeMap(final AttributeMap<? extends O> original, final O and)
    {
        // Builds on the original's entries, then adds the extra instance.
        this.entries = new SortedArrayCollection<AsnTypes.IntBase, O>(original.entries, this);
        this.entries.put(and);
    }

    public <F> AttributeMap(
            final O sole,
            final Sequence<F> sequence, final Converter<? super F, ? extends O> converter)
    {
        // Source elements reach the collection through a TransformingList, so converter runs on
        // each element as it is iterated; sole is put afterwards, and its assert runs only with
        // assertions enabled.
        this.entries = new SortedArrayCollection<AsnTypes.IntBase, O>(
                new Converter.TransformingList<F, O>(sequence, converter),
                this);
        assert sole != null;
        this.entries.put(sole);
    }

    public AttributeMap(final Map<AsnTypes.IntBase, ? extends O> data)
    {
        this.entries = new SortedArrayCollection<AsnTypes.IntBase, O>(this);
        // A null map gives an empty collection; only the values are used, so the map's own keys
        // play no part.
        if (data != null)
        {
            for (final O obj : data.values())
            {
                this.entries.put(obj);
            }
        }
    }

    public final int size()
    {
        return this.entries.size();
    }

    public final AsnTypes.IntBase convert(final Record<?> data)
    {
        return data.getHeader();
    }

    public O pick(AsnTypes.IntBase def)
    {
        return getByKey(def);
    }

    public final O getByKey(final AsnTypes.IntBase def)
    {
        return this.entries.get(def);
    }

    public final Iterator<O> iterator()
    {
        return this.entries.iterator();
    }
}
