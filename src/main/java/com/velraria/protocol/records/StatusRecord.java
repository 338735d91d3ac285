/*
 * Decodes a record made of a flag byte, a 16-bit sequence number and a mandatory seven-byte
 * DateTime, followed by optional parts selected by flag bits 0, 1 and 3. Everything is read
 * through one ByteReader in that fixed order. The shortest record is 10 bytes and the longest is
 * 17 (10 + 2 + 3 + 2). Absent integers are 0 and an absent concentration is null.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;
import com.velraria.ble.util.FloatValue;

public class StatusRecord {
    public final boolean hasFlag0;
    public final boolean hasConcentration;
    public final boolean isMmolUnit;
    public final boolean hasFlag3;
    public final boolean isContinued;
    public final int sequenceNumber;
    public final DateTime timestamp;
    public final int timeOffset;
    public final FloatValue concentration;
    public final int typeCode;
    public final int unitCode;
    public final int flagsMask;

    public StatusRecord(byte[] bytes) throws ParseException2 {
        ByteReader reader = new ByteReader(bytes);
        int flags = ByteUtils.unsigned8(reader.readByte());
        this.hasFlag0 = ByteUtils.testBit(flags, 0);
        this.hasConcentration = ByteUtils.testBit(flags, 1);
        // Bits 2 and 4 only set flags; they add no bytes.
        this.isMmolUnit = ByteUtils.testBit(flags, 2);
        this.hasFlag3 = ByteUtils.testBit(flags, 3);
        this.isContinued = ByteUtils.testBit(flags, 4);
        this.sequenceNumber = ByteUtils.unsigned16(reader.readByte(), reader.readByte());
        this.timestamp = new DateTime(reader);
        if(this.hasFlag0) {
            // Unlike the other fields, this one is decoded as signed, so it can be negative.
            this.timeOffset = ByteUtils.int16(reader.readByte(), reader.readByte());
        } else {
            this.timeOffset = 0;
        }

        if(this.hasConcentration) {
            this.concentration = ByteUtils.parseFloat(reader.readByte(), reader.readByte());
            // The byte after the concentration holds two codes, split into its low and high
            // nibble.
            byte nibbles = reader.readByte();
            this.typeCode = ByteUtils.lowNibble(nibbles);
            this.unitCode = ByteUtils.highNibble(nibbles);
        } else {
            this.concentration = null;
            this.unitCode = 0;
            this.typeCode = 0;
        }

        if(this.hasFlag3) {
            this.flagsMask = ByteUtils.unsigned16(reader.readByte(), reader.readByte());
        } else {
            this.flagsMask = 0;
        }

    }
}
