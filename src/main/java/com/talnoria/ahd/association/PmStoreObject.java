/*
 * Models a PM-store object on an agent and drives the retrieval of the segments stored in it.
 * TransferAction acts as a Source. It lists the PM-stores in the host's active objects, asks each
 * for its segment list, triggers the transfer of each segment and may then clear what was sent.
 * While a segment is transferring, the PM-store's transfer field points at the action. The
 * SegmentDecoder built for each incoming event reads currentSegments, bytesReceived and clearTask
 * from that action to check and decode segment data events, and calls back into it to queue the
 * next step. Steps picked outside a response are parked in pendingAction and handed out once by
 * createTask().
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.Logger;
import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.asn.ElementSupplier;
import com.talnoria.ahd.asn.Record;
import com.talnoria.ahd.attribute.AttributeCodecs;
import com.talnoria.ahd.attribute.AttributeEntry;
import com.talnoria.ahd.attribute.AttributeMap;
import com.talnoria.ahd.attribute.AttributeSpec;
import com.talnoria.ahd.attribute.Converter;
import com.talnoria.ahd.attribute.CoreAttributeFactories;
import com.talnoria.ahd.attribute.ObjectInstance;
import com.talnoria.ahd.mder.Encodable;
import com.talnoria.ahd.mder.MderReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * A PM-store object. Handles the segment data events of the PM-store and schedules the transfer and clearing of
 * its segments.
 */
final class PmStoreObject extends MetricRouter {
    /**
     * Static, so the setting is shared by every PM-store and transfer in the process.
     * queueClearSegment reads it when a segment finishes, so a change also affects transfers
     * already running.
     */
    private static boolean segmentEnabled = true;
    /**
     * Also static and read at clear time: when set and the store's compress bit (0x100) is on,
     * queueClearSegment clears the finished segment by its instance number.
     */
    private static boolean clearEnabled = true;
    /**
     * The attribute definitions of the PM-segments of a PM-store.
     */
    private final static ObjectDefinition segmentAttributes = new ObjectDefinition(DeviceUnits.kind62,
            CoreAttributeFactories.propertyValueFactory, CoreAttributeFactories.detailValueFactory,
            CoreAttributeFactories.settingValueFactory, CoreAttributeFactories.intBase2Factory,
            CoreAttributeFactories.eightFieldsFactory, CoreAttributeFactories.eightFieldsSecondFactory,
            CoreAttributeFactories.tripleValueFactory, CoreAttributeFactories.tripleValueSecondFactory,
            CoreAttributeFactories.longBaseThirdFactory, CoreAttributeFactories.valueListFactory,
            CoreAttributeFactories.periodValueFactory,
            AttributeCodecs.attribute2337Codec, AttributeCodecs.attribute2445Codec, AttributeCodecs.fixedDataCodec,
            CoreAttributeFactories.stringBytesSecondFactory, AttributeCodecs.attribute2324Codec);

    /**
     * Attribute spec for code2385 that decodes its value straight from the MDER reader as an
     * IntBase2. It is passed to PmStoreDefinition as one of the PM-store's supported attributes.
     */
    static final AttributeSpec<AsnTypes.IntBase2> segmentSpec = new AttributeSpec<AsnTypes.IntBase2>(
            DeviceUnits.code2385, AttributeSpec.KIND_SECOND) {

        @Override
        public AttributeEntry<AsnTypes.IntBase2, ?> createEntry(ObjectInstance instance, MderReader iterator) {
            // Reads the IntBase2 at the reader's current position, which advances the reader past
            // the value.
            return new AttributeEntry<>(new AsnTypes.IntBase2(iterator), DeviceUnits.code2385);
        }
    };

    /**
     * Supported attributes of the PM-store class itself, as opposed to segmentAttributes, which
     * describes the segment objects built from a segment-info response.
     */
    final static ObjectDefinition segmentTypes = new PmStoreDefinition(AttributeCodecs.attribute2337Codec,
            CoreAttributeFactories.stringBytesFactory, AttributeCodecs.attribute2445Codec, CoreAttributeFactories.intField4Factory,
            CoreAttributeFactories.extendedValueFactory, CoreAttributeFactories.longBaseFactory,
            CoreAttributeFactories.longBaseSecondFactory, CoreAttributeFactories.intBase2Factory,
            CoreAttributeFactories.periodValueSecondFactory, segmentSpec);

    /**
     * The transfer in progress on this PM-store, if any.
     */
    private TransferAction transfer = null;

    /**
     * Used by withIterator to derive a copy with new attribute entries while keeping the PM-store
     * subclass and its segment handling.
     */
    protected PmStoreObject(MetricRouter parent, Iterator<AttributeEntry<?, ?>> entries) {
        super(parent, entries);
    }

