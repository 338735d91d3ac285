/*
 * Decodes metric attributes for an object instance, using attribute specs taken from
 * ObjectDefinition tables. Raw tagged byte items arrive as a keyed tagged list, as one byte block
 * split by the instance's attribute value map, or through filter, and each path becomes an
 * iterator that ConfigTable.buildTable or withIterator consumes. filter drops tags with no spec or
 * a KIND_THIRD spec and decodes the rest lazily through decodeEntry. withIterator is the hook
 * subclasses override to decide the type of a filtered copy.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.attribute.AttributeCodecs;
import com.talnoria.ahd.asn.Logger;
import com.talnoria.ahd.asn.AsnTypes;
import java.util.Iterator;

import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.attribute.AttributeEntry;
import com.talnoria.ahd.attribute.AttributeSpec;
import com.talnoria.ahd.attribute.Converter;
import com.talnoria.ahd.attribute.ObjectInstance;
import com.talnoria.ahd.mder.MderReader;

class MetricRouter extends ObjectInstance {
	
	/**
	 * Spec for code2439, listed in extendedMetrics: decoding logs a warning, reads an EightFields
	 * value from the reader and files the entry under code2448 instead. As a KIND_THIRD spec,
	 * filter skips items whose tag resolves to it.
	 */
	private static final AttributeSpec<AsnTypes.EightFields> dateTimeConverter =
		new AttributeSpec<AsnTypes.EightFields>(DeviceUnits.code2439, AttributeSpec.KIND_THIRD){
		@Override
		public AttributeEntry<AsnTypes.EightFields, ?> createEntry(ObjectInstance parent, MderReader reader) {
			NexusAgent.logger.log(Logger.LogLevel.Warn, Logger.Component.Process20601,
					"Replacing a metric Date-And-Time with an Absolute-Time-Stamp, this is a broken agent!!");
			return new AttributeEntry<AsnTypes.EightFields, Object>(new AsnTypes.EightFields(reader), DeviceUnits.code2448){};
		}
	};
	
	/**
	 * Spec table for kind37 objects; ObjectDefinition receives the codec list and builds its
	 * lookup from it.
	 */
	static final ObjectDefinition standardMetrics = new ObjectDefinition(DeviceUnits.kind37,
		AttributeCodecs.attribute2337Codec, AttributeCodecs.attribute2438Codec, AttributeCodecs.attribute2344Codec, AttributeCodecs.attribute2436Codec,  AttributeCodecs.attribute2628Codec, AttributeCodecs.attributeValueMapCodec, AttributeCodecs.attribute2349Codec, AttributeCodecs.attribute2629Codec, AttributeCodecs.attribute2439Codec,
		AttributeCodecs.attribute2447Codec, AttributeCodecs.attribute2536Codec, AttributeCodecs.attribute2658Codec, AttributeCodecs.attribute2389Codec, AttributeCodecs.attribute2460Codec, AttributeCodecs.attribute2440Codec, AttributeCodecs.attribute2635Codec, AttributeCodecs.attribute2650Codec, AttributeCodecs.attribute2324Codec, AttributeCodecs.attribute2689Codec, AttributeCodecs.attribute2693Codec);
	static final ObjectDefinition extendedMetrics = new ObjectDefinition(DeviceUnits.kind4Alt,
		AttributeCodecs.attribute2337Codec, AttributeCodecs.typeCodec, AttributeCodecs.attribute2657Codec, AttributeCodecs.attribute2630Codec, AttributeCodecs.attribute2675Codec, AttributeCodecs.attribute2375Codec, AttributeCodecs.attribute2347Codec, AttributeCodecs.attribute2678Codec,  AttributeCodecs.attribute2655Codec,
		AttributeCodecs.attribute2454Codec, AttributeCodecs.attributeValueMapCodec, AttributeCodecs.attribute2631Codec, AttributeCodecs.attribute2343Codec, AttributeCodecs.attribute2457Codec, AttributeCodecs.attribute2448Codec, AttributeCodecs.attribute2449Codec,
		AttributeCodecs.attribute2537Codec, AttributeCodecs.attribute2649Codec, AttributeCodecs.attribute2690Codec, AttributeCodecs.attribute2384Codec, dateTimeConverter,
		AttributeCodecs.attribute2379Codec, AttributeCodecs.basicNuObsValueCodec, AttributeCodecs.attribute2677Codec, AttributeCodecs.simpleNuObsValueCodec, AttributeCodecs.attribute2676Codec, AttributeCodecs.attribute2378Codec, AttributeCodecs.attribute2633Codec, AttributeCodecs.attribute2661Codec, AttributeCodecs.attribute2662Codec, AttributeCodecs.attribute2634Codec, AttributeCodecs.attribute2462Codec, AttributeCodecs.attribute2656Codec, AttributeCodecs.attribute2680Codec );
	/**
	 * Both tables are built from extendedMetrics, one with kind6 and one with kind5.
	 */
	static final ObjectDefinition baseMetrics = new ObjectDefinition(extendedMetrics, DeviceUnits.kind6);
	static final ObjectDefinition fallbackMetrics = new ObjectDefinition(extendedMetrics, DeviceUnits.kind5);

	protected MetricRouter(MetricRouter source, Iterator<AttributeEntry<?, ?>> entries) {
		super(source, entries);
	}

	MetricRouter(AsnTypes.Code id, AsnTypes.IntBase authGroup, Iterable<AsnTypes.TaggedBytes> operation,
	             Converter<AsnTypes.Code, AttributeSpec<?>> lookup) {
		super(id, authGroup, operation, lookup);
	}
	
	/**
	 * Passes host, invoke and pending straight through, with null as the last Transaction
	 * argument; subclasses may override it.
	 */
	Transaction createEntry(TransactionHost host, AsnTypes.StampedChoice invoke, int pending) {
		return new Transaction(host, invoke, pending, null);
	}

	protected final ConfigTable iterate(AsnTypes.KeyedTaggedList entries) {
		return ConfigTable.buildTable(this, entries.taggedList.iterator());
	}

	protected final ConfigTable fromSingle(AsnTypes.KeyedBytes value) {
		// Single-block form: the element list comes from this instance's attribute value map
		// entry, and the block itself supplies the bytes for each element.
		return wrap(getBody(AttributeCodecs.attributeValueMapCodec), new MderReader(value.bytes));
	}

	protected final ConfigTable wrap(AsnTypes.ElementList elements, MderReader values) {
		return ConfigTable.buildTable(this, new EntryIterator(elements, values));
	}

	final MetricRouter filter(final Iterable<AsnTypes.TaggedBytes> items) {
		return withIterator(new Iterator() {
			final Iterator<AsnTypes.TaggedBytes> iterator = items.iterator();
			AsnTypes.TaggedBytes current = null;
			// Decodes the item stored in current by the previous hasNext, so next must follow a
			// true hasNext; next never advances the underlying iterator itself.
			public AttributeEntry<?, ?> nextEntry() { return MetricRouter.this.decodeEntry(current); }
			// Skips items without a known spec and items whose spec is of KIND_THIRD
			@Override
			public boolean hasNext() {
				// Each call moves the underlying iterator forward, so hasNext and next must
				// alternate: a second hasNext call passes over the item already found.
				while(iterator.hasNext()) {
					current = iterator.next();
					AttributeSpec<?> spec = MetricRouter.this.getDefinition(current.tag);
					if (spec != null && spec.getKind() != AttributeSpec.KIND_THIRD)
						return true;
				}
				// Cleared once input runs out, so a later next hands null to decodeEntry instead
				// of the last item.
				current = null;
				return false;
			}
			@Override
			public Object next() { return nextEntry(); }
			@Override
			public void remove() { assert false; }
		});
	}

	/**
	 * The copy constructor receives this instance as source together with the new entries;
	 * subclasses override this so copies keep their own type.
	 */
	MetricRouter withIterator(Iterator<AttributeEntry<?, ?>> items) {
		return new MetricRouter(this, items);
	}

	/**
	 * Turns an element list and a reader over one byte block into TaggedBytes items, pairing each
	 * element's code with bytes read for it.
	 */
	private static class EntryIterator implements Iterator {
		private final Iterator<AsnTypes.ElementWithBytes> iterator;
		private final MderReader converter;

		EntryIterator(AsnTypes.ElementList values, MderReader converter) {
			iterator = values.iterator();
			this.converter = converter;
		}

		public AsnTypes.TaggedBytes nextEntry() {
			AsnTypes.ElementWithBytes result = iterator.next();
			// One readBytes call per element, in element order, on the shared reader with the
			// element's intBase2 value.
			return new AsnTypes.TaggedBytes(result.code, converter.readBytes(result.intBase2.value));
		}

		@Override
		public boolean hasNext() { return iterator.hasNext(); }
		@Override
		public Object next() { return nextEntry(); }
		@Override
		public void remove() { assert false; }
	}
}
