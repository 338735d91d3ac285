/*
 * Takes a scanner's scan event report and turns each object it reports into an ObjectSet,
 * returning them in report order. Each visit overload forwards to the process overload for the
 * same report type. Each accepting process method checks the data request id, checks and stores
 * the scan number, reads the scanner's handle list or element list from the attribute map, and
 * then builds one set per reported object. The attribute map is shared, changing state: after each
 * set is added, that set's objects replace it, so every later set is built on the map left by the
 * one before. Two report types are refused by throwing.
 */
package com.talnoria.ahd.association;

import com.talnoria.ahd.asn.Logger;
import com.talnoria.ahd.asn.AsnTypes;
import java.util.LinkedList;

import com.talnoria.ahd.asn.Reading;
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
     * Not final because addReading and collectSequence replace it with the newest set's objects.
     * The next report handled by this instance therefore also starts from the last map, not from
     * the one given to the constructor.
     */
    private AttributeMap<? extends MetricRouter> attributes;
    /**
     * Key of the scanner object in the attribute map; its handle list or element list is read
     * through this key.
     */
    private final AsnTypes.IntBase handle;
    /**
     * Replaced by the result of Transaction.checkScanNo on every accepted report, so each report's
     * number is checked against the stored value. getScanNumber returns it.
     */
    private int scanNumber;

    ScanReportHandler(AttributeMap<? extends MetricRouter> attributes, AsnTypes.IntBase handle, int scanNumber)
    {
        this.attributes = attributes;
        this.handle = handle;
        this.scanNumber = scanNumber;
    }

    /**
     * Serves the grouped formats. One MderReader walks the bytes of wrap, and for each group in
     * the scanner's element list the object keyed by that group's handle decodes its elements from
     * that same reader, so the order of tvps has to follow the byte layout. checkEnd is called
     * only after every group has read. The map is swapped after each group, so each lookup sees
     * the objects of the previous set.
     */
    private void collectSequence(AsnTypes.GroupList tvps, AsnTypes.TextHolder wrap, final AsnTypes.ItemKey personId, LinkedList<ObjectSet> collection)
    {
        MderReader reader = new MderReader(wrap.text.bytes);
        for(AsnTypes.Group value : tvps)
        {
            AsnTypes.IntBase relHandle = value.intBase;
            MetricRouter object = attributes.getByKey(relHandle);
            ObjectSet set = new ObjectSet(attributes, personId, object.wrap(value.elements, reader));
            collection.add(set);
            attributes = set.getObjects();
        }
        reader.checkEnd();
    }

    /**
     * Compares against every entry, with no early exit. Example: a list holding 1, 2 and 5 with
     * specifiedHandle 3 leaves found false, so an error is logged and NamedValue is thrown. An
     * empty list always throws.
     */
    private void checkHandleListed(AsnTypes.IntBaseList handleList, int specifiedHandle)
    {
        boolean found = false;
        for(AsnTypes.IntBase scanHandle : handleList)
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
     * Builds the set on the current map, appends it, and then makes its objects the map for later
     * calls, so the calls must run in report order.
     */
    private final void addReading(final AsnTypes.ItemKey personId, ConfigTable reading, LinkedList<ObjectSet> collection)
    {
        ObjectSet set = new ObjectSet(attributes, personId, reading);
        collection.add(set);
        attributes = set.getObjects();
    }

    @Override
    public Encodable getDefaultResult()
    {
        // Falls back to the shared Transaction.defaultResult rather than a value built from the
        // report.
        return Transaction.defaultResult;
    }

    @Override
    public LinkedList<ObjectSet> visit(AsnTypes.RefSpanText report)
    {
        // Each visit forwards to the process overload for its report type, chosen by Java from the
        // parameter's static type.
        return process(report);
    }

    @Override
    public LinkedList<ObjectSet> visit(AsnTypes.EntryGroup report)
    {
        return process(report);
    }

    @Override
    public LinkedList<ObjectSet> visit(AsnTypes.KeyedBytesGroup report)
    {
        return process(report);
    }

    @Override
    public LinkedList<ObjectSet> visit(AsnTypes.TextGroup report)
    {
        return process(report);
    }

    @Override
    public LinkedList<ObjectSet> visit(AsnTypes.ItemBytesGroup report)
    {
        return process(report);
    }

    @Override
    public LinkedList<ObjectSet> visit(AsnTypes.ItemTextGroup report)
    {
        return process(report);
    }

    @Override
    public LinkedList<ObjectSet> visit(AsnTypes.ItemListGroup report)
    {
        return process(report);
    }

    @Override
    public LinkedList<ObjectSet> visit(AsnTypes.KeyedListGroup report)
    {
        return process(report);
    }

    @Override
    public int getScanNumber()
    {
        return scanNumber;
    }

    public LinkedList<ObjectSet> process(AsnTypes.EntryGroup report)
    {
        // Rejects this report type with a fault built from AssociationStateMachine.abortEvent.
        // That uses the single-argument constructor, so its isFromEvent is true.
        throw new IllegalStateFault(AssociationStateMachine.abortEvent);
    }

    /**
     * Fixed format, with one person key: every entry's handle has to be in the scanner's handle
     * list. The object for that handle then builds a reading from the single entry, and it is
     * added under Reading.FULL_MASK.
     */
    public LinkedList<ObjectSet> process(AsnTypes.KeyedBytesGroup report)
    {
        Transaction.checkDataReqId(report.groupValue);
        scanNumber = Transaction.checkScanNo(scanNumber, report.intBase2.value);

        // A null result means the scanner has no handle list. A fixed format report cannot be
        // checked without one, so it is refused.
        AsnTypes.IntBaseList handleList = attributes.getByKey(handle).getBody(ObjectFactories.handleListFactory);
        if (handleList == null)
        {
            NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.ApduDispatch, "Fixed format scan event report dispatched by a scanner with no scan handle list.");
            throw new NamedValue("Received a scan report on a Scanner object");
        }

        LinkedList<ObjectSet> collection = new LinkedList<ObjectSet>();

        for(AsnTypes.KeyedBytes rel : report)
        {
            // Runs before the lookup, so an entry naming an unlisted handle stops processing
            // before any set is built for it. Sets already added stay in the discarded list.
            checkHandleListed(handleList, rel.intBase.value);

            MetricRouter object = attributes.getByKey(rel.intBase);
            addReading(Reading.FULL_MASK, object.fromSingle(rel), collection);
        }
        return collection;
    }

    /**
     * Grouped format: every TextHolder in the report is decoded against the scanner's whole
     * element list, with a fresh reader each time and Reading.FULL_MASK as the key.
     */
    public LinkedList<ObjectSet> process(AsnTypes.TextGroup report)
    {
        LinkedList<ObjectSet> collection = new LinkedList<ObjectSet>();

        Transaction.checkDataReqId(report.groupValue);
        scanNumber = Transaction.checkScanNo(scanNumber, report.intBase2.value);

        AsnTypes.GroupList tvps = attributes.getByKey(handle).getBody(ObjectFactories.elementListFactory);
        if (tvps == null)
        {
            NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.ApduDispatch, "Grouped format scan event report dispatched by a scanner with no handle map.");
            throw new NamedValue("Received a scan report on a Scanner object");
        }

        for(AsnTypes.TextHolder wrap : report)
        {
            collectSequence(tvps, wrap, Reading.FULL_MASK, collection);
        }
        return collection;
    }

    /**
     * Fixed format for several persons: the outer loop goes over the person groups and the inner
     * loop over their entries. Each group's key is passed to every set built from that group's
     * entries.
     */
    public LinkedList<ObjectSet> process(AsnTypes.ItemBytesGroup report)
    {
        Transaction.checkDataReqId(report.groupValue);
        scanNumber = Transaction.checkScanNo(scanNumber, report.intBase2.value);

        AsnTypes.IntBaseList handleList = attributes.getByKey(handle).getBody(ObjectFactories.handleListFactory);
        LinkedList<ObjectSet> collection = new LinkedList<ObjectSet>();

        if (handleList == null)
        {
            NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.ApduDispatch, "MP fixed format scan event report dispatched by a scanner with no scan handle list.");
            throw new NamedValue("Received a scan report on a Scanner object");
        }

        for(AsnTypes.ItemBytes group : report)
        {
            for(AsnTypes.KeyedBytes rel : group)
            {
                checkHandleListed(handleList, rel.intBase.value);

                MetricRouter object = attributes.getByKey(rel.intBase);
                addReading(group.key, object.fromSingle(rel), collection);
            }
        }
        return collection;
    }

    /**
     * Grouped format for several persons: each ItemText carries its own key and bytes, and both go
     * to collectSequence.
     */
    public LinkedList<ObjectSet> process(AsnTypes.ItemTextGroup report)
    {
        LinkedList<ObjectSet> collection = new LinkedList<ObjectSet>();

        Transaction.checkDataReqId(report.groupValue);
        scanNumber = Transaction.checkScanNo(scanNumber, report.intBase2.value);

        AsnTypes.GroupList tvps = attributes.getByKey(handle).getBody(ObjectFactories.elementListFactory);
        if (tvps == null)
        {
            NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.ApduDispatch, "MP grouped format scan event report dispatched by a scanner with no handle map.");
            throw new NamedValue("Received a scan report on a Scanner object");
        }

        for(AsnTypes.ItemText wrap : report)
        {
            collectSequence(tvps, wrap.text, wrap.key, collection);
        }
        return collection;
    }

    /**
     * Variable format for several persons: as with the fixed variant, the handle list is checked
     * and group keys are used. Readings come from iterate over each entry's tagged list, not from
     * fromSingle.
     */
    public LinkedList<ObjectSet> process(AsnTypes.ItemListGroup report)
    {
        Transaction.checkDataReqId(report.groupValue);
        scanNumber = Transaction.checkScanNo(scanNumber, report.intBase2.value);

        AsnTypes.IntBaseList handleList = attributes.getByKey(handle).getBody(ObjectFactories.handleListFactory);
        LinkedList<ObjectSet> collection = new LinkedList<ObjectSet>();

        if (handleList == null)
        {
            NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.ApduDispatch, "MP variable format scan event report dispatched by a scanner with no scan handle list.");
            throw new NamedValue("Received a scan report on a Scanner object");
        }

        for(AsnTypes.ItemLists group : report)
        {
            for(AsnTypes.KeyedTaggedList rel : group)
            {
                checkHandleListed(handleList, rel.intBase.value);

                MetricRouter object = attributes.getByKey(rel.intBase);
                addReading(group.key, object.iterate(rel), collection);
            }
        }
        return collection;
    }

    /**
     * Variable format, with one person key: each entry's handle is checked against the handle
     * list, and its reading is built by iterate under Reading.FULL_MASK.
     */
    public LinkedList<ObjectSet> process(AsnTypes.KeyedListGroup report)
    {
        Transaction.checkDataReqId(report.groupValue);
        scanNumber = Transaction.checkScanNo(scanNumber, report.intBase2.value);

        AsnTypes.IntBaseList handleList = attributes.getByKey(handle).getBody(ObjectFactories.handleListFactory);
        LinkedList<ObjectSet> collection = new LinkedList<ObjectSet>();

        if (handleList == null)
        {
            NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.ApduDispatch, "Variable format scan event report dispatched by a scanner with no scan handle list.");
            throw new NamedValue("Received a scan report on a Scanner object");
        }

        for(AsnTypes.KeyedTaggedList rel : report)
        {
            checkHandleListed(handleList, rel.intBase.value);

            MetricRouter object = attributes.getByKey(rel.intBase);
            addReading(Reading.FULL_MASK, object.iterate(rel), collection);
        }
        return collection;
    }

    public LinkedList<ObjectSet> process(AsnTypes.RefSpanText report)
    {
        // This report type is always rejected with NamedValue; no scan number check runs first.
        throw new NamedValue("Received a PM-Segment data eventon a Scanner object");
    }
}
