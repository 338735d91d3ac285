/*
 * An iterable of Records that can pick one by IntBase instance number; DEFAULT_SEGMENT is a shared
 * instance number of 0.
 */
package com.talnoria.ahd.asn;

import java.util.Iterator;

public interface SegmentList<O extends Record<?>> extends Iterable<O>  {
    public static final AsnTypes.IntBase DEFAULT_SEGMENT =
        new AsnTypes.IntBase(0);

    public abstract O pick(AsnTypes.IntBase instanceNumber);

    @Override
    public abstract Iterator<O> iterator();
}
