/*
 * Hands out the elements of an array in order, from first to last, and refuses removal.
 */
package com.talnoria.ahd.mder;

import java.util.Iterator;
import java.util.NoSuchElementException;

/*
 * Implementation of Iterator on an array.
 */
public final class ArrayIterator<E> implements Iterator<E> {

    private E[] items; 
    /**
     * Index of the next element to return. It equals items.length once every element has been
     * returned.
     */
    private int index = 0;

    public ArrayIterator(E[] items) {
        this.items = items;
    }
    
    public boolean hasNext() {
        return index < items.length;
    }

    public E next() throws NoSuchElementException{
        // An empty array fails here on the first call.
        if (index == items.length)
            throw new NoSuchElementException();
        return items[index++];
    }

    public void remove() { throw new UnsupportedOperationException(); }
}
