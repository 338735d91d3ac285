package com.talnoria.ahd.association;

import java.util.Iterator;

import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.core.asn.AttributeValueMap;
import com.talnoria.ahd.asn.Choice3;
import com.talnoria.ahd.asn.EightFields;
import com.talnoria.ahd.asn.ElementWithBytes;
import com.talnoria.ahd.core.asn.EncodedAttributes;
import com.talnoria.ahd.core.asn.EntryList;
import com.talnoria.ahd.asn.IntBase;
import com.talnoria.ahd.core.asn.ObjectId;
import com.talnoria.ahd.asn.TaggedBytes;
import com.talnoria.ahd.attribute.AttributeEntry;
import com.talnoria.ahd.attribute.AttributeSpec;
import com.talnoria.ahd.core.attribute.AttributeSpecs;
import com.talnoria.ahd.attribute.Converter;
import com.talnoria.ahd.attribute.ObjectInstance;
import com.talnoria.ahd.asn.Component;
import com.talnoria.ahd.asn.LogLevel;
import com.talnoria.ahd.mder.MderReader;

class MetricRouter extends ObjectInstance {
	
	/**
	 * Decodes a metric Date-And-Time but stores it under the Absolute-Time-Stamp id, logging a
	 * warning each time. Its KIND_THIRD kind makes filter() drop entries of this spec.
	 */
	private static final AttributeSpec<EightFields> dateTimeConverter =
		new AttributeSpec<EightFields>(DeviceUnits.code2439, AttributeSpec.KIND_THIRD){
		@Override
		public AttributeEntry<EightFields, ?> createEntry(ObjectInstance parent, MderReader reader) {
			NexusAgent.logger.log(LogLevel.Warn, Component.Process20601,
					"Replacing a metric Date-And-Time with an Absolute-Time-Stamp, this is a broken agent!!");
			return new AttributeEntry<EightFields, Object>(new EightFields(reader), DeviceUnits.absoluteTimeStamp){};
		}
	};
	
	/**
	 * Attribute specs accepted for objects of kind37.
	 */
	static final ObjectDefinition standardMetrics = new ObjectDefinition(DeviceUnits.kind37,
		AttributeSpecs.bfCodec, AttributeSpecs.evCodec, AttributeSpecs.eoCodec, AttributeSpecs.cgCodec,  AttributeSpecs.acCodec, AttributeSpecs.attributeValueMapCodec, AttributeSpecs.bsCodec, AttributeSpecs.hCodec, AttributeSpecs.cmCodec,
		AttributeSpecs.bmCodec, AttributeSpecs.zCodec, AttributeSpecs.ctCodec, AttributeSpecs.exCodec, AttributeSpecs.cvAltCodec, AttributeSpecs.gCodec, AttributeSpecs.wCodec, AttributeSpecs.cvNuCodec, AttributeSpecs.cpCodec, AttributeSpecs.dcCodec, AttributeSpecs.bjCodec);
	static final ObjectDefinition extendedMetrics = new ObjectDefinition(DeviceUnits.kind4Alt,
		AttributeSpecs.bfCodec, AttributeSpecs.evTypeCodec, AttributeSpecs.enCodec, AttributeSpecs.bvCodec, AttributeSpecs.bwCodec, AttributeSpecs.btCodec, AttributeSpecs.ccCodec, AttributeSpecs.buCodec,  AttributeSpecs.ccAltCodec,
		AttributeSpecs.bcCodec, AttributeSpecs.attributeValueMapCodec, AttributeSpecs.bfAltCodec, AttributeSpecs.cgNuCodec, AttributeSpecs.cgBasicCodec, AttributeSpecs.bbCodec, AttributeSpecs.cgTypeCodec,
		AttributeSpecs.gNuCodec, AttributeSpecs.wBasicCodec, AttributeSpecs.cvBasicCodec, AttributeSpecs.bjNuCodec, dateTimeConverter,
		AttributeSpecs.ccCodecB, AttributeSpecs.abCodec, AttributeSpecs.aaCodec, AttributeSpecs.cgCodecB, AttributeSpecs.avCodec, AttributeSpecs.ccBcCodec, AttributeSpecs.ekCodec, AttributeSpecs.elCodec, AttributeSpecs.xCodec, AttributeSpecs.yCodec, AttributeSpecs.caCodec, AttributeSpecs.rCodec, AttributeSpecs.bbTypeCodec );
	/**
	 * Reuses every spec of extendedMetrics under kind6, so a change to extendedMetrics changes
	 * this definition too.
	 */
	static final ObjectDefinition baseMetrics = new ObjectDefinition(extendedMetrics, DeviceUnits.kind6);
	/**
	 * Reuses every spec of extendedMetrics under kind5.
	 */
	static final ObjectDefinition fallbackMetrics = new ObjectDefinition(extendedMetrics, DeviceUnits.kind5);

