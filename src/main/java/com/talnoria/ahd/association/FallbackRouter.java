/*
 * Provides a MetricRouter variant whose operation list is one shared empty sequence and whose
 * attribute lookup comes from a single ObjectDefinition built for DeviceUnits.kind4. Rebuilding it
 * keeps only the footer as id and the header as authority group.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.AsnTypes;
import java.util.Iterator;

import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.attribute.AttributeEntry;
import com.talnoria.ahd.attribute.AttributeSpec;
import com.talnoria.ahd.attribute.Converter;

class FallbackRouter extends MetricRouter {
	
	private static final Converter<AsnTypes.Code, AttributeSpec<?>> routes = new ObjectDefinition(DeviceUnits.kind4).lookup;
	private static final AsnTypes.SeqOfTagged emptyList = new AsnTypes.SeqOfTagged();
	
	FallbackRouter(AsnTypes.Code id, AsnTypes.IntBase authGroup) {
		super(id, authGroup, emptyList, routes);
	}

	// The given entries are ignored; a fresh router with an empty list is built
	@Override
	MetricRouter withIterator(Iterator<AttributeEntry<?, ?>> items) {
		return new FallbackRouter(getFooter(), getHeader());
	}
}
