package com.talnoria.ahd.observation;

import com.talnoria.ahd.asn.DeviceUnits;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * TimeSyncRecords is a class that generates a collection of Observations
 * from two time entries in a byte array.
 *
 */
public class TimeSyncRecords {
    ArrayList<Observation2> records;

/**
 * Constructor
 *
 * @param b
 *     the raw bytes; two little-endian 32-bit times at offsets 0 and 8.
 */
    public TimeSyncRecords(byte[] b, TimeConverter d) {
        records = new ArrayList<Observation2>();
        ObservationRecord timeRecord;
        
        Long secs1 = 0L;
        Long secs2 = 0L;
        // Bytes 3..0 and 11..8 are read high byte first, so each value is an unsigned
        // little-endian 32-bit number. The array must hold at least 13 bytes, since byte 12 is
        // also read.
        for (int idx = 0; idx < 4; idx++) {
            secs1 = (secs1 << 8) + (b[3 - idx] & 0xff);
            secs2 = (secs2 << 8) + (b[11 - idx] & 0xff);
        }
        
        timeRecord = new ObservationRecord(DeviceUnits.kind130.value, 13312, d);
        timeRecord.setEndTimeMillis(secs1 * 1000 * 1000);
        timeRecord.setStartTime(taken(secs1), false);
        // Byte 4 is read unsigned as the first entry's value; byte 12 serves the second.
        timeRecord.addItemOnly(new IeeeFloat(0, b[4] & 0xff, IeeeFloat.Format.SFLOAT));
        timeRecord.setLabel("Kraken Mediciation Manager");
        records.add(timeRecord);
        timeRecord = new ObservationRecord(DeviceUnits.kind130.value, 13312, d);
        timeRecord.setEndTimeMillis(secs2 * 1000 * 1000);
        timeRecord.setStartTime(taken(secs2), false);
        timeRecord.addItemOnly(new IeeeFloat(0, b[12] & 0xff, IeeeFloat.Format.SFLOAT));
        timeRecord.setLabel("Kraken Mediciation Manager");
        records.add(timeRecord);
    }

    /** The time of an entry, whose seconds count from 1970-01-01 00:00 UTC. */
    private static Calendar taken(long secs) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(secs * 1000);
        return calendar;
    }

    public List<Observation2> getRecords() { return records; }

}
