/*
 * Decodes a measurement record laid out like BasicRecord but with room for two extra pairs of
 * values. After a flag byte and two mandatory two-byte values, flag bits 0 to 4 announce, in this
 * order, a first pair, a second pair, a 16-bit feature word, a 24-bit device status and a pleth
 * value. One ByteReader carries the position through every step, so the blocks must be read in
 * exactly this sequence. The shortest valid record is 5 bytes and the longest is 20 (5 + 4 + 4 + 2
 * + 3 + 2); absent parts are null.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.BitField;
import com.velraria.ble.util.FloatValue;

public class ExtendedRecord {
    public final boolean hasFirstPair;
    public final boolean hasSecondPair;
    public final boolean hasBit2;
    public final boolean hasDeviceStatus;
    public final boolean hasPleth;
    public final FloatValue spo2;
    public final FloatValue pulseRate;
    public final FloatValue spo2First;
    public final FloatValue pulseFirst;
    public final FloatValue spo2Second;
    public final FloatValue pulseSecond;
    public final ExtendedFlags features;
    public final BitField deviceStatus;
    public final FloatValue pleth;

    public ExtendedRecord(byte[] bytes) throws ParseException2 {
        ByteReader reader = new ByteReader(bytes);
        BitField flags = reader.readFlags8();
        this.hasFirstPair = flags.isBitSet(0);
        this.hasSecondPair = flags.isBitSet(1);
        this.hasBit2 = flags.isBitSet(2);
        this.hasDeviceStatus = flags.isBitSet(3);
        this.hasPleth = flags.isBitSet(4);
        this.spo2 = reader.readValue();
        this.pulseRate = reader.readValue();
        // One local is reused for every optional FloatValue, and each branch assigns it before the
        // matching field is set, so no earlier value carries over.
        FloatValue value;
        if(this.hasFirstPair) {
            value = reader.readValue();
        } else {
            value = null;
        }

        this.spo2First = value;
        // Bit 0 guards both values of the first pair, four bytes in all.
        if(this.hasFirstPair) {
            value = reader.readValue();
        } else {
            value = null;
        }

        this.pulseFirst = value;
        if(this.hasSecondPair) {
            value = reader.readValue();
        } else {
            value = null;
        }

        this.spo2Second = value;
        // Bit 1 likewise guards both values of the second pair.
        if(this.hasSecondPair) {
            value = reader.readValue();
        } else {
            value = null;
        }

        this.pulseSecond = value;
        ExtendedFlags extended;
        if(this.hasBit2) {
            extended = new ExtendedFlags(reader.readUnsigned16());
        } else {
            extended = null;
        }

        this.features = extended;
        BitField wide;
        if(this.hasDeviceStatus) {
            wide = reader.readFlags24();
        } else {
            wide = null;
        }

        this.deviceStatus = wide;
        if(this.hasPleth) {
            value = reader.readValue();
        } else {
            value = null;
        }

        this.pleth = value;
    }

    /**
     * A 16-bit BitField with bits 5 to 15 copied into final booleans; bits 0 to 4 get no field of
     * their own.
     */
    public static class ExtendedFlags extends BitField {
        public final boolean hasBit5;
        public final boolean hasBit6;
        public final boolean hasBit7;
        public final boolean hasBit8;
        public final boolean hasBit9;
        public final boolean hasBit10;
        public final boolean hasBit11;
        public final boolean hasBit12;
        public final boolean hasBit13;
        public final boolean hasBit14;
        public final boolean hasBit15;

        public ExtendedFlags(int bits) {
            super(bits, 16);
            this.hasBit5 = this.isBitSet(5);
            this.hasBit6 = this.isBitSet(6);
            this.hasBit7 = this.isBitSet(7);
            this.hasBit8 = this.isBitSet(8);
            this.hasBit9 = this.isBitSet(9);
            this.hasBit10 = this.isBitSet(10);
            this.hasBit11 = this.isBitSet(11);
            this.hasBit12 = this.isBitSet(12);
            this.hasBit13 = this.isBitSet(13);
            this.hasBit14 = this.isBitSet(14);
            this.hasBit15 = this.isBitSet(15);
        }
    }
}
