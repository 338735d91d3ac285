package com.talnoria.ahd.observation;

import com.velraria.protocol.records.ValueRecord;
import com.talnoria.ahd.asn.DeviceUnits;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * WeightRecords is a class that generates a collection of Observations
 * corresponding to a weight reading. This may include weight samples.
 *
 */
public class WeightRecords {
    ArrayList<Observation2> records;

/**
 * Constructor
 *
 * @param b
 *     the weight measurement.
 */
    public WeightRecords(ValueRecord b, TimeConverter d, Calendar a) {
        records = new ArrayList<Observation2>();
        ObservationRecord record;
        ObservationRecord obsampleRecord;
        
        /*
         * add the measurement metric
         */
        record = new ObservationRecord(DeviceUnits.kind128.value, 21982, d);
        // The main weight record carries count 4.
        record.setCount(4);
        // Exponent 0 keeps the raw value unscaled.
        record.addItemOnly(new IeeeFloat(0, b.value, IeeeFloat.Format.SFLOAT));
        record.addSubId(2720);
        record.setStartTime(a, true);
        // The related code is added only when a flag is present and the reading is not final.
        if (b.hasFlag && !b.isFinal)
            record.addRelated(262144);
        records.add(record);
        /*
         * add the second metric - if it exists
         */
        if (b.hasSecondValue) {
            obsampleRecord = new ObservationRecord(DeviceUnits.kind129.value, 119, d);
            // Exponent 3 scales the raw value by 1000, e.g. 7 becomes 7000.
            obsampleRecord.addItemOnly(new IeeeFloat(3, b.secondValue, IeeeFloat.Format.SFLOAT));
            obsampleRecord.setStartTime(a, true);
            obsampleRecord.addSubId(3968);
            records.add(obsampleRecord);
        }
        if (b.hasSamples) {
            int[] samples = b.samples;
            // An empty sample array adds no records.
            if (samples.length > 0) {
                for (int sample : samples) {
                    /*
                     * add the metric for weight sample values
                     */
                    obsampleRecord = new ObservationRecord(DeviceUnits.kind2.value, 16168, d);
                    obsampleRecord.addItemOnly(new IeeeFloat(0, sample, IeeeFloat.Format.SFLOAT));
                    obsampleRecord.setStartTime(a, true);
                    obsampleRecord.addSubId(6848);
                    // Advances the caller's calendar after each sample by sample * 1000 / 1024 ms,
                    // e.g. 512 gives 500 ms and 1 gives 0. The first sample keeps the original
                    // time.
                    a.add(Calendar.MILLISECOND, (sample * 1000)/1024);
                    records.add(obsampleRecord);
                }
            }
        }
    }

    public List<Observation2> getRecords() { return records; }

}
