/*
 * Decodes a timestamp in one of three layouts chosen by the caller's flags, tested in order. If
 * the first flag is set, four bytes form an unsigned count. Otherwise, if the second is set, four
 * bytes form an unsigned count followed by a signed 16-bit offset. If neither is set, seven bytes
 * form a DateTime. Fields not used by the chosen layout stay 0 or null.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;

/**
 * Sensor Time Class
 */
public class SensorTime {
    public final long absoluteTime;
    public final long relativeTime;
    public final int baseOffset;
    public final DateTime dateTime;
    public final boolean isAbsolute;
    public final boolean isRelative;
    public final boolean isBaseOffset;

    public SensorTime(byte[] args, final boolean dayMode, final boolean hourMode, final boolean hasExtendedTime) throws ParseException2 {
        // The minimum length follows the same precedence: 4 if the first flag is set, 6 if only
        // the second, otherwise 7. Longer buffers are accepted and their extra bytes ignored.
        if (args.length < (dayMode ? 4 : (hourMode ? 6 : 7))) {
            throw new ParseException2("Insufficient bits in SensorTime");
        }
        this.isAbsolute = dayMode;
        this.isRelative = hourMode;
        // The third flag is only stored. A caller that sets only that flag, or no flag at all,
        // gets the DateTime layout.
        this.isBaseOffset = hasExtendedTime;
        if (dayMode) {
            absoluteTime = ByteUtils.unsigned32(args[0], args[1], args[2], args[3]);
            relativeTime = 0L;
            baseOffset = 0;
            dateTime = null;
        } else if (hourMode) {
            absoluteTime = 0L;
            relativeTime = ByteUtils.unsigned32(args[0], args[1], args[2], args[3]);
            baseOffset = ByteUtils.int16(args[4], args[5]);
            dateTime = null;
        } else {
            absoluteTime = 0L;
            relativeTime = 0L;
            baseOffset = 0;
            dateTime = new DateTime(args[0], args[1], args[2], args[3], args[4], args[5], args[6]);
        }
    }
}
