package com.talnoria.ahd.core.agent;

import java.util.LinkedList;

import com.talnoria.ahd.core.Logger;
import com.talnoria.ahd.asn.Reading;
import com.talnoria.ahd.core.asn.FixedObservation;
import com.talnoria.ahd.core.asn.FixedScanReport;
import com.talnoria.ahd.core.asn.GenericReport;
import com.talnoria.ahd.core.asn.GroupedEntry;
import com.talnoria.ahd.core.asn.GroupedScanReport;
import com.talnoria.ahd.core.asn.HandleList;
import com.talnoria.ahd.core.asn.HandleMap;
import com.talnoria.ahd.core.asn.HandleMapEntry;
import com.talnoria.ahd.core.asn.MpFixedScanReport;
import com.talnoria.ahd.core.asn.MpGroupedScanReport;
import com.talnoria.ahd.core.asn.MpVariableScanReport;
import com.talnoria.ahd.core.asn.ObjectHandle;
import com.talnoria.ahd.core.asn.PersonFixedObservations;
import com.talnoria.ahd.core.asn.PersonGroupedEntry;
import com.talnoria.ahd.core.asn.PersonId;
import com.talnoria.ahd.core.asn.PersonVariableObservations;
import com.talnoria.ahd.core.asn.SegmentDataEvent;
import com.talnoria.ahd.core.asn.VariableObservation;
import com.talnoria.ahd.core.asn.VariableScanReport;
import com.talnoria.ahd.attribute.AttributeMap;
import com.talnoria.ahd.attribute.ObjectFactories;
import com.talnoria.ahd.mder.Encodable;
import com.talnoria.ahd.mder.MderReader;

/**
 * Turns the scan event reports of a scanner object into object sets.
 */
final class ScanReportHandler implements Transaction.TransactionContext
{
    /**
     * Not final: each built set replaces this map with its own objects, so every later reading is
     * resolved against the state left by the earlier ones.
     */
    private AttributeMap<? extends MetricRouter> attributes;
    private final ObjectHandle handle;
    private int scanNumber;

    ScanReportHandler(AttributeMap<? extends MetricRouter> attributes, ObjectHandle handle, int scanNumber)
    {
        this.attributes = attributes;
        this.handle = handle;
        this.scanNumber = scanNumber;
    }

    /**
     * One reader spans the entry's whole payload and every map entry decodes its part from it in
     * map order, so the map order must match the payload layout. The end check runs only after all
     * entries have read their parts.
     */
    private void collectSequence(HandleMap tvps, GroupedEntry wrap, final PersonId personId, LinkedList<ObjectSet> collection)
    {
        MderReader reader = new MderReader(wrap.payload.data);
        for(HandleMapEntry value : tvps)
        {
            ObjectHandle relHandle = value.key;
            MetricRouter object = attributes.getByKey(relHandle);
            ObjectSet set = new ObjectSet(attributes, personId, object.wrap(value.value, reader));
            collection.add(set);
            // Chains the attribute state exactly as addReading does.
            attributes = set.getObjects();
        }
        reader.checkEnd();
    }

