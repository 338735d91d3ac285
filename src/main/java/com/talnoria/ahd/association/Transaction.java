/*
 * Turns one event report into an array of observation sets. The constructor lets the report body
 * visit a TransactionContext. By default this is an ObservationCollector seeded with the host's
 * authorized objects and the caller's scan number, which validates data-req-id and scan-report-no
 * and then resolves each entry against a store that moves to each new set's namespace. Afterwards
 * the constructor fixes the result store and drops empty sets. When tracing is on, it also drops
 * sets listed as duplicates. It then copies the rest into the array read by iterator and
 * hasObservations.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.ItemList;
import com.talnoria.ahd.asn.Logger;
import com.talnoria.ahd.asn.Reading;
import com.talnoria.ahd.attribute.AttributeMap;
import com.talnoria.ahd.mder.ArrayIterator;
import com.talnoria.ahd.mder.Encodable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Decodes the observations of one event report and holds the result.
 */
final class Transaction implements ItemList {
    /**
     * Visitor over the report body variants that returns the collected sets. Afterwards it
     * supplies the updated scan number and the clock value the constructor keeps.
     */
    interface TransactionContext extends AsnTypes.StampedChoice.Visitor<LinkedList<ObjectSet>> {
        public int getScanNumber();
        public Encodable getDefaultResult();
    }

    private static final ObjectSet[] EMPTY_ARRAY = new ObjectSet[0];

    /**
     * Returned by every ObservationCollector as its clock value, so transactions built without a
     * custom context all hold this same instance.
     */
    static final AsnTypes.EmptyValue defaultResult = new AsnTypes.EmptyValue();
    private final AsnTypes.Code objectClass;
    private final AsnTypes.StampedChoice objectRef;
    private final Encodable clock;

    private final ObjectSet[] observations;
    private final int scanNumber;

    private final AttributeMap<? extends MetricRouter> resultStore;
    private final Calendar calendar;
    private final int startSequence;
    private final long startTime;

    Transaction(TransactionHost source, AsnTypes.StampedChoice arg, final int scanNumber, TransactionContext context) {

        NexusAgent.logger.log(
            Logger.LogLevel.Debug, Logger.Component.Process20601,
            "Entering Transaction constructor");

        this.calendar = Calendar.getInstance();
        this.startSequence = source.getHost().getOui();
        this.startTime = source.getHost().getManufacturerId();

        this.objectRef = arg;

        final AttributeMap<? extends MetricRouter> metrics = source.getAuthorized();
        objectClass = metrics.getByKey(objectRef.intBase).getFooter();

        final LinkedList<ObjectSet> observationList;

        if (context == null)
            context = new ObservationCollector(metrics, scanNumber);

        observationList = objectRef.body.accept(context);

        // Read after the visit, because the collector replaces its scan number with the value
        // checkScanNo returns while processing the body.
        this.scanNumber = context.getScanNumber();

        // The result store is the namespace of the last observation set, or
        // the starting metrics if there were no observations.
        {
            // Taken before empty and duplicate sets are removed, so a last set that is filtered
            // out below still decides the store getResultStore returns.
            AttributeMap<? extends MetricRouter> newStore = observationList.isEmpty() ? metrics : observationList.getLast().getObjects();
            this.resultStore = newStore;
        }
        this.clock = context.getDefaultResult();

        // Remove every observation set which is empty.
        removeUnwanted(observationList);

        // Remove duplicate objects
        removeDuplicates(observationList, source);

        // Filtering must precede this copy, because hasObservations and iterator see only the sets
        // that remain.
        observations = observationList.toArray(EMPTY_ARRAY);
    }

    /**
     * Check that the incoming scan-report-no follows the expected one,
     * allowing for wraparound above 65,535. A jump of five or more means
     * that event reports were dropped.
     *
     * @return the next expected scan-report-no
     * @throws NamedValue if it appears that events are being dropped
     */
    static int checkScanNo(final int scanNo, final int scanReportNo) {
        // Accommodate wraparound
        final int diff = (scanReportNo < scanNo ? 65536 : 0) + (scanReportNo - scanNo);

        // Examples: with 65534 expected and a report of 1, diff is 65536 + (1 - 65534) = 3, so the
        // report is accepted and the next expected number is 2. With 10 expected, a report of 15
        // gives 5 and throws, and a report of 9 gives 65535 and throws too. A report of 65535
        // returns 65536, and a following report of 0 then gives diff 0.
        if (diff < 5)
            return scanReportNo + 1;

        throw new NamedValue("Dropped event reports detected; scan-report-no " +
                "jumped from " + scanNo + " to " + scanReportNo);
    }

