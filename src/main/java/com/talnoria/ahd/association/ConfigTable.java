/*
 * Builds a read-only view of one object whose attributes are decoded from tagged bytes. buildTable
 * sends every attribute through the root's decoder and silently drops any that decode to null.
 * Entries whose definition kind is KIND_THIRD go into a map keyed by id, and all others go to the
 * root. Every decoded entry is also kept in an array in arrival order. Lookups check the map first
 * and then the root. Iteration gives the root's entries first and then the map's.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.Record;
import com.talnoria.ahd.asn.Wrapper;
import com.talnoria.ahd.attribute.AttributeEntry;
import com.talnoria.ahd.attribute.AttributeSpec;
import com.talnoria.ahd.mder.ArrayIterator;
import com.talnoria.ahd.mder.Encodable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

final class ConfigTable implements Record<AttributeEntry<?, ?>> {

	private static final Wrapper<?>[] EMPTY_ARRAY = new Wrapper<?>[0];

	private final MetricRouter root;
	private final Wrapper<?>[] entries;
	private final TreeMap<AsnTypes.Code, AttributeEntry<?, ?>> indexed;

	private ConfigTable(MetricRouter root, LinkedList<AttributeEntry<?, ?>> list, LinkedList<AttributeEntry<?, ?>> parameters, TreeMap<AsnTypes.Code, AttributeEntry<?, ?>> attributes) {
		// The stored root is the object returned by withIterator over the non-indexed entries, not
		// the one passed in, so getRoot returns that result.
		this.root = root.withIterator(parameters.iterator());
		// The zero-length array only fixes the element type, so toArray allocates an array of
		// exactly list.size().
		this.entries = list.toArray(EMPTY_ARRAY);
		this.indexed = attributes;
	}


	static ConfigTable buildTable(MetricRouter root, Iterator<AsnTypes.TaggedBytes> iterator) {
		LinkedList<AttributeEntry<?, ?>> list = new LinkedList<AttributeEntry<?, ?>>();
		LinkedList<AttributeEntry<?, ?>> parameters = new LinkedList<AttributeEntry<?, ?>>();
		TreeMap<AsnTypes.Code, AttributeEntry<?, ?>> attributes = new TreeMap<AsnTypes.Code, AttributeEntry<?, ?>>();

		while (iterator.hasNext()) {
			AsnTypes.TaggedBytes attribute = iterator.next();
			// An attribute that decodes to null is dropped and appears in neither the list nor the
			// maps.
			AttributeEntry<?, ?> entry = root.decodeEntry(attribute);

			if (entry != null) {
				if (root.getDefinition(attribute.tag).getKind() == AttributeSpec.KIND_THIRD) {
					// If two KIND_THIRD attributes share an id, the later one replaces the earlier
					// one here, yet both stay in list and both show up in entryIterator.
					attributes.put(entry.getId(), entry);
				}
				else {
					parameters.add(entry);
				}
				list.add(entry);
			}
		}
		return new ConfigTable(root, list, parameters, attributes);
	}

	@Override
	public AsnTypes.IntBase getHeader() {
		return root.getHeader();
	}

	@Override
	public final <M extends Encodable> M getBody(AttributeSpec<M> spec) {
		Wrapper<?> entry = getEntry(spec.getId());

		// The cast to M is unchecked. If the stored value does not match the spec's type, a
		// ClassCastException is raised where the caller assigns the result.
		return (M)((entry == null) ? null : entry.get());
	}

	public Wrapper<?> getEntry(AsnTypes.Code id) {
		Wrapper<?> entry = indexed.get(id);

		// An indexed entry hides a root entry with the same id, and the root is asked only when
		// the map has no entry.
		return (entry == null) ? root.getEntry(id) : entry;
	}

	@Override
	public AsnTypes.Code getFooter() {
		return root.getFooter();
	}

	MetricRouter getRoot() {
		return root;
	}

	Iterator<Wrapper<?>> entryIterator() {
		// Walks every decoded entry in arrival order, duplicates included, unlike iterator(),
		// which gives only what the root and the map hold.
		return new ArrayIterator<Wrapper<?>>(entries);
	}

	/**
	 * True only when at least one KIND_THIRD attribute was decoded.
	 */
	boolean hasIndexedEntries() {
		return !indexed.isEmpty();
	}

	@Override
	public Iterator<AttributeEntry<?, ?>> iterator() {
		return new ConfigIterator();
	}

	private class ConfigIterator implements Iterator<AttributeEntry<?, ?>> {
		private final Iterator<? extends AttributeEntry<?, ?>> objectIterator = root.iterator();
		private final Iterator<? extends AttributeEntry<?, ?>> indexedIterator = indexed.values().iterator();
		private Iterator<? extends AttributeEntry<?, ?>> lastIterator = objectIterator;

		public AttributeEntry<?, ?> nextEntry() {
			// Once the root's iterator is exhausted, every later call uses the map's values.
			// lastIterator records which source produced the last entry so that remove works on
			// it.
			lastIterator = (objectIterator.hasNext()) ?
					objectIterator :
					indexedIterator;
			return lastIterator.next();
		}

		@Override
		public boolean hasNext() {
			return objectIterator.hasNext() || indexedIterator.hasNext();
		}

		@Override
		public AttributeEntry<?, ?> next() {
			return nextEntry();
		}

		@Override
		public void remove() {
			// Removing through the map's values view also removes that map entry, while removing
			// through the root's iterator goes to the root.
			lastIterator.remove();
		}
	}

}
