/*
 * Describes one object type by its code and maps each attribute code to an AttributeSpec. A
 * derived definition copies its base's specs into its own map. createObject makes a MetricRouter
 * that uses this definition's code and lookup, so every object made from one definition shares the
 * same lookup.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.attribute.AbstractKeyed;
import com.talnoria.ahd.attribute.AttributeSpec;
import com.talnoria.ahd.attribute.Converter;
import java.util.Map;

/**
 * An internal record of standard ASN.1 object type.
 *
 */
class ObjectDefinition extends AbstractKeyed {

	protected final AttributeLookup lookup;

	protected ObjectDefinition(AsnTypes.Code id, AttributeSpec<?>... list) {
		super(id);
		lookup = new AttributeLookup(list);
	}

	protected ObjectDefinition(ObjectDefinition base, AsnTypes.Code id, AttributeSpec<?>... list) {
		super(id);
		lookup = new AttributeLookup(list);
		// putAll runs after the definition's own specs are indexed, so when a code appears in
		// both, the base's spec wins.
		lookup.attributes.putAll(base.lookup.attributes);
	}

	MetricRouter createObject(AsnTypes.IntBase handle, Iterable<AsnTypes.TaggedBytes> data) {
		return new MetricRouter(getId(), handle, data, lookup);
	}

	private class AttributeLookup implements Converter<AsnTypes.Code, AttributeSpec<?>> {

		private final Map<AsnTypes.Code, AttributeSpec<?>> attributes;

		private AttributeLookup(AttributeSpec<?>[] list) {
			attributes = indexById(list);
		}

		@Override
		public AttributeSpec<?> convert(AsnTypes.Code value) {
			AttributeSpec<?> spec = attributes.get(value);

			// Null for a code this definition does not know.
			return spec;
		}
	}

}
