/*
 * Wraps a prebuilt response acceptor in an exception, together with a flag that records which
 * constructor made it, so a catcher can take the acceptor and tell faults built from an event from
 * the others.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.DeviceException;

/**
 * Signals an illegal state and carries the response describing it.
 */
class IllegalStateFault extends DeviceException
{
    /**
     * Transient, so it is skipped by Java serialization, and a deserialized fault would hold null
     * here.
     */
    private final transient AsnTypes.TagChoice.Acceptor visitor;
    private final boolean fromEvent;

    IllegalStateFault(AsnTypes.IntBase2 aborter, AsnTypes.DataKind source)
    {
        // Nests the aborter and the source kind, with an empty value and the number 768, inside an
        // option wrapper; fromEvent stays false.
        this.visitor = new AsnTypes.OptionWrap(new AsnTypes.Option(aborter, 768, new AsnTypes.KindBlob(source, new AsnTypes.EmptyValue())));
        fromEvent = false;
    }

    IllegalStateFault(AsnTypes.NumberValue results)
    {
        this.visitor = new AsnTypes.SingleRef(results);
        fromEvent = true;
    }

    AsnTypes.TagChoice.Acceptor getVisitor()
    {
        return visitor;
    }

    boolean isFromEvent()
    {
        return fromEvent;
    }

    @Override
    public String toString()
    {
        return "Illegal state";
    }
}
