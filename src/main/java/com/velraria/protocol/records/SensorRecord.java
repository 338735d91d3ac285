package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;
import com.velraria.ble.util.FloatValue;

/**
 * Sensor Record Class
 */
public class SensorRecord {
    public final boolean hasBit0;
    public final boolean hasDateTime;
    public final boolean hasOptionalValue;
    public final boolean hasByteValue;
    public final boolean hasWordValue;
    public final FloatValue firstValue;
    public final FloatValue secondValue;
    public final FloatValue thirdValue;
    public final DateTime dateTime;
    public final FloatValue optionalValue;
    public final int byteValue;
    public final int wordValue;

    public SensorRecord(final byte[] args) throws ParseException2 {
        final ByteReader reader = new ByteReader(args);
        int flags = ByteUtils.unsigned8(reader.readByte());
        hasBit0 = ByteUtils.testBit(flags, 0);
        hasDateTime = ByteUtils.testBit(flags, 1);
        hasOptionalValue = ByteUtils.testBit(flags, 2);
        hasByteValue = ByteUtils.testBit(flags, 3);
        hasWordValue = ByteUtils.testBit(flags, 4);
        firstValue = ByteUtils.parseFloat(reader.readByte(), reader.readByte());
        secondValue = ByteUtils.parseFloat(reader.readByte(), reader.readByte());
        thirdValue = ByteUtils.parseFloat(reader.readByte(), reader.readByte());
        dateTime = hasDateTime ? new DateTime(reader) : null;
        optionalValue = hasOptionalValue ? ByteUtils.parseFloat(reader.readByte(), reader.readByte()) : null;
        byteValue = hasByteValue ? ByteUtils.unsigned8(reader.readByte()) : 0;
        wordValue = hasWordValue ? ByteUtils.unsigned16(reader.readByte(), reader.readByte()) : 0;
    }
}
