/*
 * Gives keyed items a required id whose numeric value drives ordering and equality. Subclasses
 * such as AttributeSpec pass their code up through the constructor and can use indexById to build
 * a lookup table from an array.
 */
package com.talnoria.ahd.attribute;


import com.talnoria.ahd.asn.AsnTypes;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for items identified by an AsnTypes.Code; ordering and equality look only at id.value.
 */
public abstract class AbstractKeyed implements Comparable
{
    private final AsnTypes.Code id;

    /**
     * A null id is rejected here, so getId, compareIds, equals and hashCode can dereference id
     * without checks.
     */
    protected AbstractKeyed(final AsnTypes.Code id)
    {
        if (id == null)
        {
            throw new IllegalArgumentException();
        }
        this.id = id;
    }

    public final int compareIds(final AbstractKeyed other)
    {
        // Returns the difference of the two values: ids 5 and 9 give -4, so this item sorts first.
        return this.id.value - other.id.value;
    }

    protected final <C extends AbstractKeyed> Map<AsnTypes.Code, C> indexById(final C[] items)
    {
        final Map<AsnTypes.Code, C> index = new HashMap<AsnTypes.Code, C>();
        for (final C item : items)
        {
            index.put(item.getId(), item);
        }
        return index;
    }

    public final AsnTypes.Code getId()
    {
        return this.id;
    }

    public int compareTo(final Object o)
    {
        return this.compareIds((AbstractKeyed) o);
    }

    @Override
    public final boolean equals(Object other)
    {
        return other instanceof AbstractKeyed && this.id.value == ((AbstractKeyed) other).id.value;
    }

    @Override
    public int hashCode()
    {
        return this.id.hashCode();
    }
}
