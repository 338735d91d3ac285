package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;
import com.velraria.ble.util.FloatValue;

public class StatusRecord {
    public final boolean hasFlag0;
    public final boolean hasFlag1;
    public final boolean hasFlag2;
    public final boolean hasFlag3;
    public final boolean hasFlag4;
    public final int code;
    public final DateTime timestamp;
    public final int extra;
    public final FloatValue measure;
    public final int lowCount;
    public final int highCount;
    public final int tail;

    public StatusRecord(byte[] bytes) throws ParseException2 {
        ByteReader reader = new ByteReader(bytes);
        int flags = ByteUtils.unsigned8(reader.readByte());
        this.hasFlag0 = ByteUtils.testBit(flags, 0);
        this.hasFlag1 = ByteUtils.testBit(flags, 1);
        this.hasFlag2 = ByteUtils.testBit(flags, 2);
        this.hasFlag3 = ByteUtils.testBit(flags, 3);
        this.hasFlag4 = ByteUtils.testBit(flags, 4);
        this.code = ByteUtils.unsigned16(reader.readByte(), reader.readByte());
        this.timestamp = new DateTime(reader);
        if(this.hasFlag0) {
            this.extra = ByteUtils.int16(reader.readByte(), reader.readByte());
        } else {
            this.extra = 0;
        }

        if(this.hasFlag1) {
            this.measure = ByteUtils.parseFloat(reader.readByte(), reader.readByte());
            byte nibbles = reader.readByte();
            this.lowCount = ByteUtils.lowNibble(nibbles);
            this.highCount = ByteUtils.highNibble(nibbles);
        } else {
            this.measure = null;
            this.highCount = 0;
            this.lowCount = 0;
        }

        if(this.hasFlag3) {
            this.tail = ByteUtils.unsigned16(reader.readByte(), reader.readByte());
        } else {
            this.tail = 0;
        }

    }
}
