/*
 * Services the association layer asks of its owner. EventReportDispatcher and Transaction use
 * getHost, getActive, getAuthorized, setAuthorized, receiveObservation, send and
 * getDuplicateHandles.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.ElementSupplier;
import com.talnoria.ahd.asn.ItemList;
import com.talnoria.ahd.attribute.AttributeMap;

import java.util.ArrayList;
import java.util.TreeMap;

interface TransactionHost {

    NexusAgent<?> getHost();

    AsnTypes.PairedValue handleConfigRequest(AsnTypes.TaggedListEntry simple, AsnTypes.Option arg);

    AsnTypes.IntAlias handleConfigReport(AsnTypes.IndexedPair pair);

    void setAuthorized(AttributeMap<? extends MetricRouter> objects);
    void actionCompleted(Source source);

    void onResponse(AsnTypes.Option arg);

    void addAttributes(AsnTypes.IntBase arg, Iterable<AsnTypes.TaggedBytes> others);

    void send(AsnTypes.OptionWrap arg);

    void cancelTimeout(Runnable run);
    void scheduleTimeout(Runnable run, long delay);

    /**
     * The returned count selects EventReportDispatcher's reply: 0 acknowledges, 1 sends nothing,
     * and anything else yields an error body.
     */
    int receiveObservation(ItemList items);
    int connectDataFlow(ElementSupplier options);

    AttributeMap<? extends MetricRouter> getAuthorized();

    TreeMap<AsnTypes.IntBase, ArrayList<AsnTypes.IntBase>> getDuplicateHandles();

    AttributeMap<? extends MetricRouter> getActive();

    EventHost getSender();

    void reset();
}
