package com.talnoria.ahd.asn;

/**
 * Interface fields are implicitly public static final, so FULL_MASK is one shared constant.
 */
public interface Reading extends Iterable<Wrapper<?>> {

	/** Flags with all 16 bits set. */
	AsnTypes.Flags FULL_MASK = new AsnTypes.Flags(0xffff);

	AsnTypes.Flags getFlags();

	Record<?> getValue();

	SegmentList<? extends Record<?>> get();
}
