package com.talnoria.ahd.core.agent;

import com.talnoria.ahd.asn.DeviceException;
import com.talnoria.ahd.asn.ChoiceTagged;
import com.talnoria.ahd.asn.EmptyValue;
import com.talnoria.ahd.core.asn.ErrorChoice;
import com.talnoria.ahd.core.asn.ErrorSource;
import com.talnoria.ahd.asn.IntBase;
import com.talnoria.ahd.asn.NumberValue;
import com.talnoria.ahd.asn.Option;
import com.talnoria.ahd.asn.SingleRef;
import com.talnoria.ahd.asn.TagChoice;

/**
 * Signals an illegal state and carries the response describing it.
 */
class IllegalStateFault extends DeviceException
{
    /**
     * The visitor is transient and is not serialized with the exception, so a deserialized fault
     * returns null from getVisitor.
     */
    private final transient TagChoice.Visitor visitor;
    private final boolean fromEvent;

    /**
     * Builds an error choice from the aborter and source; isFromEvent is false.
     */
    IllegalStateFault(IntBase aborter, ErrorSource source)
    {
        this.visitor = new ErrorChoice(new Option(aborter, 768, new ChoiceTagged(source, new EmptyValue())));
        fromEvent = false;
    }

    /**
     * Wraps event results; isFromEvent is true, so callers can tell which constructor was used.
     */
    IllegalStateFault(NumberValue results)
    {
        this.visitor = new SingleRef(results);
        fromEvent = true;
    }

    TagChoice.Visitor getVisitor()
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
