package com.talnoria.ahd.asn;

import java.util.Iterator;

public interface SegmentList<O extends Record<?>> extends Iterable<O>  {
    public static final Asn1Types.IntBase DEFAULT_SEGMENT =
        new Asn1Types.IntBase(0);

    public abstract O pick(Asn1Types.IntBase instanceNumber);

    @Override
    public abstract Iterator<O> iterator();
}
