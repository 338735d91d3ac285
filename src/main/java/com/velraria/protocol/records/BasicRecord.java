/*
 * Decodes one variable-length measurement record: a flag byte, two mandatory two-byte values, then
 * optional parts whose presence is set by flag bits 0 to 3. Every step reads from one ByteReader,
 * so the optional blocks must be read in the order the if statements appear. A missing byte
 * anywhere raises ParseException2 from the reader. A record without optional parts is 5 bytes;
 * with all four it is 19 (5 + 7 + 2 + 3 + 2), and bytes past the last announced part are ignored.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.BitField;
import com.velraria.ble.util.FloatValue;

public class BasicRecord {
    public final boolean hasDateTime;
    public final boolean hasBit1;
    public final boolean hasDeviceStatus;
    public final boolean hasPleth;
    public final boolean hasBit4;
    public final FloatValue spo2;
    public final FloatValue pulseRate;
    public final DateTime dateTime;
    public final FlagBits features;
    public final BitField deviceStatus;
    public final FloatValue pleth;

    public BasicRecord(byte[] bytes) throws ParseException2 {
        ByteReader reader = new ByteReader(bytes);
        BitField flags = reader.readFlags8();
        this.hasDateTime = flags.isBitSet(0);
        this.hasBit1 = flags.isBitSet(1);
        this.hasDeviceStatus = flags.isBitSet(2);
        this.hasPleth = flags.isBitSet(3);
        // Bit 4 is stored as a flag only; no bytes are read for it.
        this.hasBit4 = flags.isBitSet(4);
        this.spo2 = reader.readValue();
        this.pulseRate = reader.readValue();
        DateTime dateTime;
        if(this.hasDateTime) {
            // Consumes seven bytes: two for the year, then one each for month, day, hour, minute
            // and second.
            dateTime = new DateTime(reader);
        } else {
            dateTime = null;
        }

        this.dateTime = dateTime;
        FlagBits bits;
        if(this.hasBit1) {
            // The 16-bit word is wrapped so that its bits 5 to 15 can be read as booleans.
            bits = new FlagBits(reader.readUnsigned16());
        } else {
            bits = null;
        }

        this.features = bits;
        BitField wideFlags;
        if(this.hasDeviceStatus) {
            wideFlags = reader.readFlags24();
        } else {
            wideFlags = null;
        }

        this.deviceStatus = wideFlags;
        FloatValue value;
        if(this.hasPleth) {
            value = reader.readValue();
        } else {
            value = null;
        }

        this.pleth = value;
    }

    /**
     * A 16-bit BitField that also copies bits 5 to 15 into final booleans; bits 0 to 4 get no
     * field of their own here.
     */
    public static class FlagBits extends BitField {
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

        public FlagBits(int bits) {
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
