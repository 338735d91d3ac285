/*
 * A reading that offers flags, one record, a segment list of records, and iteration over wrappers.
 */
package com.talnoria.ahd.asn;

public interface Reading extends Iterable<Wrapper<?>> {

	/** Flags with all 16 bits set. */
	AsnTypes.ItemKey FULL_MASK = new AsnTypes.ItemKey(0xffff);

	AsnTypes.ItemKey getFlags();

	Record<?> getValue();

	SegmentList<? extends Record<?>> get();
}
