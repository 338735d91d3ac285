package com.velraria.protocol.records;

import com.velraria.ble.util.BitField;
import com.velraria.ble.util.FloatValue;

public class ExtendedRecord {
    public final boolean hasBit0;
    public final boolean hasBit1;
    public final boolean hasBit2;
    public final boolean hasBit3;
    public final boolean hasBit4;
    public final FloatValue first;
    public final FloatValue second;
    public final FloatValue third;
    public final FloatValue fourth;
    public final FloatValue fifth;
    public final FloatValue sixth;
    public final ExtendedFlags extendedFlags;
    public final BitField wideFlags;
    public final FloatValue last;

    public ExtendedRecord(byte[] bytes) throws ParseException2 {
        ByteReader reader = new ByteReader(bytes);
        BitField flags = reader.readFlags8();
        this.hasBit0 = flags.isBitSet(0);
        this.hasBit1 = flags.isBitSet(1);
        this.hasBit2 = flags.isBitSet(2);
        this.hasBit3 = flags.isBitSet(3);
        this.hasBit4 = flags.isBitSet(4);
        this.first = reader.readValue();
        this.second = reader.readValue();
        FloatValue value;
        if(this.hasBit0) {
            value = reader.readValue();
        } else {
            value = null;
        }

        this.third = value;
        if(this.hasBit0) {
            value = reader.readValue();
        } else {
            value = null;
        }

        this.fourth = value;
        if(this.hasBit1) {
            value = reader.readValue();
        } else {
            value = null;
        }

        this.fifth = value;
        if(this.hasBit1) {
            value = reader.readValue();
        } else {
            value = null;
        }

        this.sixth = value;
        ExtendedFlags extended;
        if(this.hasBit2) {
            extended = new ExtendedFlags(reader.readUnsigned16());
        } else {
            extended = null;
        }

        this.extendedFlags = extended;
        BitField wide;
        if(this.hasBit3) {
            wide = reader.readFlags24();
        } else {
            wide = null;
        }

        this.wideFlags = wide;
        if(this.hasBit4) {
            value = reader.readValue();
        } else {
            value = null;
        }

        this.last = value;
    }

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
