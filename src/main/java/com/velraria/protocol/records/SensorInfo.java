/*
 * Reads an info record through a ByteReader: a flag byte, a 16-bit count, then date-time, limit
 * and min/max range, each present only when its flag bit is set. Because every read advances the
 * same reader, the order of these assignments is the wire order.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;

/**
 * Sensor Info Class
 */
public class SensorInfo {
    public final boolean isStable;
    public final boolean hasDateTime;
    public final boolean hasLimit;
    public final boolean hasRange;
    public final int count;
    public final DateTime dateTime;
    public final int limit;
    public final int rangeMin;
    public final int rangeMax;

    public SensorInfo(byte[] args) throws ParseException2 {
        final ByteReader reader = new ByteReader(args);
        int unsigned8 = ByteUtils.unsigned8(reader.readByte());
        isStable = ByteUtils.testBit(unsigned8, 0);
        hasDateTime = ByteUtils.testBit(unsigned8, 1);
        hasLimit = ByteUtils.testBit(unsigned8, 2);
        hasRange = ByteUtils.testBit(unsigned8, 3);
        count = ByteUtils.unsigned16(reader.readByte(), reader.readByte());
        // DateTime consumes its own bytes from the shared reader, so the reads below continue
        // right after it.
        dateTime = hasDateTime ? new DateTime(reader) : null;
        // Absent fields get sentinel values: 255 for limit and 65535 for both ends of the range.
        limit = hasLimit ? ByteUtils.unsigned8(reader.readByte()) : 255;
        rangeMin = hasRange ? ByteUtils.unsigned16(reader.readByte(), reader.readByte()) : 65535;
        rangeMax = hasRange ? ByteUtils.unsigned16(reader.readByte(), reader.readByte()) : 65535;
    }
}
