/*
 * Parses a rates record: a 16-bit flag word from bytes 0–1, an aggregation byte at 2, an optional
 * level byte, up to seven rate fields selected by counter bits, and an optional trailing
 * timestamp. The timestamp-mode rule matches the counter record: when the timestamp bit is set,
 * exactly one mode must be set. Absent fields default to 0.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;

public class ActivityMonitorRates {
    public final boolean hasCounterA;
    public final boolean hasCounterB;
    public final boolean hasCounterC;
    public final boolean hasCounterD;
    public final boolean hasCounterE;
    public final boolean hasLevel;
    public final boolean hasTimeStamp;
    public final boolean hasRelative;
    public final boolean hasAbsolute;
    public final boolean hasBaseOffset;
    public final boolean hasAggregation;

    public final int aggregation;
    public final int rateA;
    public final int rateB;
    public final int rateC;
    public final int rateD;
    public final int rateE;
    public final int rateF;
    public final int rateG;
    public final int level;
    public SensorTime timeStamp;

    public ActivityMonitorRates(byte[] args) throws ParseException2 {
        if (args.length < 4) {
            throw new ParseException2("Insufficient bits in ActivityMonitorRates");
        }
        // Bits 0–5 select fields, bit 6 enables the timestamp, bits 7–9 give its mode and bit 10
        // is aggregation; higher bits are not examined.
        int flags = ByteUtils.unsigned16(args[0], args[1]);
        hasCounterA = (flags & 1) == 1;
        hasCounterB = (flags & 2) == 2;
        hasCounterC = (flags & 4) == 4;
        hasCounterD = (flags & 8) == 8;
        hasCounterE = (flags & 16) == 16;
        hasLevel = (flags & 32) == 32;
        hasTimeStamp = (flags & 64) == 64;
        hasRelative = (flags & 128) == 128;
        hasAbsolute = (flags & 256) == 256;
        hasBaseOffset = (flags & 512) == 512;
        // exactly one time stamp mode must be set
        if (hasTimeStamp) {
            if (hasRelative && (hasAbsolute || hasBaseOffset) ||
                    hasAbsolute && (hasRelative || hasBaseOffset) ||
                    hasBaseOffset && (hasAbsolute || hasRelative)) {
                throw new ParseException2("Time stamp can be only one of Relative, BaseOffset, or Absolute");
            }
            if (!hasRelative && !hasAbsolute && !hasBaseOffset) {
                throw new ParseException2("Time stamp mode has not been set");
            }
        }
        // hasAggregation is only recorded, because the aggregation byte at index 2 is read whether
        // or not this bit is set.
        hasAggregation = (flags & 1024) == 1024;

        aggregation = ByteUtils.unsigned8(args[2]);
        int index;
        // Level, when present, sits at byte 3 and moves the start of the rate fields from 3 to 4.
        if (hasLevel) {
            level = ByteUtils.unsigned8(args[3]);
            index = 4;
        } else {
            level = 0;
            index = 3;
        }

        // Counter bits can each control more than one field. A gives rateA (2 bytes) and rateB (1
        // byte), B gives rateC (2) and rateD (1), C gives rateE (2), D gives rateF (2) and E gives
        // rateG (1). Example with only A and C set and no level: rateA is at 3–4, rateB at 5,
        // rateE at 6–7, and index ends at 8.
        int temp;
        if (hasCounterA) {
            temp = ByteUtils.unsigned16(args[index++], args[index++]);
        } else {
            temp = 0;
        }
        rateA = temp;

        if (hasCounterA) {
            temp = ByteUtils.unsigned8(args[index++]);
        } else {
            temp = 0;
        }
        rateB = temp;

        if (hasCounterB) {
            temp = ByteUtils.unsigned16(args[index++], args[index++]);
        } else {
            temp = 0;
        }
        rateC = temp;

        if (hasCounterB) {
            temp = ByteUtils.unsigned8(args[index++]);
        } else {
            temp = 0;
        }
        rateD = temp;

        if (hasCounterC) {
            temp = ByteUtils.unsigned16(args[index++], args[index++]);
        } else {
            temp = 0;
        }
        rateE = temp;

        if (hasCounterD) {
            temp = ByteUtils.unsigned16(args[index++], args[index++]);
        } else {
            temp = 0;
        }
        rateF = temp;

        if (hasCounterE) {
            temp = ByteUtils.unsigned8(args[index++]);
        } else {
            temp = 0;
        }
        rateG = temp;

        // Whatever follows the last rate field becomes the timestamp buffer.
        if (hasTimeStamp) {
            byte[] timeStampBuf = new byte[args.length - index];
            System.arraycopy(args, index, timeStampBuf, 0, args.length - index);
            // The flags go to SensorTime in the order relative, absolute, base offset, while
            // ActivityMonitorCount passes relative, base offset, absolute. SensorTime branches on
            // the first two flags.
            timeStamp = new SensorTime(timeStampBuf, hasRelative, hasAbsolute, hasBaseOffset);
        } else {
            timeStamp = null;
        }
    }
}
