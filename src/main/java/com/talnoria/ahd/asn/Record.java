/*
 * A Record iterates its Wrapper values and exposes an IntBase header, a Code footer, and bodies
 * looked up by a typed AttributeSpec.
 */
package com.talnoria.ahd.asn;

import com.talnoria.ahd.attribute.AttributeSpec;
import com.talnoria.ahd.mder.Encodable;

public interface Record<A extends Wrapper<?>> extends Iterable<A> {
    public AsnTypes.IntBase getHeader();

    public <M extends Encodable> M getBody(final AttributeSpec<M> attrSpec);

    public AsnTypes.Code getFooter();
}