    /**
     * Only the data-req-id 0xF000 is accepted.
     */
    static void checkDataReqId(AsnTypes.GroupValue dataReqId) {
        if (dataReqId.value != 0xF000)
            throw new NamedValue("Invalid data-req-id 0x" + dataReqId.value);
    }


    @Override
    public boolean hasItems() {
        // Always false, whether or not observations were collected; hasObservations reports those.
        return false;
    }

    boolean hasObservations() {
        return (observations.length != 0);
    }

    /**
     * Get the new data results
     */
    AttributeMap<? extends MetricRouter> getResultStore() {
        return resultStore;
    }

    Encodable getClock() {
        return clock;
    }

    /**
     * Get the object handle
     */
    public AsnTypes.IntBase getObjectHandle() {
        return objectRef.intBase;
    }

    final int getScanNumber() {
        return scanNumber;
    }

    /**
     * Create an iterator for the observations.
     */
    @Override
    public Iterator<Reading> iterator() {
        // Iterates the filtered sets in the order the collector added them.
        return new ArrayIterator<>(observations);
    }

    /**
     * Remove all observation sets which have no entries.
     */
    private void removeUnwanted(LinkedList<ObjectSet> observationList) {
        final Iterator<ObjectSet> iter = observationList.iterator();
        while (iter.hasNext()) {
            final ObjectSet set = iter.next();
            if (!set.hasEntries())
                iter.remove();
        }
    }

    private void removeDuplicates(LinkedList<ObjectSet> observationList, TransactionHost source) {
        // Runs only when tracing is enabled and the host lists duplicates for this report's
        // object. Each set whose value header is in that list is dropped.
        if (NexusAgent.getTraceEnabled() && source.getDuplicateHandles().containsKey(this.getObjectHandle())) {
            ArrayList<AsnTypes.IntBase> dupeList = source.getDuplicateHandles().get(this.getObjectHandle());
            Iterator<ObjectSet> iter = observationList.iterator();

            while (iter.hasNext()) {
                ObjectSet next = iter.next();
                AsnTypes.IntBase handle = next.getValue().getHeader();
                if (dupeList.contains(handle)) {
                    NexusAgent.logger.log(Logger.LogLevel.Debug,
                            Logger.Component.Process20601,
                            "Removing duplicate object with handle " + handle.value);
                    iter.remove();
                }
            }
        }
    }

    /**
     * Default context. It collects one ObjectSet per decoded entry, and each entry after the first
     * is resolved in the namespace created by the one before it.
     */
    private final class ObservationCollector implements TransactionContext {
        private final LinkedList<ObjectSet> observationList = new LinkedList<ObjectSet>();

        /**
         * Starts as the authorized objects and is replaced on every addObservation, so the order
         * of entries in a report decides where later handles are looked up.
         */
        private AttributeMap<? extends MetricRouter> currentStore;
        private int scanNumber;

        ObservationCollector(final AttributeMap<? extends MetricRouter> startStore, final int scanNumber) {
            this.currentStore = startStore;
            this.scanNumber = scanNumber;
        }

        /**
         * Returns the shared empty result.
         */
        @Override
        public Encodable getDefaultResult() {
            return defaultResult;
        }

        @Override
        public LinkedList<ObjectSet> visit(AsnTypes.EntryGroup opaqueEvent) {
            return process(opaqueEvent);
        }

        @Override
        public LinkedList<ObjectSet> visit(AsnTypes.KeyedBytesGroup entryReport) {
            return process(entryReport);
        }

        @Override
        public LinkedList<ObjectSet> visit(AsnTypes.TextGroup groupedEntryReport) {
            return process(groupedEntryReport);
        }

        @Override
        public LinkedList<ObjectSet> visit(AsnTypes.ItemBytesGroup multiEntryReport) {
            return process(multiEntryReport);
        }

        @Override
        public LinkedList<ObjectSet> visit(AsnTypes.ItemTextGroup groupedMultiReport) {
            return process(groupedMultiReport);
        }

