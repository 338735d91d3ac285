/*
 * An iterable of Reading values that also reports whether it holds any.
 */
package com.talnoria.ahd.asn;

import java.util.Iterator;

public interface ItemList extends Iterable<Reading> {
    public abstract boolean hasItems();

    @Override
    public abstract Iterator<Reading> iterator();
}
