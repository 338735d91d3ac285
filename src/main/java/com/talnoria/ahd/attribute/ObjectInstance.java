/*
 * Represents one decoded object: its type code, its handle and a TreeMap of attribute entries
 * keyed by attribute code. The main constructor turns each tagged byte block into an entry by
 * asking the definitions converter for a spec and letting that spec decode the bytes; the copy
 * constructor layers more entries over a parent's. getBody and getEntry read entries back, and
 * iteration walks them in key order without allowing removal.
 */
package com.talnoria.ahd.attribute;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.DeviceException;
import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.asn.Record;
import com.talnoria.ahd.asn.Wrapper;
import com.talnoria.ahd.mder.Encodable;
import com.talnoria.ahd.mder.MderReader;

import java.util.Iterator;
import java.util.TreeMap;

public class ObjectInstance implements Record<AttributeEntry<?, ?>>
{
    private final AsnTypes.Code type;
    private final AsnTypes.IntBase handle;
    /**
     * Maps an attribute code to the spec that decodes it; a null result marks the code as unknown.
     */
    private final Converter<AsnTypes.Code, AttributeSpec<?>> definitions;
    private final TreeMap<AsnTypes.Code, AttributeEntry<?, ?>> entries;

    public ObjectInstance(
            final ObjectInstance parent,
            final Iterator<AttributeEntry<?, ?>> entries)
    {
        this.type = parent.type;
        this.handle = parent.handle;
        this.definitions = parent.definitions;
        // The parent's map is copied, so adding entries here does not change the parent; an entry
        // whose id is already present replaces the parent's.
        this.entries = new TreeMap<AsnTypes.Code, AttributeEntry<?, ?>>(parent.entries);
        for (; entries.hasNext(); )
        {
            final AttributeEntry<?, ?> entry = entries.next();
            this.entries.put(entry.getId(), entry);
        }
    }

    public ObjectInstance(
            final AsnTypes.Code type, final AsnTypes.IntBase handle,
            final Iterable<AsnTypes.TaggedBytes> entries,
            final Converter<AsnTypes.Code, AttributeSpec<?>> definitions)
    {
        // These checks run only with assertions enabled.
        assert type != null && handle != null && definitions != null;
        this.type = type;
        this.handle = handle;
        this.definitions = definitions;
        this.entries = new TreeMap<AsnTypes.Code, AttributeEntry<?, ?>>();
        // Entries are decoded in iteration order; a later block with the same code replaces an
        // earlier one, and an UnknownAttributeException aborts the whole construction.
        for (final AsnTypes.TaggedBytes tagged : entries)
        {
            final AttributeEntry<?, ?> entry = this.decodeEntry(tagged);
            if (entry != null)
            {
                this.entries.put(entry.getId(), entry);
            }
        }
    }

    public final AttributeSpec<?> getDefinition(final AsnTypes.Code id)
    {
        return this.definitions.convert(id);
    }

    public final AttributeEntry<?, ?> decodeEntry(final AsnTypes.TaggedBytes tagged)
    {
        final AttributeSpec<?> spec = this.definitions.convert(tagged.tag);
        final AttributeEntry<?, ?> entry;
        if (spec == null)
        {
            // Unknown attributes below the threshold are an error; the rest are skipped.
            if (tagged.tag.value >= DeviceUnits.code61440.value)
            {
                entry = null;
            } else
            {
                throw new UnknownAttributeException(tagged, this);
            }
        } else
        {
            final MderReader reader = new MderReader(tagged.bytes);
            // The raw cast lets createEntry be called on a wildcard-typed spec; the entry is built
            // before checkEnd, so checkEnd sees the reader after the spec has read from it.
            entry = ((AttributeSpec) spec).createEntry(this, reader);
            reader.checkEnd();
        }
        return entry;
    }

    public final AsnTypes.IntBase getHeader()
    {
        return this.handle;
    }

    public final <M extends Encodable> M getBody(final AttributeSpec<M> id)
    {
        final Wrapper<?> entry = this.getEntry(id.getId());
        // Returns null when the attribute is absent; the cast to M is unchecked, so a stored value
        // of another type surfaces as a ClassCastException where the caller uses it.
        return entry == null ? null : (M) ((Wrapper) entry).get();
    }

    public final AsnTypes.Code getFooter()
    {
        return this.type;
    }

    public final Wrapper<?> getEntry(final AsnTypes.Code id)
    {
        return this.entries.get(id);
    }

    public final Iterator<AttributeEntry<?, ?>> iterator()
    {
        // Walks the TreeMap values in ascending key order.
        return new Iterator()
        {
            private final Iterator<AttributeEntry<?, ?>> delegate = ObjectInstance.this.entries.values().iterator();

            public AttributeEntry<?, ?> nextEntry()
            {
                return this.delegate.next();
            }

            public boolean hasNext()
            {
                return this.delegate.hasNext();
            }

            public Object next()
            {
                return this.nextEntry();
            }

            public void remove()
            {
                // Blocks removal, so the entry map cannot change through this iterator.
                throw new UnsupportedOperationException("Object is immutable");
            }
        };
    }

    public static final class UnknownAttributeException extends DeviceException
    {
        private final AsnTypes.Code attributeId;
        private final String message;

        /**
         * Used by decodeEntry; the public constructor takes a bare code and words its message for
         * a value map instead.
         */
        private UnknownAttributeException(final AsnTypes.TaggedBytes tagged, final ObjectInstance of)
        {
            this.attributeId = tagged.tag;
            this.message = "unknown attribute " + tagged.tag + " on object type: " + of.getFooter() +
                    " with handle: " + of.getHeader();
        }

        public UnknownAttributeException(final AsnTypes.Code id, final ObjectInstance of)
        {
            this.attributeId = id;
            this.message = "unknown attribute " + id + " in Attribute-Value-Map of object type: " +
                    of.getFooter() + " with handle: " + of.getHeader();
        }

        @Override
        public String toString()
        {
            return this.message;
        }
    }
}
