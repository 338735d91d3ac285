package com.talnoria.ahd.attribute;

import com.talnoria.ahd.asn.DeviceException;
import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.asn.Record;
import com.talnoria.ahd.asn.Wrapper;
import com.talnoria.ahd.mder.Encodable;
import com.talnoria.ahd.mder.MderReader;
import com.talnoria.ahd.asn.IntBase;
import com.talnoria.ahd.asn.types.OidType;
import com.talnoria.ahd.asn.TaggedBytes;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Decoded object with a type returned as footer, a handle returned as header, and attributes kept
 * in a TreeMap by id.
 */
public class ObjectInstance implements Record<AttributeEntry<?, ?>>
{
    private final OidType type;
    private final IntBase handle;
    private final Converter<OidType, AttributeSpec<?>> definitions;
    private final TreeMap<OidType, AttributeEntry<?, ?>> entries;

    /**
     * Takes type, handle and definitions from parent and copies its TreeMap, so adding entries
     * here leaves parent unchanged.
     */
    public ObjectInstance(
            final ObjectInstance parent,
            final Iterator<AttributeEntry<?, ?>> entries)
    {
        this.type = parent.type;
        this.handle = parent.handle;
        this.definitions = parent.definitions;
        this.entries = new TreeMap<OidType, AttributeEntry<?, ?>>(parent.entries);
        for (; entries.hasNext(); )
        {
            final AttributeEntry<?, ?> entry = entries.next();
            // An entry whose id is already present replaces the one taken from parent.
            this.entries.put(entry.getId(), entry);
        }
    }

    /**
     * Decodes every tagged attribute in input order; a later attribute with an id already seen
     * replaces the earlier one.
     */
    public ObjectInstance(
            final OidType type, final IntBase handle,
            final Iterable<TaggedBytes> entries,
            final Converter<OidType, AttributeSpec<?>> definitions)
    {
        assert type != null && handle != null && definitions != null;
        this.type = type;
        this.handle = handle;
        this.definitions = definitions;
        this.entries = new TreeMap<OidType, AttributeEntry<?, ?>>();
        for (final TaggedBytes tagged : entries)
        {
            final AttributeEntry<?, ?> entry = this.decodeEntry(tagged);
            if (entry != null)
            {
                this.entries.put(entry.getId(), entry);
            }
        }
    }

    public final AttributeSpec<?> getDefinition(final OidType id)
    {
        return this.definitions.convert(id);
    }

    /**
     * Looks up the spec for the tagged id and decodes its bytes; a null result means the attribute
     * is skipped.
     */
    public final AttributeEntry<?, ?> decodeEntry(final TaggedBytes tagged)
    {
        final AttributeSpec<?> spec = this.definitions.convert(tagged.id);
        final AttributeEntry<?, ?> entry;
        if (spec == null)
        {
            // Unknown attributes below the threshold are an error; the rest are skipped.
            if (tagged.id.value >= DeviceUnits.attrIgnoredFrom.value)
            {
                entry = null;
            } else
            {
                throw new UnknownAttributeException(tagged, this);
            }
        } else
        {
            final MderReader reader = new MderReader(tagged.bytes);
            // The raw cast lets createEntry take this instance as host whatever the spec's type
            // parameter is.
            entry = ((AttributeSpec) spec).createEntry(this, reader);
            reader.checkEnd();
        }
        return entry;
    }

    public final IntBase getHeader()
    {
        return this.handle;
    }

    /**
     * Returns null when the attribute is absent; the unchecked cast assumes the entry stored under
     * this spec's id holds an M.
     */
    public final <M extends Encodable> M getBody(final AttributeSpec<M> id)
    {
        final Wrapper<?> entry = this.getEntry(id.getId());
        return entry == null ? null : (M) ((Wrapper) entry).get();
    }

    public final OidType getFooter()
    {
        return this.type;
    }

    public final Wrapper<?> getEntry(final OidType id)
    {
        return this.entries.get(id);
    }

    /**
     * Yields attributes in the TreeMap's key order; remove always throws, so the attributes cannot
     * be changed through this iterator.
     */
    public final Iterator<AttributeEntry<?, ?>> iterator()
    {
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
                throw new UnsupportedOperationException("Object is immutable");
            }
        };
    }

    /**
     * toString returns the message built at construction: the first form is used while decoding,
     * the second for an Attribute-Value-Map.
     */
    public static final class UnknownAttributeException extends DeviceException
    {
        private final OidType attributeId;
        private final String message;

        private UnknownAttributeException(final TaggedBytes tagged, final ObjectInstance of)
        {
            this.attributeId = tagged.id;
            this.message = "unknown attribute " + tagged.id + " on object type: " + of.getFooter() +
                    " with handle: " + of.getHeader();
        }

        public UnknownAttributeException(final OidType id, final ObjectInstance of)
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