        @Override
        public LinkedList<ObjectSet> visit(AsnTypes.ItemListGroup multiSnapshotReport) {
            return process(multiSnapshotReport);
        }

        @Override
        public LinkedList<ObjectSet> visit(AsnTypes.KeyedListGroup snapshotReport) {
            return process(snapshotReport);
        }

        @Override
        public LinkedList<ObjectSet> visit(AsnTypes.RefSpanText segmentDataEvent) {
            return process(segmentDataEvent);
        }

        protected final void addObservation(AsnTypes.ItemKey attrObjClass, ConfigTable observation) {
            ObjectSet set = new ObjectSet(currentStore, attrObjClass, observation);

            observationList.add(set);

            // Set the current store to the new object set's namespace
            // so children can be added onto it.
            currentStore = set.getObjects();
        }

        @Override
        public int getScanNumber() {
            return scanNumber;
        }

        public LinkedList<ObjectSet> process(AsnTypes.EntryGroup arg) {
            // Aborts the association, unlike the grouped-format and segment variants, which throw
            // NamedValue.
            throw new IllegalStateFault(AssociationStateMachine.abortEvent);
        }

        public LinkedList<ObjectSet> process(AsnTypes.KeyedBytesGroup arg) {
            // Both checks run before any entry is read, so a wrong data-req-id or scan-report-no
            // adds no observation and leaves scanNumber unchanged. The other accepting variants
            // keep the same order.
            Transaction.checkDataReqId(arg.groupValue);
            scanNumber  = Transaction.checkScanNo(scanNumber, arg.intBase2.value);

            for (AsnTypes.KeyedBytes option : arg) {
                MetricRouter router = currentStore.getByKey(option.intBase);
                // Ungrouped variants tag every set with Reading.FULL_MASK; the grouped ones use
                // each group's key.
                addObservation(Reading.FULL_MASK, router.fromSingle(option));
            }
            return observationList;
        }

        public LinkedList<ObjectSet> process(AsnTypes.TextGroup arg) {
            throw new NamedValue("Only scanners can send and decode grouped-format events!");
        }

        public LinkedList<ObjectSet> process(AsnTypes.ItemBytesGroup arg) {
            Transaction.checkDataReqId(arg.groupValue);
            scanNumber  = Transaction.checkScanNo(scanNumber, arg.intBase2.value);

            for (AsnTypes.ItemBytes g : arg) {
                for (AsnTypes.KeyedBytes option : g) {
                    MetricRouter router = currentStore.getByKey(option.intBase);
                    // The group's key applies to every entry inside that group.
                    addObservation(g.key, router.fromSingle(option));
                }
            }
            return observationList;
        }

        public LinkedList<ObjectSet> process(AsnTypes.ItemTextGroup arg) {
            throw new NamedValue("Only scanners can send and decode grouped-format events!");
        }

        public LinkedList<ObjectSet> process(AsnTypes.ItemListGroup arg) {
            Transaction.checkDataReqId(arg.groupValue);
            scanNumber  = Transaction.checkScanNo(scanNumber, arg.intBase2.value);

            for (AsnTypes.ItemLists g : arg) {
                for (AsnTypes.KeyedTaggedList snapshot : g) {
                    MetricRouter router = currentStore.getByKey(snapshot.intBase);
                    // Snapshot entries go through iterate instead of fromSingle but are added the
                    // same way.
                    addObservation(g.key, router.iterate(snapshot));
                }
            }
            return observationList;
        }

        public LinkedList<ObjectSet> process(AsnTypes.KeyedListGroup arg) {
            Transaction.checkDataReqId(arg.groupValue);
            scanNumber  = Transaction.checkScanNo(scanNumber, arg.intBase2.value);

            for (AsnTypes.KeyedTaggedList snapshot : arg) {
                MetricRouter router = currentStore.getByKey(snapshot.intBase);
                addObservation(Reading.FULL_MASK, router.iterate(snapshot));
            }
            return observationList;
        }

        public LinkedList<ObjectSet> process(AsnTypes.RefSpanText arg) {
            throw new NamedValue("Received a segment data event on object " +
                    Transaction.this.objectRef.intBase.value + " which isn't a PM-Store object");
        }
    }
}
