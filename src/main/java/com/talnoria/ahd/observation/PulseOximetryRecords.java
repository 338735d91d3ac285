/*
 * Builds pulse oximetry observations from a fixed header, an extended record or a basic record.
 * Each constructor first stores the base time, the device and the feature mask in fields, then
 * calls the add helpers, which read those fields for each record they create. Raw feature bytes go
 * through parseFeatures; when they are absent or can't be parsed, the mask stays 0 and no status
 * record is made. SpO2, pulse rate and pleth records carry counts 1, 2 and 3 and an optional
 * feature sub-id pair.
 */
package com.talnoria.ahd.observation;

import com.velraria.protocol.records.BasicRecord;
import com.velraria.protocol.records.ExtendedRecord;
import com.velraria.protocol.records.FixedHeader;
import com.velraria.protocol.records.ParseException2;
import com.velraria.protocol.records.SpotRecord;
import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.asn.Logger;
import com.talnoria.ahd.association.NexusAgent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * PulseOximetryRecords is a class that generates a collection of Observations
 * corresponding to a pulse oximetry reading.
 *
 */
public class PulseOximetryRecords {
    /**
     * Filled only by the constructors; getRecords returns this same list, not a copy.
     */
    ArrayList<Observation2> records;
    private TimeConverter device;
    /**
     * Holds the bits that are both in the sensor's features and set in the record's features. It
     * stays 0 when there is no feature data or the record's feature-present bit is clear, and it
     * is copied into every SpO2, pulse and pleth record.
     */
    private int featureMask;
    /**
     * Start time, marked as estimated, for any record built without its own device timestamp.
     */
    private Calendar baseTime;

/**
 * Constructor
 *
 * @param b
 *     a FixedHeader object to be used as a source of data.
 */
    public PulseOximetryRecords(FixedHeader b, TimeConverter d, Calendar a) {
        records = new ArrayList<Observation2>();
        featureMask = 0;
        baseTime = a;
        device = d;

        // Fixed-header values carry no exponent of their own, so SpO2 and pulse rate use exponent
        // 0 and pleth uses -2. No feature flag or device time is attached.
        addSpo2Record(new IeeeFloat(0, b.spo2Value, IeeeFloat.Format.SFLOAT), 0, null);
        addPulseRateRecord(new IeeeFloat(0, b.pulseRateValue, IeeeFloat.Format.SFLOAT), 0, null);
        addPlethRecord(new IeeeFloat(-2, b.plethValue, IeeeFloat.Format.SFLOAT), 0, null);
    }

/**
 * Constructor
 *
 * @param b
 *     a ExtendedRecord object to be used as a source of data.
 */
    public PulseOximetryRecords(ExtendedRecord b, TimeConverter d, Calendar a, SpotRecord s) {
        records = new ArrayList<Observation2>();
        featureMask = 0;
        baseTime = a;
        device = d;

        // The feature mask and status record must be settled before the add calls below, because
        // each of those calls copies featureMask into its record.
        if (s != null) {
            NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt, "PulseOx Continuous has feature");
            // Example: sensor features 0b0110 and record features 0b0011 give a mask of 0b0010. If
            // hasBit2 is false, the mask is 0 whatever the features are.
            featureMask = b.hasBit2 ? s.features & b.features.getBits() : 0;
            // A status record is added only for a nonzero status, and only the status bits that
            // statusMask allows are kept.
            if (b.hasDeviceStatus && b.deviceStatus.getBits() != 0) {
                NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt, "PulseOx Continuous has device status");
                addStatusRecord(b.deviceStatus.getBits() & s.statusMask, null);
            }
        }
        addSpo2Record(new IeeeFloat(b.spo2.exponent(), b.spo2.significand(), IeeeFloat.Format.SFLOAT), 0, null);
        addPulseRateRecord(new IeeeFloat(b.pulseRate.exponent(), b.pulseRate.significand(), IeeeFloat.Format.SFLOAT), 0, null);
        // Each optional pair adds one more SpO2 record and one more pulse record, tagged 19508 or
        // 19512, after the untagged main pair.
        if (b.hasFirstPair) {
            addSpo2Record(new IeeeFloat(b.spo2First.exponent(), b.spo2First.significand(), IeeeFloat.Format.SFLOAT), 19508, null);
            addPulseRateRecord(new IeeeFloat(b.pulseFirst.exponent(), b.pulseFirst.significand(), IeeeFloat.Format.SFLOAT), 19508, null);
        }
        if (b.hasSecondPair) {
            addSpo2Record(new IeeeFloat(b.spo2Second.exponent(), b.spo2Second.significand(), IeeeFloat.Format.SFLOAT), 19512, null);
            addPulseRateRecord(new IeeeFloat(b.pulseSecond.exponent(), b.pulseSecond.significand(), IeeeFloat.Format.SFLOAT), 19512, null);
        }
        if (b.hasPleth) {
            addPlethRecord(new IeeeFloat(b.pleth.exponent(), b.pleth.significand(), IeeeFloat.Format.SFLOAT), 0, null);
        }
    }

