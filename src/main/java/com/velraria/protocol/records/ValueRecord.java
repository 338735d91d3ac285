package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;

public class ValueRecord {
    public final boolean wide;
    public final boolean flagE;
    public final boolean flagD;
    public final boolean hasSecond;
    public final boolean hasArray;
    public final int first;
    public final int second;
    public final int[] values;

    public ValueRecord(byte[] bytes) throws ParseException2 {
        int position = 2;
        if(bytes.length < 1) {
            throw new ParseException2("Insufficient bytes");
        } else {
            int flags = ByteUtils.unsigned8(bytes[0]);
            this.wide = ByteUtils.testBit(flags, 0);
            this.flagE = ByteUtils.testBit(flags, 1);
            this.flagD = ByteUtils.testBit(flags, 2);
            this.hasSecond = ByteUtils.testBit(flags, 3);
            this.hasArray = ByteUtils.testBit(flags, 4);
            int requiredLength = 1 + (this.wide ? 2 : 1);

            if(this.hasSecond) {
                requiredLength += 2;
            }

            if(this.hasArray) {
                requiredLength += 2;
            }

            if(bytes.length < requiredLength) {
                throw new ParseException2("Insufficient bytes");
            } else {
                if(this.wide) {
                    this.first = ByteUtils.unsigned16(bytes[1], bytes[2]);
                    position = 3;
                } else {
                    this.first = ByteUtils.unsigned8(bytes[1]);
                }

                if(this.hasSecond) {
                    this.second = ByteUtils.unsigned16(bytes[position], bytes[position + 1]);
                    position += 2;
                } else {
                    this.second = 0;
                }

                if(!this.hasArray) {
                    this.values = null;
                } else {
                    this.values = new int[(bytes.length - requiredLength + 2) / 2];

                    for(int index = 0; index < this.values.length; position += 2) {
                        this.values[index] = ByteUtils.unsigned16(bytes[position], bytes[position + 1]);
                        ++index;
                    }

                }
            }
        }
    }

    @Override
    public String toString() {
        return String.valueOf(this.first);
    }
}
