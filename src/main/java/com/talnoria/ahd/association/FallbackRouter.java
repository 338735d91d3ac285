package com.talnoria.ahd.association;

import java.util.Iterator;

import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.asn.IntBase;
import com.talnoria.ahd.core.asn.ObjectId;
import com.talnoria.ahd.core.asn.TaggedBytesList;
import com.talnoria.ahd.attribute.AttributeEntry;
import com.talnoria.ahd.attribute.AttributeSpec;
import com.talnoria.ahd.attribute.Converter;

class FallbackRouter extends MetricRouter {
	
	/**
	 * One lookup, built from the kindFallback definition, shared by every instance.
	 */
	private static final Converter<ObjectId, AttributeSpec<?>> routes = new ObjectDefinition(DeviceUnits.kindFallback).lookup;
	/**
	 * Shared empty list, so a new router starts with no attributes.
	 */
	private static final TaggedBytesList emptyList = new TaggedBytesList();
	
	FallbackRouter(ObjectId id, IntBase authGroup) {
		super(id, authGroup, emptyList, routes);
	}

	// The given entries are ignored; a fresh router with an empty list is built
	@Override
	MetricRouter withIterator(Iterator<AttributeEntry<?, ?>> items) {
		// Rebuilds from getFooter() and getHeader(), so a filtered result never carries entries.
		return new FallbackRouter(getFooter(), getHeader());
	}
}
