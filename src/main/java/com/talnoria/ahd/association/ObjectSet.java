/*
 * Serves a Reading over a set of objects and one ConfigTable. The table stands in for whichever
 * object has the same handle value as the table's header. Handle lookup and object iteration both
 * substitute the table for that object, while entry iteration walks the table's decoded
 * attributes. The table's root is added into a new AttributeMap alongside the given objects, and
 * getObjects returns that new map.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.Reading;
import com.talnoria.ahd.asn.Record;
import com.talnoria.ahd.asn.SegmentList;
import com.talnoria.ahd.asn.Wrapper;
import com.talnoria.ahd.attribute.AttributeMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

final class ObjectSet implements Reading {

	private final AttributeMap<? extends MetricRouter> objects;
	private final AsnTypes.ItemKey schema;
	private final ConfigTable table;

	ObjectSet(AttributeMap<? extends MetricRouter> objects, AsnTypes.ItemKey schema, ConfigTable table) {
		this.objects = new AttributeMap<MetricRouter>(objects, table.getRoot());
		// A null schema falls back to FULL_MASK.
		this.schema = (schema != null) ? schema : FULL_MASK;
		this.table = table;
	}

	@Override
	public SegmentList<Record<?>> get() {
		return new HandleLookup();
	}

	@Override
	public AsnTypes.ItemKey getFlags() {
		return schema;
	}

	@Override
	public Record<?> getValue() {
		return table;
	}

	boolean hasEntries() {
		// True only if the table decoded at least one indexed (KIND_THIRD) attribute.
		return table.hasIndexedEntries();
	}

	AttributeMap<? extends MetricRouter> getObjects() {
		return objects;
	}

	@Override
	public Iterator<Wrapper<?>> iterator() {
		return table.entryIterator();
	}

	private class ObjectIterator implements Iterator<Record<?>> {

		Iterator<? extends MetricRouter> source = objects.iterator();

		public Record<?> nextObject() throws NoSuchElementException {
			Record<?> handler = source.next();

			// Matches by handle value rather than identity. The table is returned in place of the
			// stored object with that value, so iteration shows the table's indexed attributes
			// too.
			return (handler.getHeader().value == table.getHeader().value) ?
					table :
					handler;
		}

		public boolean hasNext() {
			return source.hasNext();
		}

		public Record<?> next() {
			return nextObject();
		}

		public void remove() {
			// The view is read-only, so remove always throws.
			throw new UnsupportedOperationException();
		}
	}

	private class HandleLookup implements SegmentList<Record<?>> {
		@Override
		public Record<?> pick(AsnTypes.IntBase handle) {
			return (handle.value == table.getHeader().value) ?
				table :
				objects.getByKey(handle);
		}

		@Override
		public Iterator<Record<?>> iterator() {
			return new ObjectIterator();
		}
	}

}
