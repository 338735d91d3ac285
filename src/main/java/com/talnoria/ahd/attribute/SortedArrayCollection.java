package com.talnoria.ahd.attribute;

import com.talnoria.ahd.mder.ArrayIterator;
import com.talnoria.ahd.mder.Sequence;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Keeps values in an array sorted by the key that keyFunction extracts, with at most one value per
 * key. Lookups are binary searches, and every insert copies the whole array.
 */
public final class SortedArrayCollection<K extends Comparable<? super K>, V> implements Iterable<V> {
    private V[] items;
    private final Converter<? super V, ? extends K> keyFunction;

    private SortedArrayCollection(int size, Converter<? super V, ? extends K> keyFunction) {
        this.items = (V[]) new Object[size];
        this.keyFunction = keyFunction;
    }

    public SortedArrayCollection(Converter<? super V, ? extends K> converter) {
        this(0, converter);
    }

    public SortedArrayCollection(SortedArrayCollection<? super K, ? extends V> copyFrom, Converter<? super V, ? extends K> converter) {
        // The clone copies the array but shares the element references. The new converter must
        // order keys the same way as the source, or binary searches on the copy go wrong.
        this.items = copyFrom.items.clone();
        this.keyFunction = converter;
    }

    public SortedArrayCollection(Sequence<? extends V> in, Converter<? super V, ? extends K> keyFunction) {
        this(in.size(), keyFunction);
        int pos = 0;
        for (V itm : in) {
            items[pos++] = itm;
            // A null item is caught here only when assertions are enabled.
            assert(items[pos-1] != null);
        }
        sort();
    }

    /**
     * Binary search method which works the same way as java.util.Arrays methods, returning
     * the halt-point, negated, if the item is not found.
     */
    private final int binarySearch(final K key) {
        int low = 0;
        int high = items.length;

        while (low < high) {
            // The unsigned shift keeps the midpoint correct even when low + high overflows int.
            final int mid = (low + high) >>> 1;
            final V midVal = items[mid];
            final int cmp = key.compareTo(keyFunction.convert(midVal));

            if (cmp == 0)
                // key found
                return mid;
            else if (cmp < 0)
                high = mid;
            else
                low = mid + 1;
        }

        // key not found.
        return -low - 1;
    }

    private final void sort() {
        // Sort the items by key
        final Comparator<V> cmp = new ValueComparator();
        // Arrays.sort on objects is stable, so items with equal keys keep their input order for
        // the duplicate scan below.
        Arrays.sort(items, cmp);

        // Scan the array, deleting any duplicates.
        int ptr = 0;
        int last = 0;

        // Among equal keys, each later item overwrites the earlier one, so the last duplicate from
        // the input survives. For an empty array the loop does not run.
        while (++ptr < items.length) {
            if (cmp.compare(items[ptr], items[last]) != 0)
                items[++last] = items[ptr];
            else
                items[last] = items[ptr];
        }

        // Trim the array to the unique items
        if (last != items.length) {
            Object[] newItems = new Object[last + 1];
            // Keeps indices 0..last. Example: sorted keys 1, 1, 2 leave last = 1 and a two-element
            // array.
            System.arraycopy(items, 0, newItems, 0, last + 1);
            items = (V[]) newItems;
        }
    }

    public final int size() {
        return items.length;
    }

    /**
     * Get the item with the specified key
     */
    public final V get(final K key) {
        final int idx = binarySearch(key);
        return idx < 0 ? null : items[idx];
    }

    /**
     * Replace or add an item with the specified key, returning the old
     * previous item if it exists, or null if there wasn't an item with
     * the specified key.
     */
    public final V put(final V value) {
        V oldValue;
        final K key = keyFunction.convert(value);
        final int idx = binarySearch(key);

        if (idx >= 0) {
            // Just replace the existing pair
            oldValue = items[idx];
            items[idx] = value;
        } else {
            // Add a new pair.
            final int insertIdx = -idx - 1;
            // Example: inserting at index 1 into [a, c] copies a, places the value at 1, then
            // moves c to index 2.
            V[] newItems = (V[]) new Object[items.length+1];

            // Add the new items
            System.arraycopy(items, 0, newItems, 0, insertIdx);
            newItems[insertIdx] = value;
            System.arraycopy(items, insertIdx, newItems, insertIdx+1, items.length - insertIdx);

            items = newItems;

            oldValue = null;
         }

         return oldValue;
    }

    /**
     * Map iteration in key order is the same as sequence iteration.
     */
    @Override
    public final Iterator<V> iterator() {
        // Iteration follows ascending key order.
        return new ArrayIterator<V>(items);
    }

    private final class ValueComparator implements Comparator<V> {
        @Override
        public int compare(V o1, V o2) {
            return ((Comparable)keyFunction.convert(o1)).compareTo(keyFunction.convert(o2));
        }
    }
}