/**
 * Constructor
 *
 * @param s
 *     feature bytes, parsed into a SpotRecord; may be null.
 */
    public PulseOximetryRecords(ExtendedRecord b, TimeConverter d, Calendar a, byte[] s) {
        // Null or malformed bytes become a null SpotRecord, which skips all feature and status
        // handling.
        this(b, d, a, parseFeatures(s));
    }

/**
 * Constructor
 *
 * @param b
 *     a BasicRecord object to be used as a source of data.
 */
    public PulseOximetryRecords(BasicRecord b, TimeConverter d, Calendar a, SpotRecord s) {
        records = new ArrayList<Observation2>();
        featureMask = 0;
        baseTime = a;
        device = d;
        
        if (s != null) {
            featureMask = b.hasBit1 ? s.features & b.features.getBits() : 0;
            // Unlike the extended constructor, the status record here uses the record's own
            // timestamp when it has one.
            if (b.hasDeviceStatus && b.deviceStatus.getBits() != 0) {
                Calendar c = null;
                if (b.hasDateTime)
                    c = b.dateTime.toCalendar();
                addStatusRecord(b.deviceStatus.getBits() & s.statusMask, c);
            }
        }
        Calendar c = null;
        if (b.hasDateTime)
            c = b.dateTime.toCalendar();
        // All basic-record observations are tagged 19516 and share the one device time c. When c
        // is null they fall back to the estimated base time.
        addSpo2Record(new IeeeFloat(b.spo2.exponent(), b.spo2.significand(), IeeeFloat.Format.SFLOAT), 19516, c);
        addPulseRateRecord(new IeeeFloat(b.pulseRate.exponent(), b.pulseRate.significand(), IeeeFloat.Format.SFLOAT), 19516, c);
        if (b.hasPleth) {
            addPlethRecord(new IeeeFloat(b.pleth.exponent(), b.pleth.significand(), IeeeFloat.Format.SFLOAT), 19516, c);
        }
    }

/**
 * Constructor
 *
 * @param b
 *     a BasicRecord object to be used as a source of data.
 */
    public PulseOximetryRecords(BasicRecord b, TimeConverter d, Calendar a, byte[] s) {
        this(b, d, a, parseFeatures(s));
    }

    /**
     * Returns null both for null input and when SpotRecord rejects the bytes with ParseException2,
     * so callers can't tell the two cases apart.
     */
    private static SpotRecord parseFeatures(byte[] s) {
        SpotRecord r = null;
        try {
            r = (s != null ? new SpotRecord(s) : null);
         } catch (ParseException2 e) {
        }
        return r;
    }
    
    private void addStatusRecord(int mask, Calendar c) {
        /*
         * add a record for the device status
         */
        ObservationRecord record = new ObservationRecord(DeviceUnits.kind2.value, 19532, device);
        // The status bits move into the upper 16 bits, so a mask of 0x0005 becomes 0x00050000. Any
        // bits of the mask above bit 15 are shifted out of the int.
        record.setAbsoluteTime(mask << 16 & ~0xffff, true);
        if (c == null)
            record.setStartTime(baseTime, true);
        else
            record.setStartTime(c, false);        
        records.add(record);
    }
    
    private void addSpo2Record(IeeeFloat value, int featureFlag, Calendar e) {
        ObservationRecord record;
     
        /*
         * add the metric for spo2 value
         */
        record = new ObservationRecord(DeviceUnits.kind2.value, 19384, device);
        record.setCount(1);
        record.addItemOnly(value);
        record.addSubId(544);
        record.addRelated(featureMask);
        if (e == null) { record.setStartTime(baseTime, true); }
        else { record.setStartTime(e, false); }
        // A featureFlag of 0 or less adds no sub-id pair; the main readings are built with 0.
        if (featureFlag > 0) record.addSubIdPair(2, featureFlag);
        records.add(record);
    }

    private void addPulseRateRecord(IeeeFloat value, int featureFlag, Calendar e) {
        ObservationRecord record;
        
        /*
         * add the metric for beat rate
         */
        record = new ObservationRecord(DeviceUnits.kind2.value, 18458, device);
        record.setCount(2);
        record.addItemOnly(value);
        record.addSubId(2720);
        record.addRelated(featureMask);
        if (e == null) { record.setStartTime(baseTime, true); }
        else { record.setStartTime(e, false); }
        if (featureFlag > 0) record.addSubIdPair(2, featureFlag);
        records.add(record);
    }

    private void addPlethRecord(IeeeFloat value, int featureFlag, Calendar e) {
        ObservationRecord record;
        
        /*
         * add the metric for plethysmograph
         */
        record = new ObservationRecord(DeviceUnits.kind2.value, 19248, device);
        record.setCount(3);
        record.addItemOnly(value);
        record.addSubId(544);
        record.addRelated(featureMask);
        if (e == null) { record.setStartTime(baseTime, true); }
        else { record.setStartTime(e, false); }
        if (featureFlag > 0) record.addSubIdPair(2, featureFlag);
        records.add(record);
    }

    public List<Observation2> getRecords() { return records; }

}
