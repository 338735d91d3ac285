package com.talnoria.ahd.observation;

import com.velraria.protocol.records.SensorInfo;
import com.talnoria.ahd.asn.DeviceUnits;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * GlucoseRecords is a class that generates a collection of Observations
 * corresponding to a glucose reading.
 *
 */
public class GlucoseRecords {
    ArrayList<Observation2> records;

/**
 * Constructor
 *
 * @param b
 *     the glucose measurement.
 * @param parseFeatures
 *     selects the scaling of the main reading.
 */
    public GlucoseRecords(SensorInfo b, byte[] s, boolean parseFeatures, TimeConverter d, Calendar a) {
        records = new ArrayList<Observation2>();
        ObservationRecord record;
        
        /*
         * add the measurement metric
         */
        record = new ObservationRecord(DeviceUnits.kind2.value, 57664, d);
        // Stability selects both the sub id (1760 or 1731) and, without parseFeatures, the
        // scaling.
        if (b.isStable) {
            /*
             * get the units and state of measurement
             */
            if (b.count != 0xffff) {
                if (parseFeatures) {
                    // With parseFeatures the count is divided by 10 in both states; without it,
                    // stable divides by 100 and unstable gives count * 5 / 1000. For count 1000
                    // that is 100.0, 10.00 and 5.000.
                    record.addItemOnly(new IeeeFloat(-1, b.count, IeeeFloat.Format.FLOAT));
                } else {
                    record.addItemOnly(new IeeeFloat(-2, b.count, IeeeFloat.Format.FLOAT));
                }
            } else { record.addItemOnly(IeeeFloat.FLOAT_NAN); }
            record.addSubId(1760);
        } else {
            if (b.count != 0xffff) {
                if (parseFeatures) {
                    record.addItemOnly(new IeeeFloat(-1, b.count, IeeeFloat.Format.FLOAT));
                } else {
                    record.addItemOnly(new IeeeFloat(-3, b.count * 5, IeeeFloat.Format.FLOAT));
                }
            } else { record.addItemOnly(IeeeFloat.FLOAT_NAN); }
            record.addSubId(1731);
        }
        // the device time is used when present, else the given time is marked as estimated
        boolean estimated = false;
        // Rebinds the local only, so the caller's calendar is untouched. The supporting records
        // below reuse this time and flag.
        if (b.hasDateTime) { a = b.dateTime.toCalendar(); }
        else { estimated = true; }
        record.setStartTime(a, estimated);
        // Every record from this reading carries the same limit flags.
        record.setFlags(b.limit);
        records.add(record);
        
        /*
         * add supporting measurement metrics
         */
        if (b.hasRange) {
            record = new ObservationRecord(DeviceUnits.kind2.value, 57668, d);
            if (b.isStable) {
                if (b.rangeMax != 0xffff) {
                    record.addItemOnly(new IeeeFloat(-1, b.rangeMax, IeeeFloat.Format.FLOAT));
                } else { record.addItemOnly(IeeeFloat.FLOAT_NAN); }
                record.addSubId(1376);
            } else {
                if (b.rangeMax != 0xffff) {
                    record.addItemOnly(new IeeeFloat(-3, b.rangeMax, IeeeFloat.Format.FLOAT));
                } else { record.addItemOnly(IeeeFloat.FLOAT_NAN); }
                record.addSubId(1280);
            }
            record.setStartTime(a, estimated);
            record.setFlags(b.limit);
            records.add(record);
            
            /*
             * add the minimum measurement metric
             */
            record = new ObservationRecord(DeviceUnits.kind2.value, 57680, d);
            if (b.rangeMin != 0xffff) {
                // The minimum always uses exponent -1 and SFLOAT, whatever the stability.
                record.addItemOnly(new IeeeFloat(-1, b.rangeMin, IeeeFloat.Format.SFLOAT));
            } else { record.addItemOnly(IeeeFloat.FLOAT_NAN); }
            record.addSubId(1952);
            record.setStartTime(a, estimated);
            record.setFlags(b.limit);
            records.add(record);
        }
    }

    public List<Observation2> getRecords() { return records; }

}
