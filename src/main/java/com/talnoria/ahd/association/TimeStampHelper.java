/*
 * Presents one ObjectSet as an ItemList. The constructor reads the handle and its footer from the
 * given entry, builds a ConfigTable from the default segment's object and the entry's tagged list,
 * and wraps the table in a set with a null person key. hasItems always reports true, and each
 * iterator yields that set once.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.AsnTypes;
import java.util.Calendar;
import java.util.Iterator;
import java.util.NoSuchElementException;

import com.talnoria.ahd.asn.ItemList;
import com.talnoria.ahd.asn.Reading;
import com.talnoria.ahd.asn.SegmentList;
import com.talnoria.ahd.attribute.AttributeMap;

/**
 * Item list holding a single object set built from the attribute list of one handle.
 */
class TimeStampHelper implements ItemList
{
    private final Calendar calendar;
    private final NexusAgent<?> agent;
    private final AsnTypes.IntBase handle;
    private final AsnTypes.Code footer;
    private final ObjectSet set;

    TimeStampHelper(NexusAgent<?> agent, AttributeMap<? extends MetricRouter> root, AsnTypes.TaggedListEntry tvps)
    {
        calendar = Calendar.getInstance();
        this.agent = agent;
        this.handle = tvps.intBase;
        // Read from the handle's own object, while the table below is built from the default
        // segment's object.
        footer = root.getByKey(handle).getFooter();
        ConfigTable configTable = ConfigTable.buildTable(root.getByKey(SegmentList.DEFAULT_SEGMENT), tvps.taggedList.iterator());
        // Passes null as the person key, where the scan report sets pass Reading.FULL_MASK or a
        // group key.
        this.set = new ObjectSet(root, null, configTable);
    }

    @Override
    public boolean hasItems()
    {
        return true;
    }

    ObjectSet getSet()
    {
        return set;
    }

    @Override
    public Iterator<Reading> iterator()
    {
        // A new iterator on each call, so the set can be walked more than once.
        return new SingleIterator<Reading>(set);
    }

    /**
     * Yields its one element: hasNext stays true until next hands it out, and then the field is
     * cleared. Built with null, it is empty from the start, and next throws
     * NoSuchElementException.
     */
    private static class SingleIterator<E> implements Iterator<E>
    {
        private E object;

        private SingleIterator(E object)
        {
            this.object = object;
        }

        @Override
        public boolean hasNext()
        {
            return object != null;
        }

        @Override
        public E next()
        {
            E rv = object;
            if (rv == null)
            {
                throw new NoSuchElementException();
            }

            object = null;
            return rv;
        }

        @Override
        public void remove()
        {
            // Read-only, since the item list has no removal.
            throw new UnsupportedOperationException();
        }
    }
}
