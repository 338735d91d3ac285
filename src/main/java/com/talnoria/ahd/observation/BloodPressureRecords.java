/*
 * Turns one blood pressure measurement into a list of observations. The constructor first decides
 * whether feature flags can be built from the feature bytes. addRecords then always adds one
 * compound pressure observation, and adds a second pulse observation when the device reported a
 * pulse rate. Both observations take the device's own timestamp when it has one; otherwise they
 * use the supplied calendar, marked as estimated.
 */
package com.talnoria.ahd.observation;

import com.velraria.protocol.records.ParseException2;
import com.velraria.protocol.records.SensorFlags;
import com.velraria.protocol.records.SensorRecord;
import com.talnoria.ahd.asn.DeviceUnits;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * BloodPressureRecords is a class that generates a collection of Observations
 * corresponding to a blood pressure reading.
 *
 */
public class BloodPressureRecords {
    /**
     * Filled only during construction; getRecords returns this same list rather than a copy, so a
     * caller's changes show up here.
     */
    ArrayList<Observation2> records;

/**
 * Constructor
 *
 * @param o
 *     the blood pressure measurement.
 * @param fb
 *     feature bytes; ignored when shorter than two bytes.
 * @throws ParseException2
 */
    public BloodPressureRecords(SensorRecord o, byte[] fb, TimeConverter d, Calendar e) throws ParseException2 {
        records = new ArrayList<Observation2>();
        // With no feature bytes or fewer than two, no flags are built. Building SensorFlags is the
        // only step here that can throw the checked ParseException2.
        if (fb == null || fb.length < 2) {
            addRecords(o, (SensorFlags) null, d, e);
        } else {
            addRecords(o, new SensorFlags(fb), d, e);
        }        
    }

    private void addRecords(SensorRecord bprecord, SensorFlags flags, TimeConverter dev, Calendar b) {
        ObservationRecord record;
        ObservationRecord record2;
        Integer value;

        /*
         * add metric specific information
         */
        record = new ObservationRecord(DeviceUnits.kind2.value, 18948, dev);
        if (bprecord.hasDateTime)
            record.setStartTime(bprecord.dateTime.toCalendar(), false);
        else
            record.setStartTime(b, true);
        record.setRepeating(true);
        value = 3872;
        // The sub-id follows the reported unit: 3872 by default, 3843 when the reading is in kPa.
        if (bprecord.isKpa) { value = 3843; } 
        record.addSubId(value);
        // Each pressure component is added as an SFLOAT item and then its own value code. The
        // fixed order systolic, diastolic, mean pairs the items with 18949, 18950 and 18951 in
        // turn.
        record.addItemOnly(new IeeeFloat(bprecord.systolic.exponent(), bprecord.systolic.significand(), IeeeFloat.Format.SFLOAT));
        record.addValue(18949);
        record.addItemOnly(new IeeeFloat(bprecord.diastolic.exponent(), bprecord.diastolic.significand(), IeeeFloat.Format.SFLOAT));
        record.addValue(18950);
        record.addItemOnly(new IeeeFloat(bprecord.meanPressure.exponent(), bprecord.meanPressure.significand(), IeeeFloat.Format.SFLOAT));
        record.addValue(18951);
        records.add(record);
        
        // add pulse value as separate observation
        if (bprecord.hasPulseRate) {
            record2 = new ObservationRecord(DeviceUnits.kind2.value, 18474, dev);
            record2.addItemOnly(new IeeeFloat(bprecord.pulseRate.exponent(), bprecord.pulseRate.significand(), IeeeFloat.Format.SFLOAT));
            if (bprecord.hasDateTime)
                record2.setStartTime(bprecord.dateTime.toCalendar(), false);
            else
                record2.setStartTime(b, true);
            record2.addSubId(2720);
            records.add(record2);
        }
    }

    public List<Observation2> getRecords() { return records; }

}