    /**
     * Logs and throws NamedValue unless the handle appears in the list; an empty list rejects
     * every handle.
     */
    private void checkHandleListed(HandleList handleList, int specifiedHandle)
    {
        boolean found = false;
        for(ObjectHandle scanHandle : handleList)
        {
            if (specifiedHandle == scanHandle.value)
            {
                found = true;
            }
        }

        if (!found)
        {
            NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.ApduDispatch, "Object in the scan event report dispatched by the scanner is not present in its scan handle list.");
            throw new NamedValue("Received a scan report on a Scanner object");
        }
    }

    /**
     * Replaces the attribute map with the new set's objects. If a later reading in the same report
     * fails, the updates from earlier readings stay in this handler.
     */
    private final void addReading(final PersonId personId, Reading reading, LinkedList<ObjectSet> collection)
    {
        ObjectSet set = new ObjectSet(attributes, personId, reading);
        collection.add(set);
        attributes = set.getObjects();
    }

    @Override
    public Encodable getDefaultResult()
    {
        return Transaction.defaultResult;
    }

    @Override
    public Object accept(SegmentDataEvent report)
    {
        return process(report);
    }

    @Override
    public Object accept(GenericReport report)
    {
        return process(report);
    }

    @Override
    public Object accept(FixedScanReport report)
    {
        return process(report);
    }

    @Override
    public Object accept(GroupedScanReport report)
    {
        return process(report);
    }

    @Override
    public Object accept(MpFixedScanReport report)
    {
        return process(report);
    }

    @Override
    public Object accept(MpGroupedScanReport report)
    {
        return process(report);
    }

    @Override
    public Object accept(MpVariableScanReport report)
    {
        return process(report);
    }

    @Override
    public Object accept(VariableScanReport report)
    {
        return process(report);
    }

    @Override
    public int getScanNumber()
    {
        return scanNumber;
    }

    /**
     * Generic reports are not accepted here; they raise an abort.
     */
    public LinkedList<ObjectSet> process(GenericReport report)
    {
        throw new IllegalStateFault(AssociationStateMachine.abortEvent);
    }

    public LinkedList<ObjectSet> process(FixedScanReport report)
    {
        // The request id and scan number are checked before any set is built, so a bad header
        // leaves the attribute state untouched. The returned scan number is kept and used to check
        // the next report.
        Transaction.checkDataReqId(report.header);
        scanNumber = Transaction.checkScanNo(scanNumber, report.footer.value);

        // Fixed and variable formats validate each observation against the scanner's handle list,
        // so they cannot go on without one.
        HandleList handleList = attributes.getByKey(handle).getBody(ObjectFactories.handleListFactory);
        if (handleList == null)
        {
            NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.ApduDispatch, "Fixed format scan event report dispatched by a scanner with no scan handle list.");
            throw new NamedValue("Received a scan report on a Scanner object");
        }

        LinkedList<ObjectSet> collection = new LinkedList<ObjectSet>();

        // Sets are appended in report order, one per observation.
        for(FixedObservation rel : report)
        {
            checkHandleListed(handleList, rel.handle.value);

            MetricRouter object = attributes.getByKey(rel.handle);
            // Single-person formats pass Reading.FULL_MASK where the person id goes.
            addReading(Reading.FULL_MASK, object.fromSingle(rel), collection);
        }
        return collection;
    }

    public LinkedList<ObjectSet> process(GroupedScanReport report)
    {
        LinkedList<ObjectSet> collection = new LinkedList<ObjectSet>();

        Transaction.checkDataReqId(report.header);
        scanNumber = Transaction.checkScanNo(scanNumber, report.footer.value);

        // Grouped formats take the handle map, which gives the handles and their order for
        // decoding each entry's payload.
        HandleMap tvps = attributes.getByKey(handle).getBody(ObjectFactories.handleMapFactory);

        for(GroupedEntry wrap : report)
        {
            collectSequence(tvps, wrap, Reading.FULL_MASK, collection);
        }
        return collection;
    }

    public LinkedList<ObjectSet> process(MpFixedScanReport report)
    {
        Transaction.checkDataReqId(report.header);
        scanNumber = Transaction.checkScanNo(scanNumber, report.footer.value);

        HandleList handleList = attributes.getByKey(handle).getBody(ObjectFactories.handleListFactory);
        LinkedList<ObjectSet> collection = new LinkedList<ObjectSet>();

        if (handleList == null)
        {
            NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.ApduDispatch, "MP fixed format scan event report dispatched by a scanner with no scan handle list.");
            throw new NamedValue("Received a scan report on a Scanner object");
        }

        for(PersonFixedObservations group : report)
        {
            for(FixedObservation rel : group)
            {
                checkHandleListed(handleList, rel.handle.value);

                MetricRouter object = attributes.getByKey(rel.handle);
                // In multi-person reports the group header is the person id for every observation
                // in that group.
                addReading(group.header, object.fromSingle(rel), collection);
            }
        }
        return collection;
    }

    public LinkedList<ObjectSet> process(MpGroupedScanReport report)
    {
        LinkedList<ObjectSet> collection = new LinkedList<ObjectSet>();

        Transaction.checkDataReqId(report.header);
        scanNumber = Transaction.checkScanNo(scanNumber, report.footer.value);

        HandleMap tvps = attributes.getByKey(handle).getBody(ObjectFactories.handleMapFactory);

        for(PersonGroupedEntry wrap : report)
        {
            // The entry's config carries the payload, and its sequence is used as the person id.
            collectSequence(tvps, wrap.config, wrap.sequence, collection);
        }
        return collection;
    }

    public LinkedList<ObjectSet> process(MpVariableScanReport report)
    {
        Transaction.checkDataReqId(report.header);
        scanNumber = Transaction.checkScanNo(scanNumber, report.footer.value);

        HandleList handleList = attributes.getByKey(handle).getBody(ObjectFactories.handleListFactory);
        LinkedList<ObjectSet> collection = new LinkedList<ObjectSet>();

        if (handleList == null)
        {
            NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.ApduDispatch, "MP variable format scan event report dispatched by a scanner with no scan handle list.");
            throw new NamedValue("Received a scan report on a Scanner object");
        }

        for(PersonVariableObservations group : report)
        {
            for(VariableObservation rel : group)
            {
                checkHandleListed(handleList, rel.handle.value);

                MetricRouter object = attributes.getByKey(rel.handle);
                addReading(group.header, object.iterate(rel), collection);
            }
        }
        return collection;
    }

    public LinkedList<ObjectSet> process(VariableScanReport report)
    {
        Transaction.checkDataReqId(report.header);
        scanNumber = Transaction.checkScanNo(scanNumber, report.footer.value);

        HandleList handleList = attributes.getByKey(handle).getBody(ObjectFactories.handleListFactory);
        LinkedList<ObjectSet> collection = new LinkedList<ObjectSet>();

        if (handleList == null)
        {
            NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.ApduDispatch, "Variable format scan event report dispatched by a scanner with no scan handle list.");
            throw new NamedValue("Received a scan report on a Scanner object");
        }

        for(VariableObservation rel : report)
        {
            checkHandleListed(handleList, rel.handle.value);

            MetricRouter object = attributes.getByKey(rel.handle);
            addReading(Reading.FULL_MASK, object.iterate(rel), collection);
        }
        return collection;
    }

    public LinkedList<ObjectSet> process(SegmentDataEvent report)
    {
        // Segment data events are rejected on a scanner.
        throw new NamedValue("Received a PM-Segment data eventon a Scanner object");
    }
}