    /**
     * Called from PmStoreDefinition.createObject when a PM-store is built from raw tagged
     * attribute bytes, with lookup resolving each attribute code to its spec.
     */
    PmStoreObject(AsnTypes.IntBase handle, Iterable<AsnTypes.TaggedBytes> entries, Converter<AsnTypes.Code, AttributeSpec<?>> lookup) {
        // Uses the PM-store object class
        super(DeviceUnits.kind61, handle, entries, lookup);
    }

    /**
     * Reads the fixed fields that start each segment entry, in a set order chosen by the top four
     * flag bits of the segment's entry map. Each set bit adds one entry and moves the shared
     * reader past it. For example, flags 0xC000 read an EightFields and then a LongField, and
     * flags 0 read nothing.
     */
    private LinkedList<AttributeEntry<?, ?>> createSegmentEvents(AsnTypes.Uint16Id flags, MderReader iterator)
    {
        final LinkedList<AttributeEntry<?, ?>> result = new LinkedList<>();

        final int intFlags = flags.value;

        if ((intFlags & 0x8000) != 0)
            result.add(new AttributeEntry<>(new AsnTypes.EightFields(iterator), AttributeCodecs.attribute2448Codec.getId()));
        if ((intFlags & 0x4000) != 0)
            result.add(new AttributeEntry<>(new AsnTypes.LongField(iterator), AttributeCodecs.attribute2449Codec.getId()));
        if ((intFlags & 0x2000) != 0)
            result.add(new AttributeEntry<>(new AsnTypes.Bytes8(iterator), AttributeCodecs.attribute2537Codec.getId()));
        if ((intFlags & 0x1000) != 0)
            result.add(new AttributeEntry<>(new AsnTypes.ValueTriple(iterator), AttributeCodecs.attribute2690Codec.getId()));

        return result;
    }

    /**
     * Enables or disables clearing all the segments of a PM-store after they were transferred.
     * @param enable If the capability is enabled.
     */
    public static void setSegmentEnabled( boolean enable )
    {
        // Plain static write. No transfer is started or stopped here.
        segmentEnabled = enable;
    }

    /**
     * Enables or disables clearing a transferred segment by its instance number.
     * @param enable If the capability is enabled.
     */
    public static void setClearEnabled( boolean enable )
    {
        clearEnabled = enable;
    }

    public static boolean isSegmentEnabled()
    {
        return segmentEnabled;
    }

    public static boolean isClearEnabled()
    {
        return clearEnabled;
    }

    /**
     * Decodes the segment data events received for this PM-store and builds the response to send back to the agent.
     */
    private final class SegmentDecoder implements Transaction.TransactionContext {
        /**
         * Stays null until receiveSegmentData runs. After that it holds the echo response built by
         * the accepting branch or by the error branch.
         */
        private AsnTypes.RefSpanHolder responseEvent = null;
        /**
         * Active objects of the host. decodeSegments looks up the default object for each
         * entry-map mapping here.
         */
        private final AttributeMap<? extends MetricRouter> segmentSource;
        private final int requestId;

        SegmentDecoder(AttributeMap<? extends MetricRouter> mdSource, int requestId) {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                    "PMStoreObject::SegmentDecoder()  Constructor");
            segmentSource = mdSource;
            this.requestId = requestId;
        }

        /**
         * Decodes every entry in one segment data event. For each entry it first reads the header
         * fields chosen by the entry-map flags. Then, for each mapping in the entry map, it builds
         * a MetricRouter from that mapping's default object and the header entries, and wraps the
         * mapping's elements read from the same reader. Each entry therefore yields one ObjectSet
         * per mapping, all consuming bytes in sequence from one reader.
         */
        private LinkedList<ObjectSet> decodeSegments(AsnTypes.RefSpanText segmentDataEvent) {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                    "PMStoreObject::process() Process segment data event.");
            // Relies on receiveSegmentData having already checked that transfer and
            // currentSegments are non-null.
            AsnTypes.RefValue sentInstance = transfer.currentSegments.getBody(CoreAttributeFactories.propertyValueFactory);

            // Check if the instance number matches the one sent to the agent.
            AsnTypes.RefValue responseInstance = segmentDataEvent.span.ref;
            if (sentInstance.value != responseInstance.value) {
                throw new NamedValue("Received instance number " +
                        responseInstance.value +
                        " does not match that requested");
            }

