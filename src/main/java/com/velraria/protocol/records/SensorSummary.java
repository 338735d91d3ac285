/*
 * Parses a summary record: a flag byte, a float built from bytes 1–4, then an optional seven-byte
 * date-time and a one-byte offset selected by bits 1 and 2. The required length is computed from
 * the flags before any optional field is read.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;
import com.velraria.ble.util.FloatValue;

/**
 * Sensor Summary Class
 */
public class SensorSummary {
    public final boolean isDetailed;
    public final boolean hasDateTime;
    public final boolean hasOffset;
    public final FloatValue config;
    public final DateTime dateTime;
    public final SensorOffset offset;

    public SensorSummary(byte[] bytes) throws ParseException2 {
        if (bytes.length < 5)
            throw new ParseException2("Insufficient bytes");
        int i = ByteUtils.unsigned8(bytes[0]);
        isDetailed = ByteUtils.testBit(i, 0);
        hasDateTime = ByteUtils.testBit(i, 1);
        hasOffset = ByteUtils.testBit(i, 2);
        config = ByteUtils.parseSFloat(bytes[1], bytes[2], bytes[3], bytes[4]);
        // With both bits set, 5 + 7 + 1 = 13 bytes are needed and the offset sits at byte 12.
        i = 5 + (hasDateTime ? 7 : 0) + (hasOffset ? 1 : 0);
        if (bytes.length < i)
            throw new ParseException2("Insufficient bytes");
        int j = 5;
        DateTime localDateTime = null;
        if (hasDateTime) {
            localDateTime = new DateTime(bytes[5], bytes[6], bytes[7], bytes[8], bytes[9], bytes[10], bytes[11]);
            // The offset follows the date-time when that is present, and otherwise sits at byte 5.
            j = 12;
        }
        dateTime = localDateTime;
        offset = hasOffset ? new SensorOffset(bytes[j]) : null;
    }
}
