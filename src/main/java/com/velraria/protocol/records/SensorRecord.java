/*
 * Reads a measurement record through a ByteReader: a flag byte, three mandatory two-byte float
 * values, then optional date-time, pulse rate, byte value and word value in that order, each gated
 * by a flag bit. Every read advances the shared reader, so reordering these assignments would
 * shift every later field.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;
import com.velraria.ble.util.FloatValue;

/**
 * Sensor Record Class
 */
public class SensorRecord {
    public final boolean isKpa;
    public final boolean hasDateTime;
    public final boolean hasPulseRate;
    public final boolean hasByteValue;
    public final boolean hasWordValue;
    public final FloatValue systolic;
    public final FloatValue diastolic;
    public final FloatValue meanPressure;
    public final DateTime dateTime;
    public final FloatValue pulseRate;
    public final int byteValue;
    public final int wordValue;

    public SensorRecord(final byte[] args) throws ParseException2 {
        final ByteReader reader = new ByteReader(args);
        int flags = ByteUtils.unsigned8(reader.readByte());
        // Bit 0 only sets isKpa and does not change how the pressure bytes are parsed.
        isKpa = ByteUtils.testBit(flags, 0);
        hasDateTime = ByteUtils.testBit(flags, 1);
        hasPulseRate = ByteUtils.testBit(flags, 2);
        hasByteValue = ByteUtils.testBit(flags, 3);
        hasWordValue = ByteUtils.testBit(flags, 4);
        systolic = ByteUtils.parseFloat(reader.readByte(), reader.readByte());
        diastolic = ByteUtils.parseFloat(reader.readByte(), reader.readByte());
        meanPressure = ByteUtils.parseFloat(reader.readByte(), reader.readByte());
        dateTime = hasDateTime ? new DateTime(reader) : null;
        // An absent pulse rate is null, whereas absent byteValue and wordValue become 0.
        pulseRate = hasPulseRate ? ByteUtils.parseFloat(reader.readByte(), reader.readByte()) : null;
        byteValue = hasByteValue ? ByteUtils.unsigned8(reader.readByte()) : 0;
        wordValue = hasWordValue ? ByteUtils.unsigned16(reader.readByte(), reader.readByte()) : 0;
    }
}