	protected MetricRouter(MetricRouter source, Iterator<AttributeEntry<?, ?>> entries) {
		super(source, entries);
	}

	MetricRouter(ObjectId id, IntBase authGroup, Iterable<TaggedBytes> operation,
	             Converter<ObjectId, AttributeSpec<?>> lookup) {
		super(id, authGroup, operation, lookup);
	}
	
	/**
	 * The last Transaction argument is always null here.
	 */
	Transaction createEntry(TransactionHost host, Choice3 invoke, int pending) {
		return new Transaction(host, invoke, pending, null);
	}

	protected final ConfigTable iterate(EntryList entries) {
		return ConfigTable.buildTable(this, entries.items.iterator());
	}

	/**
	 * Reads this object's attribute value map, then takes each value from the encoded bytes in map
	 * order.
	 */
	protected final ConfigTable fromSingle(EncodedAttributes value) {
		return wrap(getBody(AttributeSpecs.attributeValueMapCodec), new MderReader(value.bytes));
	}

	protected final ConfigTable wrap(AttributeValueMap elements, MderReader values) {
		return ConfigTable.buildTable(this, new EntryIterator(elements, values));
	}

	/**
	 * Lazy view: items are looked up only while iterating, and those whose spec is unknown or
	 * KIND_THIRD are skipped.
	 */
	final MetricRouter filter(final Iterable<TaggedBytes> items) {
		return withIterator(new Iterator() {
			final Iterator<TaggedBytes> iterator = items.iterator();
			TaggedBytes current = null;
			// Returns the entry for the item found by the last hasNext() call.
			public AttributeEntry<?, ?> nextEntry() { return MetricRouter.this.getEntry(current); }
			// Skips items without a known spec and items whose spec is of KIND_THIRD
			@Override
			public boolean hasNext() {
				// Each hasNext() call consumes source items, so every next() must follow exactly
				// one hasNext().
				while(iterator.hasNext()) {
					current = iterator.next();
					AttributeSpec<?> spec = MetricRouter.this.getBody(current.spec);
					if (spec != null && spec.getKind() != AttributeSpec.KIND_THIRD)
						return true;
				}
				// Cleared so that a stale item cannot be returned after the end.
				current = null;
				return false;
			}
			@Override
			public Object next() { return nextEntry(); }
			@Override
			public void remove() { assert false; }
		});
	}

	MetricRouter withIterator(Iterator<AttributeEntry<?, ?>> items) {
		return new MetricRouter(this, items);
	}

	/**
	 * Pairs each map element with the next bytes from the reader. The reader is shared and read in
	 * sequence, so map order must match the encoded order.
	 */
	private static class EntryIterator implements Iterator {
		private final Iterator<ElementWithBytes> iterator;
		private final MderReader converter;

		EntryIterator(AttributeValueMap values, MderReader converter) {
			iterator = values.iterator();
			this.converter = converter;
		}

		public TaggedBytes nextEntry() {
			ElementWithBytes result = iterator.next();
			// The length comes from the element's own bytes. For example, elements of lengths 2
			// and 4 take bytes 0–1 and then 2–5.
			return new TaggedBytes(result.spec, converter.readBytes(result.bytes.length));
		}

		@Override
		public boolean hasNext() { return iterator.hasNext(); }
		@Override
		public Object next() { return nextEntry(); }
		@Override
		public void remove() { assert false; }
	}
}
