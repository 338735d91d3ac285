package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.ElementSupplier;
import com.talnoria.ahd.asn.ItemList;
import com.talnoria.ahd.attribute.AttributeMap;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Gives Transaction and EventReportDispatcher access to the association: the agent, the object
 * maps, timers and outgoing messages.
 */
interface TransactionHost {

    NexusAgent<?> getAgent();

    AsnTypes.ResolvedChoice resolveChoice(AsnTypes.HandleQuery simple, AsnTypes.Option arg);

    AsnTypes.IntAlias lookup(AsnTypes.IndexedPair pair);

    void setObjects(AttributeMap<? extends MetricRouter> objects);
    void setSource(Source source);

    void handleOption(AsnTypes.Option arg);

    void handleTagged(AsnTypes.IntBase arg, Iterable<AsnTypes.TaggedBytes> others);

    void handleOptionMessage(AsnTypes.OptionMessage arg);

    void cancelTimeout(Runnable run);
    void scheduleTimeout(Runnable run, long delay);

    int countItems(ItemList items);
    int countItems(ElementSupplier options);

    AttributeMap<? extends MetricRouter> getMetrics();

    /**
     * Keyed by object handle. When tracing is enabled, Transaction drops observations whose handle
     * is listed under its own handle.
     */
    TreeMap<AsnTypes.IntBase, ArrayList<AsnTypes.IntBase>> getDuplicateHandles();

    AttributeMap<? extends MetricRouter> getObjectMap();

    EventHost getEventHost();

    void reset();
}