            LinkedList<ObjectSet> retrieved = new LinkedList<>();
            // A single reader over the whole payload. The headers and the wrapped elements all
            // advance it, so the loop ends once every entry has consumed its bytes.
            MderReader iterator = new MderReader(segmentDataEvent.text.bytes);
            final AsnTypes.MappingSet info = transfer.currentSegments.getBody(CoreAttributeFactories.detailValueFactory);
            final AsnTypes.ItemKey classInfo = transfer.currentSegments.getBody(CoreAttributeFactories.settingValueFactory);
            while (!iterator.atEnd()) {
                // The header list is built once per entry and shared by all its mappings. Each
                // MetricRouter gets its own fresh iterator over that list.
                final LinkedList<AttributeEntry<?, ?>> segSpec = createSegmentEvents(info.id, iterator);
                for (AsnTypes.Mapping cvs : info.mappings) {
                    MetricRouter defaults = segmentSource.getByKey(cvs.intBase);
                    MetricRouter o = new MetricRouter(defaults,segSpec.iterator());
                    retrieved.add(new ObjectSet(segmentSource, classInfo, o.wrap(cvs.elements, iterator)));
                }
            }
            return retrieved;
        }

        /**
         * If there is an event to transmit back to the agent in response to a segment data event, this returns the
         * encoded event. If there isn't one, returns null.
         *
         * @return The encoded event to send to the agent in response to a segment data event.
         */
        @Override
        public Encodable getDefaultResult() {
            return responseEvent;
        }

        @Override
        public LinkedList<ObjectSet> visit(AsnTypes.EntryGroup event) {
            // Any event other than a segment data event or a scan report raises a fault built from
            // the association's abort event.
            return receiveUnsupported(event);
        }

        @Override
        public LinkedList<ObjectSet> visit(AsnTypes.KeyedListGroup event) {
            return receiveScanReport(event);
        }

        @Override
        public LinkedList<ObjectSet> visit(AsnTypes.KeyedBytesGroup event) {
            return receiveScanReport(event);
        }

        @Override
        public LinkedList<ObjectSet> visit(AsnTypes.TextGroup event) {
            return receiveScanReport(event);
        }

        @Override
        public LinkedList<ObjectSet> visit(AsnTypes.ItemListGroup event) {
            return receiveScanReport(event);
        }

        @Override
        public LinkedList<ObjectSet> visit(AsnTypes.ItemBytesGroup event) {
            return receiveScanReport(event);
        }

        @Override
        public LinkedList<ObjectSet> visit(AsnTypes.ItemTextGroup event) {
            return receiveScanReport(event);
        }

        @Override
        public LinkedList<ObjectSet> visit(AsnTypes.RefSpanText event) {
            return receiveSegmentData(event);
        }

        @Override
        public int getScanNumber() {
            // Reports the invoke id of the event this decoder was built for.
            return requestId;
        }

        public LinkedList<ObjectSet> receiveUnsupported(AsnTypes.EntryGroup response) {
            throw new IllegalStateFault(AssociationStateMachine.abortEvent);
        }

        public LinkedList<ObjectSet> receiveScanReport(AsnTypes.KeyedListGroup response) {
            throw new NamedValue("Received a scan report on a PM-Store object");
        }

        public LinkedList<ObjectSet> receiveScanReport(AsnTypes.KeyedBytesGroup response) {
            throw new NamedValue("Received a scan report on a PM-Store object");
        }

        public LinkedList<ObjectSet> receiveScanReport(AsnTypes.TextGroup response) {
            throw new NamedValue("Received a scan report on a PM-Store object");
        }

        public LinkedList<ObjectSet> receiveScanReport(AsnTypes.ItemListGroup response) {
            throw new NamedValue("Received a scan report on a PM-Store object");
        }

        public LinkedList<ObjectSet> receiveScanReport(AsnTypes.ItemBytesGroup response)
        {
            throw new NamedValue("Received a scan report on a PM-Store object");
        }

        public LinkedList<ObjectSet> receiveScanReport(AsnTypes.ItemTextGroup response) {
            throw new NamedValue("Received a scan report on a PM-Store object");
        }

        /**
         * Accepts a segment data event only if its first-byte offset equals the bytes received so
         * far and its instance matches the segment being transferred. Then it advances the offset,
         * decodes unless the agent set the abort bit (0x800), and echoes the event's values back
         * with 0x80 added. For example, with bytesReceived 0 and an event for offset 0 and length
         * 512, the event is taken and the next one must start at 512.
         */
        public LinkedList<ObjectSet> receiveSegmentData(AsnTypes.RefSpanText event) {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                    "PMStoreObject::receive(AsnTypes.RefSpanText) Entry");
            // Guards against data events arriving when no trigger has been accepted. Case 0 in
            // transferSegment sets currentSegments, and queueNext and queueClearSegment clear it.
            if (transfer == null || transfer.currentSegments == null) {
                throw new NamedValue("No segments are transferring");
            }

            // First, I must check the segment instance number.
            AsnTypes.RefValue transInstance = transfer.currentSegments.getBody(CoreAttributeFactories.propertyValueFactory);
            // Attribute of the PM-store itself that queueClearSegment turns into the clear
            // request's timeout. When it is null, that method falls back to 3000.
            final AsnTypes.LongField entryMapCount = PmStoreObject.this.getBody(CoreAttributeFactories.periodValueSecondFactory);

            LinkedList<ObjectSet> retrieved = null;
            AsnTypes.RefSpan unit = event.span;
            final int flags = unit.index.value;
            if (transfer.bytesReceived == unit.first.value &&
                    unit.ref.value == transInstance.value) {
                // The offset moves forward before decoding. A decoding failure does not roll it
                // back, although the finally block then moves the transfer on.
                transfer.bytesReceived += unit.second.value;
                try {
                    // Bit 0x800 in the event flags marks an agent abort. In that case retrieved
                    // stays null and the finally block stops this segment.
                    if ((flags & 0x800) == 0) {
                        retrieved = decodeSegments(event);
                    } else {
                        NexusAgent.logger
                                .log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                                        "PMStoreObject::receive() The agent is aborting the transfer. Stopping the " +
                                                "transfer and clearing the timeouts.");
                    }
                } finally {
                    // Because this runs in a finally block, an exception from decodeSegments also
                    // cancels the timeout and queues the next operation, and the exception still
                    // propagates afterwards. An event that decoded to an empty list is not null,
                    // so it does not take this branch.
                    if (retrieved == null) {
                        // Nothing was decoded: stop the timeout and move on to the next operation.
                        NexusAgent.logger
                                .log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                                        "PMStoreObject::receive() Segment data event is empty.");
                        // The timeout must be cancelled before moving on. Otherwise ClearTask
                        // would later abort the association even though the segment has been dealt
                        // with.
                        transfer.agentRef.getSender().cancelTimeout(transfer.clearTask);
                        transfer.clearTask = null;
                        transfer.queueNext();
                        retrieved = new LinkedList<>();
                    } else if ((flags & 0x4000) != 0) {
                        NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                                "PMStoreObject::receive() The data segment event containing the last entry has been " +
                                        "received. Now to clear the segment if agent supports clear by instance.");
                        transfer.agentRef.getSender().cancelTimeout(transfer.clearTask);
                        transfer.clearTask = null;
                        transfer.queueClearSegment(getHeader(), transInstance, entryMapCount, transfer.hasMore);
                    }
                }

                // The response echoes instance, offset and length with 0x80 added to the agent's
                // flags. For example, flags 0x4000 on the last event become 0x4080.
                responseEvent = new AsnTypes.RefSpanHolder(
                    new AsnTypes.RefSpan(
                        unit.ref,
                        unit.first,
                        unit.second,
                        new AsnTypes.Uint16Index(flags | 0x80)
                    )
                );
            } else {
                // Offset or instance mismatch. The decoder does not decode the event, answers with
                // abort flags and moves the transfer to its next operation.
                NexusAgent.logger
                    .log(Logger.LogLevel.Error, Logger.Component.Process20601,
                            "PMStoreObject::receive() The data segment event has an error in the index or instance " +
                                    "value. Responding setting the manager-abort transfer bit.");

                // The error response carries the same values with only the manager-abort bit set in the flags.
                responseEvent = new AsnTypes.RefSpanHolder(
                    new AsnTypes.RefSpan(
                        unit.ref,
                        unit.first,
                        unit.second,
                        new AsnTypes.Uint16Index(8)
                    )
                );
                // Same cleanup as an empty event: stop the segment timeout and queue the next step
                // so the transfer does not stall on this segment.
                transfer.agentRef.getSender().cancelTimeout(transfer.clearTask);
                transfer.clearTask = null;
                transfer.queueNext();
                retrieved = new LinkedList<>();
            }

            return retrieved;
        }
    }

    /**
     * Source that walks all matching PM-stores and their segments, one request at a time.
     * createTask(host) must be called first to bind the host and seed segmentsByHandle. Later
     * steps come from getOperation, either returned from a response handler or parked in
     * pendingAction for createTask().
     */
    static class TransferAction implements Source
    {
        /**
         * Scheduled with a timeout when a segment transfer is accepted, and cancelled when that
         * segment ends. If it fires, it aborts the association through the host's sender.
         */
        private final class ClearTask implements Runnable
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void run()
            {
                agentRef.getSender().abortWith(new AsnTypes.NumberValue(2));
            }
        }
        /**
         * Code of the request most recently issued: 3085 for segment info, 3100 for a transfer
         * trigger, 3084 for a clear. getContext reports it.
         */
        private AsnTypes.Code operationCode = null;
        private ClearTask clearTask = null;
        /**
         * Masked from the PM-store's clear setting in getOperation: nonzero (0x20) lets
         * queueClearSegment clear all segments after the last one.
         */
        private int clearAllowed = 0;
        /**
         * Bit 0x100 of the same setting. When set, and clear-by-instance is enabled, each finished
         * segment is cleared by its instance.
         */
        private int compressFlag = 0;
        /**
         * Header value of the last segment picked. A change marks the start of a new set in
         * getOperation.
         */
        private int currentIndex = 0;
        private boolean firstOfSet = true;
        /**
         * Whether the store's list still held segments after the one now transferring. It is
         * passed to queueClearSegment to delay a clear-all.
         */
        private boolean hasMore = false;
        private TransactionHost agentRef = null;
        private MetricRouter currentSegments = null;
        private ScheduledTask pendingAction = null;
        /**
         * Running offset of the next expected segment data byte. It is reset to zero when a
         * transfer trigger is accepted.
         */
        private int bytesReceived = 0;
        /**
         * When non-null, only the PM-store with this handle is listed in createTask(host).
         */
        private AsnTypes.IntBase handleFilter = null;
        /**
         * When non-null, only segments with this instance number are collected and transferred.
         */
        private AsnTypes.RefValue instanceFilter = null;
        /**
         * Maps each PM-store handle to its pending segments. A null value means the segment list
         * has not been requested yet. The TreeMap makes getOperation visit stores in key order,
         * and a store's entry is removed once its list runs out.
         */
        private final TreeMap<AsnTypes.IntBase, LinkedList<MetricRouter>> segmentsByHandle = new TreeMap<>();

        public TransferAction(AsnTypes.IntBase handleFilter, AsnTypes.RefValue instance)
        {
            this.handleFilter = handleFilter;
            this.instanceFilter = instance;
            this.currentIndex = 0;
            firstOfSet = true;
        }

        /**
         * Builds the trigger request for one segment, or skips to the next operation if the
         * segment lacks its instance, size or entry map. The entry-map flags may use only the four
         * bits that createSegmentEvents reads. For example, 0xC000 passes and 0x8100 is rejected.
         */
        private ScheduledTask transferSegment( PmStoreObject pm, MetricRouter segment )
        {
            // A previous segment must have been finished. queueNext and queueClearSegment clear
            // this field. The check only runs when Java assertions are enabled.
            assert(currentSegments == null);
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                    "PMStoreObject::TransferAction::transferSegment() Entry");
            AsnTypes.RefValue inst = segment.getBody(CoreAttributeFactories.propertyValueFactory);
            AsnTypes.LongField segmentSize = segment.getBody(CoreAttributeFactories.periodValueFactory);
            AsnTypes.MappingSet segmentMap = segment.getBody(CoreAttributeFactories.detailValueFactory);


            if ( segmentSize == null || inst == null || segmentMap == null ||
                    ( segmentMap.id.value & ~0xf000 ) != 0 ) {
                NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.Process20601,
                        "PMStoreObject::TransferAction::transferSegment() There was an error in the segment. " +
                                "Either no transfer timeout, instance number, or segment entry map was present.");
                return getNextOperation();
            }

            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                "PMStoreObject::TransferAction::transferSegment() Sending a Trig Xfer Request for segment with instance number " +
                        inst.value);
            return new ScheduledTask( agentRef, pm.getHeader(), DeviceUnits.code3100,
                    new AsnTypes.RefBody( inst ), 3000 )
            {
                // Stays true until a trigger response has been handled, so onStart calls
                // actionCompleted only when no response has run the switch below.
                boolean notifyOnDone = true;

                @Override
                protected void onStart()
                {
                    NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                            "PMStoreObject::TransferAction::responseReceived() Entry");
                    if ( notifyOnDone ) {
                        NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                                "PMStoreObject::TransferAction::responseReceived() Action completed");
                        agentRef.actionCompleted(TransferAction.this);
                    }
                }

                @Override
                public ScheduledTask visit(AsnTypes.KindBlob event)
                {
                    NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.Process20601,
                            "PMStoreObject::TransferAction::receive() A Roer response was received to the Trig" +
                                    " Xfer Request with with roer error value " + event.kind.toString());
                    return null;
                }

                @Override
                public ScheduledTask visit(AsnTypes.DataRefHolder result)
                {
                    NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.Process20601,
                            "PMStoreObject::TransferAction::receive() A Rorj response was received to the Trig" +
                                    " Xfer Request with reject result " + result.dataRef.toString());
                    return null;
                }

                @Override
                public ScheduledTask visit(AsnTypes.RefSubCode response)
                {
                    NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                            "PMStoreObject::TransferAction::receive(TrigSegmDataXferRsp)");

                    // A response naming a different instance is rejected by throwing before any
                    // transfer state changes.
                    if (response.ref.value != inst.value)
                    {
                        NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.Process20601,
                                "PMStoreObject::TransferAction::receive() The Trig Xfer Response's segment" +
                                        " instance (" +
                                        response.ref.value + ")did not match the requested segment " +
                                        "instance " + inst.value);
                        throw new InvalidResponseException(response);
                    }
                    else
                    {
                        NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                                "PMStoreObject::TransferAction::receive() The Trig Xfer response indicates " +
                                        response.subCode.toString());
                        switch (response.subCode.value)
                        {
                            // Accepted: record the segment as current, restart the byte offset and
                            // arm ClearTask. The timeout is (size + 7) / 8, which rounds up, so a
                            // size of 1000 gives 125 and 1001 gives 126.
                            case 0:
                                // Once a AsnTypes.RefSubCode has been handled, onStart must not hand
                                // the action back. Error and reject responses leave this flag
                                // true, so onStart re-enqueues the action in those cases.
                                notifyOnDone = false;
                                currentSegments = segment;
                                bytesReceived = 0;
                                clearTask = new ClearTask();
                                agentRef.scheduleTimeout( clearTask,
                                        (segmentSize.value + 7L) / 8L );
                                break;
                            // The segment goes back to the end of its store's list. There is no
                            // break, so execution falls into default and the transfer moves on,
                            // reaching this segment again after the others.
                            case 2:
                                NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                                        "PMStoreObject::TransferAction::receive() The Trig Xfer response indicates " +
                                                "a clear is in progress. Reschedule the transfer after the " +
                                                "others complete.");

                                // Add the current segment back to the list
                                segmentsByHandle.get(pm.getHeader()).add(segment);
                            default:
                                // Move on to the next segment.
                                notifyOnDone = false;
                                queueNext();
                                break;
                        }
                    }
                    return null;
                }
            };
        }

        /**
         * Asks one PM-store for its segment information with an IntBase2(0) argument, and collects
         * a segment object for each entry in the reply.
         */
        private ScheduledTask requestSegments( AsnTypes.IntBase handle )
        {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                    "PMStoreObject::TransferAction::requestSegments() Entry");
            return new ScheduledTask(agentRef, handle, DeviceUnits.code3085, new AsnTypes.ValueChoice( new AsnTypes.IntBase2( 0 ) ), 3000 )
            {
                private final LinkedList<MetricRouter> collected = new LinkedList<>();

                {
                    // The instance initializer registers the list as soon as the task is built.
                    // From then on getOperation no longer sees null for this handle and will not
                    // request the list again.
                    segmentsByHandle.put( handle, collected );
                }

                @Override
                public ScheduledTask visit(AsnTypes.RefTaggedLists event)
                {
                    NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                            "PMStoreObject::TransferAction::receive(AsnTypes.RefTaggedLists) Response to GetSegmentInfo " +
                                    "received. " + event.size() + " segments found on the pm store with handle " +
                                    handle.value);
                    // Each entry becomes a segment object built by segmentAttributes under the
                    // store's handle. With an instance filter, only the matching segment is kept.
                    for ( AsnTypes.RefTaggedList info : event ) {
                        MetricRouter tempObj = PmStoreObject.segmentAttributes.createObject(handle, info.taggedList);

                        if ( instanceFilter == null ||
                                instanceFilter.value ==
                                        tempObj.getBody(CoreAttributeFactories.propertyValueFactory).value)
                            collected.add(tempObj);
                    }

                    // Continues straight into the next step, which is normally the first transfer
                    // from the list just collected.
                    return getNextOperation();
                }
            };
        }

        /**
         * Picks the next operation of the transfer: requesting the segment list of a PM-store or transferring its
         * next segment.
         *
         * @return The next operation, or null when nothing is left to do.
         */
        private ScheduledTask getOperation()
        {
            // Visits stores in key order. A store with no list yet gets a segment-info request. A
            // store with a list gives up its segments one at a time, each removed from the list as
            // it is picked. A store whose list runs out is detached and removed before the next
            // store is tried. It returns null once no store is left.
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                    "PMStoreObject::TransferAction::getOperation() entry");

            for (Iterator<AsnTypes.IntBase> byHandle = segmentsByHandle.keySet().iterator();
                    byHandle.hasNext(); )
            {
                AsnTypes.IntBase curObj = byHandle.next();
                PmStoreObject currentObject = (PmStoreObject) agentRef.getActive().getByKey(curObj);

                // Points the PM-store at this action so its SegmentDecoder can find the transfer
                // state when data events arrive.
                currentObject.transfer = this;

                LinkedList<MetricRouter> segments = segmentsByHandle.get(curObj);
                if (segments == null)
                {
                    // Request the segments for the current object.
                    NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                        "PMStoreObject::TransferAction::getOperation() Requesting all the segments on the PM Store object with handle: " +
                                    curObj.value);
                    operationCode = DeviceUnits.code3085;
                    return requestSegments(curObj);
                }

                final AsnTypes.SpareValue clearSetting = currentObject.getBody(CoreAttributeFactories.intField4Factory);
                // Example: a setting value of 0x120 gives clearAllowed 0x20 and compressFlag
                // 0x100.
                clearAllowed = clearSetting.value & 0x20;
                compressFlag = clearSetting.value & 0x100;

                // Find the next segment
                for (Iterator<MetricRouter> segIter = segments.iterator(); segIter.hasNext(); )
                {
                    MetricRouter currentSegment = segIter.next();
                    boolean newIndex = false;

                    if ( instanceFilter != null && instanceFilter.value !=
                            currentSegment.getBody(CoreAttributeFactories.propertyValueFactory).value )
                        continue;

                    // A header value different from the previous segment starts a new set, which
                    // also resets firstOfSet.
                    if (currentIndex != currentSegment.getHeader().value)
                    {
                        newIndex = true;
                        firstOfSet = true;
                        currentIndex = currentSegment.getHeader().value;
                    }

                    // Checked before removal, so it says whether segments remain after this one.
                    hasMore = segIter.hasNext();

                    NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                        "PMStoreObject::TransferAction::getOperation() Requesting the transfer of segment with instance number: " +
                                        currentSegment.getBody(CoreAttributeFactories.propertyValueFactory).value);
                    segIter.remove();

                    // Without an instance filter, the first segment of a set is offered to the
                    // host as a data-flow source. Only a zero result on a new set clears
                    // firstOfSet.
                    if ( instanceFilter == null && ( newIndex || firstOfSet ) ) {
                        final ElementSupplierImpl ess = new ElementSupplierImpl(
                                agentRef, currentSegment, currentObject.getHeader());
                        if (agentRef.connectDataFlow(ess) == 0 && newIndex)
                            firstOfSet = false;
                    }

                    // A segment reaches the trigger request only when firstOfSet is false or a
                    // filter is set. Otherwise it has already been removed and the loop goes to
                    // the next one.
                    if ( !firstOfSet || instanceFilter != null ) {
                        operationCode = DeviceUnits.code3100;
                        return transferSegment(currentObject, currentSegment);
                    }
                }

                // Reset so the next store starts a fresh set. Removing through the key iterator
                // keeps the TreeMap walk valid.
                firstOfSet = true;

                currentObject.transfer = null;
                byHandle.remove();
            }

            return null;
        }

        /**
         * Returns the next operation. If no operation is left, hands this action back to the agent host.
         */
        private ScheduledTask getNextOperation()
        {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                "PMStoreObject::TransferAction::getNextOperation() Entry");
            // When nothing is left, the action is reported complete to the host before null is
            // returned.
            ScheduledTask operation = getOperation();
            if (operation == null)
            {
                agentRef.actionCompleted(this);
            }
            return operation;
        }

        /**
         * Stores the next operation as the pending one.
         */
        private void queueNext()
        {
            // Requires createTask(host) to have bound the host first.
            assert(agentRef != null);

            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                    "PMStoreObject::TransferAction::queueNext() Entry");
            // Clearing currentSegments here also makes later data events for the old segment fail
            // the guard in receiveSegmentData.
            currentSegments = null;
            pendingAction = getNextOperation();
        }

        @Override
        public ScheduledTask createTask()
        {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                "PMStoreObject::TransferAction::popNext() entry");

            // Hands out the parked step once. A second call returns null until queueNext or
            // queueClearSegment parks another.
            ScheduledTask result = pendingAction;
            pendingAction = null;
            return result;
        }

        @Override
        public ScheduledTask createTask( TransactionHost host ) {
            // The action binds to a single host. A second call would trip this check when
            // assertions are enabled.
            assert( agentRef == null );
            agentRef = host;

            // Find all the PM-Store objects
            for (Record obj : agentRef.getActive())
                if (obj.getFooter().value == DeviceUnits.kind61.value)
                    if (handleFilter == null || handleFilter.value == obj.getHeader().value)
                        // Store in tree
                        segmentsByHandle.put(obj.getHeader(), null);


            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                "PMStoreObject::TransferAction::run() The agent has the following number of PM store objects: " +
                            segmentsByHandle.size());
            // The seeded entries are all null, so the first operation is a segment-info request
            // for the lowest handle, or null when no PM-store matched.
            return getOperation();
        }

        /**
         * Chooses what follows the last data event of a segment. A clear by instance happens when
         * the compress bit is set and clear-by-instance is enabled. Clear-all happens only after
         * the store's last segment, when clearAllowed and clear-all are both enabled. Any other
         * case simply moves on to the next operation.
         */
        void queueClearSegment( AsnTypes.IntBase handle, AsnTypes.RefValue instance, AsnTypes.LongField totalBytes, boolean hasNext )
        {
            NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                    "PMStoreObject::TransferAction::queueClearSegment() Entry");

            AsnTypes.ValueChoice clearReq;
            // Example: compressFlag 0x100 with clear-by-instance enabled clears the segment even
            // when hasMore is true. With compressFlag 0 and hasMore true, the code falls to
            // queueNext.
            if ( compressFlag != 0 && PmStoreObject.isClearEnabled() )
                clearReq = new AsnTypes.ValueChoice( new AsnTypes.RefList( instance ) );
            else if ( hasNext || clearAllowed == 0 || !PmStoreObject.isSegmentEnabled() ) {
                queueNext();
                return;
            }
            else
                clearReq = new AsnTypes.ValueChoice( new AsnTypes.IntBase2( 0 ) );

            // The caller has not yet cleared currentSegments, and no step may already be parked,
            // because this one is about to take its place.
            assert(currentSegments != null);
            assert(pendingAction == null);

            currentSegments = null;
            // A totalBytes value of 4000 gives 500, and a null totalBytes gives 3000. The long is
            // narrowed with an int cast when the task is built.
            long timeout = ( totalBytes == null ) ? 3000L : ( totalBytes.value + 7L ) / 8L;
            operationCode = DeviceUnits.code3084;
            pendingAction = new ScheduledTask(agentRef, handle, DeviceUnits.code3084, clearReq, (int)timeout)
            {
                // A success, error or reject reply to the clear all lead to the next operation, so
                // a failed clear does not stop the transfer.
                @Override
                public ScheduledTask visit(AsnTypes.EmptyValue event)
                {
                    return getNextOperation();
                }

                @Override
                public ScheduledTask visit(AsnTypes.KindBlob event)
                {
                    // This is not fatal.
                    return getNextOperation();
                }

                @Override
                public ScheduledTask visit(AsnTypes.DataRefHolder result)
                {
                    return getNextOperation();
                }
            };
        }

        @Override
        public AsnTypes.Code getContext() {
            return operationCode;
        }
    }

    /**
     * Each incoming event gets its own SegmentDecoder bound to the host's active objects and this
     * event's request id. The decoder reads this PM-store's transfer field when the event is a
     * segment data event.
     */
    @Override
    Transaction createEntry( final TransactionHost host, AsnTypes.StampedChoice event, final int requestId )
    {
        NexusAgent.logger.log(Logger.LogLevel.Debug, Logger.Component.Process20601,
                "PMStoreObject::processEventReport()  Segment data event");
        return new Transaction( host, event, requestId, new SegmentDecoder(host.getActive(), requestId) );
    }

    @Override
    MetricRouter withIterator(Iterator<AttributeEntry<?, ?>> setEntries) {
        // Keeps the PM-store subclass, with this object as parent, when attribute updates produce
        // a new instance.
        return new PmStoreObject(this, setEntries);
    }

    /**
     * Object definition of the PM-store class. It makes createObject build PmStoreObject instances
     * instead of plain MetricRouters, so PM-stores get segment handling.
     */
    static class PmStoreDefinition extends ObjectDefinition
    {
        /**
         * Creates the definition of the PM-store object class.
         *
         * @param supportedAttributes The attributes supported by the PM-store object.
         */
        PmStoreDefinition ( AttributeSpec<?>... supportedAttributes )
        {
            super(DeviceUnits.kind61, supportedAttributes);
        }

        /**
         * {@inheritDoc}
         *
         * @param handle  The handle/identifier of the new instance.
         * @param entries The attribute values of the new instance.
         */
        @Override
        MetricRouter createObject( AsnTypes.IntBase handle, Iterable<AsnTypes.TaggedBytes> entries )
        {
            // lookup comes from the base definition and resolves attribute codes to the supported
            // specs passed in.
            return new PmStoreObject(handle, entries, lookup);
        }
    }

    /**
     * Offers one segment to the host as the element of a data flow. getOperation creates one at
     * the start of each set of segments.
     */
    private static final class ElementSupplierImpl implements ElementSupplier {
        private final TransactionHost host;
        private final MetricRouter router;
        private final AsnTypes.IntBase handle;
        private final AttributeMap<?> attributes;

        ElementSupplierImpl( TransactionHost host, MetricRouter segment, AsnTypes.IntBase handle )
        {
            this.host = host;
            router = segment;
            this.handle = handle;
            AttributeMap<? extends MetricRouter> source = this.host.getActive();
            TreeMap<AsnTypes.IntBase, MetricRouter> map = new TreeMap<>();

            // Gathers the active object for each mapping in the segment's entry map, keyed by the
            // mapping's handle. A segment with no entry map, or an empty one, leaves the map
            // empty.
            if ( router.getBody(CoreAttributeFactories.detailValueFactory) != null ) {
                AsnTypes.MappingList entryMap = router.getBody(CoreAttributeFactories.detailValueFactory).mappings;
                if (entryMap != null)
                    for (AsnTypes.Mapping instance : entryMap)
                        map.put(instance.intBase, source.getByKey(instance.intBase));
            }

            // With no mapping found, the full active map is used in place of a subset.
            attributes = (map.isEmpty()) ? source : new AttributeMap<>(map);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Record<?> getElement()
        {
            // Returns the segment object itself as the element of the data flow.
            return router;
        }
    }
}
