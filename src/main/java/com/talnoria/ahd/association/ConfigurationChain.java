/*
 * Builds ConfigurationChain routers from two object definitions that extend one shared base
 * template, and runs the configuration chain for an owner. The default source walks the owner's
 * active records and picks the first one whose footer matches either of two config kinds and that
 * the host accepts as a data-flow link. It then schedules a FirstConfigStep for that record. Each
 * step checks that the reply handle matches, stores the returned attributes on the owner, and
 * continues the same iterator to chain the next step; a null result ends the chain. Because every
 * step shares one iterator, each record is examined at most once per chain.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.asn.ElementSupplier;
import com.talnoria.ahd.asn.Record;
import com.talnoria.ahd.attribute.AttributeCodecs;
import com.talnoria.ahd.attribute.AttributeEntry;
import com.talnoria.ahd.attribute.AttributeMap;
import com.talnoria.ahd.attribute.AttributeSpec;
import com.talnoria.ahd.attribute.Converter;
import com.talnoria.ahd.attribute.ObjectFactories;
import java.util.Iterator;
import java.util.TreeMap;

final class ConfigurationChain extends MetricRouter {

    /**
     * Shared attribute layout for both derived templates below, which differ only in their context
     * code and in the single extra factory each appends.
     */
    private static final ObjectDefinition baseTemplate =
            new ObjectDefinition(
                    DeviceUnits.kind17,
                    AttributeCodecs.attribute2337Codec,
                    AttributeCodecs.attribute2387Codec,
                    ObjectFactories.handleListFactory,
                    ObjectFactories.elementListFactory,
                    ObjectFactories.integerValueFactory,
                    AttributeCodecs.attribute2324Codec,
                    ObjectFactories.unsigned16Factory
            );

    /**
     * Record footers carrying this definition's context code, or the alternate one, are the ones
     * isConfigType accepts.
     */
    static final ObjectDefinition initTemplate =new ChainFactory(
                    baseTemplate,
                    DeviceUnits.kind18,
                    new AttributeSpec[] {ObjectFactories.unsigned32Factory});

    /**
     * Its extra factory is the one ChainLink reads to derive bytes per sample.
     */
    static final ObjectDefinition alternateTemplate =new ChainFactory(
            baseTemplate,
            DeviceUnits.kind19,
            new AttributeSpec[] {ObjectFactories.unsigned32AltFactory});


    /**
     * A non-final static, so the source that starts a chain can be replaced at run time.
     */
    static Source defaultSource = new DefaultChainSource();

    private static final class DefaultChainSource implements Source {
        @Override
        public ScheduledTask createTask() { return null;}

        @Override
        public ScheduledTask createTask(TransactionHost owner)
        {
            // This iterator is handed to the first step, so later steps resume the scan where
            // findNext stopped instead of restarting it.
            Iterator it = owner.getActive().iterator();
            Record<?> entry = findNext(owner, it);
            // Null means no active record qualified; otherwise the step asks for the chosen
            // record's header handle, with the limit rule set and a 3000 session time.
            return (entry == null)
                ? null
                : new FirstConfigStep(this, owner, it, entry.getHeader(), true, 3000);
        }

        @Override
        public AsnTypes.Code getContext() {
            return DeviceUnits.kind17;
        }

    }

    /**
     * Copies a base definition, adds factories under a new context, and makes the definition
     * produce ConfigurationChain routers instead of the base router type.
     */
    private static final class ChainFactory extends ObjectDefinition {
        ChainFactory(ObjectDefinition base, AsnTypes.Code context, AttributeSpec<?>[] factories) {
            super(base, context, factories);
        }

        @Override
        MetricRouter createObject(AsnTypes.IntBase handle, Iterable<AsnTypes.TaggedBytes> attrs) {
            return new ConfigurationChain(getId(), handle, attrs, lookup);
        }
    }

    /**
     * Supplier handed to connectDataFlow for one record; it precomputes a handle-to-router view of
     * the active map for the handles the record lists.
     */
    private static final class ChainLink implements ElementSupplier {
        boolean done = false;
        private final TransactionHost source;
        private final Record<?> entry;
        private final AttributeMap<?> resolved;
        private final int bytesPerSample;

        ChainLink(TransactionHost source, Record<?> entry)
        {
            this.source = source;
            this.entry = entry;
            final AttributeMap<? extends MetricRouter> attrs = source.getActive();

            // Handles from both lists go into one sorted map, so a handle named in both lists
            // appears once, with the entry from the second list.
            TreeMap<AsnTypes.IntBase, MetricRouter> searcher = new TreeMap<>();
            AsnTypes.GroupList ids0 = entry.getBody(ObjectFactories.elementListFactory);
            if (ids0 != null) {
                for (AsnTypes.Group id : ids0) {
                    searcher.put(id.intBase, (MetricRouter) attrs.getByKey(id.intBase));
                }
            }

            AsnTypes.IntBaseList ids = entry.getBody(ObjectFactories.handleListFactory);
            if (ids != null) {
                for (AsnTypes.IntBase id : ids) {
                    searcher.put(id, (MetricRouter) attrs.getByKey(id));
                }
            }

            // When the record lists no handles, the whole active map is used rather than an empty
            // one.
            this.resolved = searcher.isEmpty() ? attrs : new AttributeMap<MetricRouter>(searcher);

            AsnTypes.LongField bits = entry.getBody(ObjectFactories.unsigned32AltFactory);
            // Rounds a bit count up to whole bytes, for example 12 bits gives (12 + 7) / 8 = 2; -1
            // marks the attribute as absent.
            this.bytesPerSample = bits == null ? -1 : (int) (bits.value + 7L) / 8;
        }

        @Override
        public Record<?> getElement() {
            return this.entry;
        }

        void markDone()
        {
            this.done = true;
        }
    }

    /**
     * Only a return of 0 from connectDataFlow counts as acceptance, and only then is the link
     * marked done.
     */
    private static boolean tryAccept(TransactionHost host, ChainLink candidate)
    {
        boolean qualified = (host.connectDataFlow(candidate) == 0);
        if (qualified) {
            candidate.markDone();
        }
        return qualified;
    }

    /**
     * Task that requests one record's attributes and, on a matching reply, chains a step for the
     * next acceptable record from the shared iterator.
     */
    private final static class FirstConfigStep extends ScheduledTask {
        private Record<?> current;
        private final Source source;
        private final Iterator<? extends Record<?>> iterator;

        private final AsnTypes.IntBase filter;
        /**
         * The two rule sets differ only in the value 1 or 0 under code2387; includeLimit chooses
         * between them, and every construction in this file passes true.
         */
        private final static AsnTypes.TaggedEntry[] withLimitRules =
            new AsnTypes.TaggedEntry[] {new AsnTypes.TaggedEntry(new AsnTypes.EntryId(0),
                    new AsnTypes.TaggedBytes(DeviceUnits.code2387,
                            new AsnTypes.ExtraValue(1))
                    )};

        private final static AsnTypes.TaggedEntry[] withoutLimitRules =
            new AsnTypes.TaggedEntry[] {new AsnTypes.TaggedEntry(new AsnTypes.EntryId(0),
                new AsnTypes.TaggedBytes(DeviceUnits.code2387,
                    new AsnTypes.ExtraValue(0))
            )};


        FirstConfigStep(
                Source source,
                TransactionHost host,
                Iterator<? extends Record<?>>iterator,
                AsnTypes.IntBase filter,
                boolean includeLimit,
                int sessTime)
        {
            super(host,
                    filter,
                    includeLimit ? withLimitRules : withoutLimitRules,
                    sessTime);
            this.current = null;
            this.source = source;
            this.iterator = iterator;
            this.filter = filter;
        }

        @Override
        protected void onStart() {
            // While no record has been chosen yet, the owner is told that this source has
            // completed; current is cleared either way.
            if ((current == null) && (this.source != null)) {
                getOwner().actionCompleted(this.source);
            }
            current = null;
        }

        @Override
        public ScheduledTask visit(AsnTypes.TaggedListOption rsp) {
            // A reply for any handle other than the requested one is rejected by exception before
            // anything is stored.
            if (rsp.intBase.value != filter.value)
                throw new InvalidResponseException(rsp);

            TransactionHost owner = getOwner();
            owner.addAttributes(rsp.intBase, rsp.taggedList);
            // Advances the shared iterator; a null result returns null and so ends the chain.
            this.current = findNext(owner, iterator);
            return (this.current == null) ? null :
                new FirstConfigStep(
                    source,
                    owner,
                    this.iterator,
                    current.getHeader(),
                    true,
                    3000);
        }
    }

    /**
     * Consumes records until one has a config-type footer and the host accepts a link for it;
     * rejected and non-config records are skipped for good. A null or exhausted iterator yields
     * null.
     */
    private static Record<?> findNext(TransactionHost host, Iterator<? extends Record<?>> it) {
        Record<?> current;
        if (it != null) while (it.hasNext()) {
            current = it.next();
            if (isConfigType(current.getFooter())) {
                if (tryAccept(host, new ChainLink(host, current)))
                    return current;
            }
        }
        return null;
    }


    private static boolean isConfigType(AsnTypes.Code code) {
        // Compares numeric values, not references, so equal codes held in different instances
        // still match.
        return (code.value == DeviceUnits.kind18.value) ||
                (code.value == DeviceUnits.kind19.value);
    }

    protected ConfigurationChain(MetricRouter node, Iterator<AttributeEntry<?, ?>> it) {
        super(node, it);
    }

    ConfigurationChain(AsnTypes.Code context, AsnTypes.IntBase handle, Iterable<AsnTypes.TaggedBytes> attrs,
                       Converter<AsnTypes.Code, AttributeSpec<?>> lookup) {
        super(context, handle, attrs, lookup);
    }

    @Override
    Transaction createEntry(TransactionHost host, AsnTypes.StampedChoice accept, int invoke) {
        // The handler receives the active map, this router's header and the invoke id of this
        // transaction.
        return new Transaction(host, accept, invoke, new ScanReportHandler(host.getActive(), getHeader(), invoke));
    }

    @Override
    MetricRouter withIterator(Iterator<AttributeEntry<?, ?>> entries) {
        // Rebuilds the router around new attribute entries through the copy constructor, keeping
        // the ConfigurationChain type.
        return new ConfigurationChain(this, entries);
    }
}
