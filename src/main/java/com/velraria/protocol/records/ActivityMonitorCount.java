/*
 * Parses a counter record made of a flag byte and a fixed block of activeTime and three counters
 * in bytes 1–8. Optional session and time-detail fields follow, then an optional timestamp that
 * takes every remaining byte and is decoded by SensorTime. When the timestamp bit is set, flag
 * bits 3–5 must name exactly one timestamp mode, or ParseException2 is thrown before any payload
 * is read.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;

public class ActivityMonitorCount {
    public final boolean hasSession;
    public final boolean hasTimeDetail;
    public final boolean hasTimeStamp;
    public final boolean hasRelative;
    public final boolean hasBaseOffset;
    public final boolean hasAbsolute;
    public final boolean isEnabled;

    public final int activeTime;
    public final int counterA;
    public final int counterB;
    public final int counterC;
    public final int counterD;
    public final int maxLevel;
    public final int counterE;

    public SensorTime timeStamp;

    public ActivityMonitorCount(byte[] args) throws ParseException2 {
        if (args.length < 9) {
            throw new ParseException2("Insufficient bits in ActivityMonitorCount");
        }
        // args[0] is sign-extended here, but only bits 0–6 are tested, so the sign never changes a
        // flag.
        int i = args[0];
        hasSession = (i & 1) == 1;
        hasTimeDetail = (i & 2) == 2;
        hasTimeStamp = (i & 4) == 4;
        hasRelative = (i & 8) == 8;
        hasBaseOffset = (i & 16) == 16;
        hasAbsolute = (i & 32) == 32;

        // exactly one time stamp mode must be set
        if (hasTimeStamp) {
            // Rejects any two modes set together: flags 0x0C (timestamp + relative) pass, while
            // 0x1C (adding base offset) throws.
            if (hasRelative && (hasBaseOffset || hasAbsolute)
                    || hasBaseOffset && (hasRelative || hasAbsolute)
                    || hasAbsolute && (hasBaseOffset || hasRelative)) {
                throw new ParseException2("Time stamp can be only one of Relative, BaseOffset, or Absolute");
            }
            if (!hasRelative && !hasBaseOffset && !hasAbsolute) {
                throw new ParseException2("Time stamp mode has not been set");
            }
        }

        isEnabled = (i & 64) == 64;
        activeTime = ByteUtils.unsigned8(args[1]);
        counterA = ByteUtils.unsigned24(args[2], args[3], args[4]);
        counterB = ByteUtils.unsigned8(args[5]);
        counterC = ByteUtils.unsigned24(args[6], args[7], args[8]);
        int j = 9;
        // The session bit adds three bytes: a 16-bit counterD at bytes 9–10 and maxLevel at byte
        // 11, which leaves j at 12. Without it, counterD is 0 and maxLevel falls back to 255.
        if (hasSession) {
            counterD = ByteUtils.unsigned16(args[9], args[10]);
            j = 11;
        } else {
            counterD = 0;
        }
        if (hasSession) {
            maxLevel = ByteUtils.unsigned8(args[j++]);
        } else {
            maxLevel = 255;
        }
        if (hasTimeDetail) {
            counterE = ByteUtils.unsigned16(args[j++], args[j++]);
        } else {
            counterE = 0;
        }

        if (hasTimeStamp) {
            // Everything after the optional fields belongs to the timestamp. With both session and
            // time detail set, j ends at 14, so a 20-byte array yields a 6-byte buffer.
            int k = args.length - j;
            byte[] timeStampBuf = new byte[k];
            System.arraycopy(args, j, timeStampBuf, 0, args.length - j);
            // The mode flags are passed in the order relative, base offset, absolute, and
            // SensorTime picks its layout from the first flag that is set.
            timeStamp = new SensorTime(timeStampBuf, hasRelative, hasBaseOffset, hasAbsolute);
        } else {
            timeStamp = null;
        }
    }
}
