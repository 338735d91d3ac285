package com.talnoria.ahd.observation;

import com.velraria.protocol.records.SensorSummary;
import com.talnoria.ahd.asn.DeviceUnits;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * TemperatureRecords is a class that generates a collection of Observations
 * corresponding to a thermometer reading.
 *
 */
public class TemperatureRecords {
    ArrayList<Observation2> records;

/**
 * Constructor
 *
 * @param b
 *     the temperature measurement.
 */
    public TemperatureRecords(SensorSummary b, TimeConverter d, Calendar a) {
        records = new ArrayList<Observation2>();
        ObservationRecord record;
        
        /*
         * add the measurement metric
         */
        record = new ObservationRecord(DeviceUnits.kind2.value, 19292, d);
        // Uses the 32-bit FLOAT format, unlike the SFLOAT used by the other builders.
        record.addItemOnly(new IeeeFloat(b.config.exponent(), b.config.significand(), IeeeFloat.Format.FLOAT));
        // The device timestamp is used when present; otherwise the supplied time is used and
        // marked as estimated.
        if (b.hasDateTime) { record.setStartTime(b.dateTime.toCalendar(), false); }
        else { record.setStartTime(a, true); }
        // An extra value code is added only when an offset is present.
        if (b.hasOffset) { record.addValue(MdcCodeTable.toFlagCode(b.offset.value)); }
        // Sub id 4416 marks a detailed reading, 6048 any other.
        if (b.isDetailed) { record.addSubId(4416); }
        else { record.addSubId(6048); }
        records.add(record);
    }

    public List<Observation2> getRecords() { return records; }

}
