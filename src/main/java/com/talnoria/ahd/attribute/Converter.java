/*
 * Converts single values and wraps iterators, iterables and sized sequences so that each element
 * is converted lazily as it is read, with no cached results.
 */
package com.talnoria.ahd.attribute;

import com.talnoria.ahd.mder.Sequence;

import java.util.Iterator;

public interface Converter<F, T>
{
    T convert(F from);

    class TransformingIterator<F, T> implements Iterator<T>
    {
        private final Iterator<? extends F> source;
        private final Converter<? super F, ? extends T> converter;

        public TransformingIterator(
                final Iterator<? extends F> source,
                final Converter<? super F, ? extends T> converter)
        {
            this.source = source;
            this.converter = converter;
        }

        public final boolean hasNext()
        {
            return this.source.hasNext();
        }

        public final T next()
        {
            // Conversion happens on each call, so iterating twice converts every element twice.
            return this.converter.convert(this.source.next());
        }

        public final void remove()
        {
            // Removal goes straight to the source, subject to whatever that iterator supports.
            this.source.remove();
        }
    }

    class TransformingIterable<F, T> implements Iterable<T>
    {
        protected final Iterable<? extends F> source;
        protected final Converter<? super F, ? extends T> converter;

        public TransformingIterable(
                final Iterable<? extends F> source,
                final Converter<? super F, ? extends T> converter)
        {
            this.source = source;
            this.converter = converter;
        }

        public final Iterator<T> iterator()
        {
            // A fresh iterator over the source is made for each call.
            return new Converter.TransformingIterator<F, T>(this.source.iterator(), this.converter);
        }
    }

    class TransformingList<F, T> extends Converter.TransformingIterable<F, T> implements Sequence<T>
    {
        public TransformingList(final Sequence<? extends F> source, final Converter<? super F, ? extends T> converter)
        {
            super(source, converter);
        }

        public final int size()
        {
            // The cast holds because the only constructor takes a Sequence; the size is that of
            // the source, since conversion is one-to-one.
            return ((Sequence) this.source).size();
        }
    }
}
