package com.talnoria.ahd.mder;

/**
 * An MDER SEQUENCE OF: its elements in order, and their count.
 */
public interface Sequence<T> extends Iterable<T> {
    int size();
}
