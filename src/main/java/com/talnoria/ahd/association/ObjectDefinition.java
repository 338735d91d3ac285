package com.talnoria.ahd.association;

import com.talnoria.ahd.attribute.AbstractKeyed;
import com.talnoria.ahd.attribute.AttributeSpec;
import com.talnoria.ahd.attribute.Converter;
import com.talnoria.ahd.asn.IntBase;
import com.talnoria.ahd.types.OidType;
import com.talnoria.ahd.asn.TaggedBytes;
import java.util.Map;

/**
 * An internal record of standard ASN.1 object type.
 *
 */
class ObjectDefinition extends AbstractKeyed {

	protected final AttributeLookup lookup;

	protected ObjectDefinition(OidType id, AttributeSpec<?>... list) {
		super(id);
		lookup = new AttributeLookup(list);
	}

	/**
	 * The base's attributes are added after this definition's own. On a duplicate OID, the base's
	 * spec replaces the local one.
	 */
	protected ObjectDefinition(ObjectDefinition base, OidType id, AttributeSpec<?>... list) {
		super(id);
		lookup = new AttributeLookup(list);
		lookup.attributes.putAll(base.lookup.attributes);
	}

	MetricRouter createObject(IntBase handle, Iterable<TaggedBytes> data) {
		return new MetricRouter(getId(), handle, data, lookup);
	}

	private class AttributeLookup implements Converter<OidType, AttributeSpec<?>> {

		private final Map<OidType, AttributeSpec<?>> attributes;

		private AttributeLookup(AttributeSpec<?>[] list) {
			attributes = indexById(list);
		}

		@Override
		public AttributeSpec<?> convert(OidType value) {
			// Returns null for an OID this definition does not declare.
			AttributeSpec<?> spec = attributes.get(value);

			return spec;
		}
	}

}
