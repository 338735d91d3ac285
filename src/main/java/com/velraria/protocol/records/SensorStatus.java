/*
 * Parses a status record: a flag byte, a version byte, an entry count, then that many signed
 * 16-bit entries starting at byte 3.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;

/**
 * Sensor Status Class,　センサーステータス情報
 */
public class SensorStatus {
    public final boolean hasExtended;
    public final boolean hasSecondary;
    public final boolean isCompact;

    public final int version;
    public final int count;

    public final int[] entries;

    public SensorStatus(final byte[] bytes) throws ParseException2 {
        if (bytes.length < 3) {
            throw new ParseException2("Insufficient bits");
        }
        int flags = ByteUtils.unsigned8(bytes[0]);
        hasExtended = (flags & 1) == 1;
        hasSecondary = (flags & 2) == 2;
        isCompact = (flags & 4) == 4;

        version = ByteUtils.unsigned8(bytes[1]);
        count = ByteUtils.unsigned8(bytes[2]);

        if (count > 0) {
            // Each entry takes two bytes, so a count of 4 needs 3 + 8 = 11 bytes. Since count is
            // at most 255, the product cannot overflow.
            if (bytes.length < 3 + count * 2) {
                throw new ParseException2("Insufficient bits");
            }
            entries = new int[count];
            int index = 3;
            for (int i = 0; i < count; i++) {
                entries[i] = ByteUtils.int16(bytes[index++], bytes[index++]);
            }
        } else {
            // A count of zero leaves entries null rather than an empty array, so callers must
            // check for null before iterating.
            entries = null;
        }
    }
}
