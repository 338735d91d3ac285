package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;
import com.velraria.ble.util.FloatValue;

public class ConfigRecord {
    public final boolean hasBit0;
    public final boolean hasBit1;
    public final boolean hasBit2;
    public final boolean hasBit3;
    public final boolean hasBit4;
    public final boolean hasBit5;
    public final boolean hasBit6;
    public final boolean hasBit7;
    public final int headerWord;
    public final int extraByte;
    public final int countK;
    public final FloatValue pairR;
    public final int levelL;
    public final int nibbleLow;
    public final int nibbleHigh;
    public final int wordO;
    public final int byteP;
    public final int byteQ;
    public final FloatValue pairS;
    public final FloatValue pairT;

    public ConfigRecord(byte[] bytes) throws ParseException2 {
        int position = 3;
        if(bytes.length < 3) {
            throw new ParseException2("Insufficient bytes");
        } else {
            int flags = ByteUtils.unsigned8(bytes[0]);
            this.hasBit0 = ByteUtils.testBit(flags, 0);
            this.hasBit1 = ByteUtils.testBit(flags, 1);
            this.hasBit2 = ByteUtils.testBit(flags, 2);
            this.hasBit3 = ByteUtils.testBit(flags, 3);
            this.hasBit4 = ByteUtils.testBit(flags, 4);
            this.hasBit5 = ByteUtils.testBit(flags, 5);
            this.hasBit6 = ByteUtils.testBit(flags, 6);
            this.hasBit7 = ByteUtils.testBit(flags, 7);
            this.headerWord = ByteUtils.unsigned16(bytes[1], bytes[2]);
            // length needed for all optional parts announced in the flags
            int requiredLength = 3 + (this.hasBit7 ? 1 : 0) + (this.hasBit0 ? 3 : 0) + (this.hasBit1 ? 1 : 0)
                    + (this.hasBit2 ? 1 : 0) + (this.hasBit3 ? 3 : 0) + (this.hasBit4 ? 3 : 0)
                    + (this.hasBit6 ? 2 : 0);

            if(bytes.length < requiredLength) {
                throw new ParseException2("Insufficient bytes");
            } else {
                if(this.hasBit7) {
                    this.extraByte = ByteUtils.unsigned8(bytes[3]);
                    position = 4;
                } else {
                    this.extraByte = 0;
                }

                if(this.hasBit0) {
                    this.countK = ByteUtils.unsigned8(bytes[position]);
                    this.pairR = ByteUtils.parseFloat(bytes[position + 1], bytes[position + 2]);
                    position += 3;
                } else {
                    this.countK = 0;
                    this.pairR = null;
                }

                if(this.hasBit1) {
                    this.levelL = ByteUtils.unsigned8(bytes[position]);
                    ++position;
                } else {
                    this.levelL = 0;
                }

                if(this.hasBit2) {
                    this.nibbleLow = ByteUtils.lowNibble(bytes[position]);
                    this.nibbleHigh = ByteUtils.highNibble(bytes[position]);
                    ++position;
                } else {
                    this.nibbleHigh = 0;
                    this.nibbleLow = 0;
                }

                if(this.hasBit3) {
                    this.wordO = ByteUtils.unsigned16(bytes[position], bytes[position + 1]);
                    this.byteP = ByteUtils.unsigned8(bytes[position + 2]);
                    position += 3;
                } else {
                    this.byteP = 0;
                    this.wordO = 0;
                }

                if(this.hasBit4) {
                    this.byteQ = ByteUtils.unsigned8(bytes[position]);
                    this.pairS = ByteUtils.parseFloat(bytes[position + 1], bytes[position + 2]);
                    position += 3;
                } else {
                    this.byteQ = 0;
                    this.pairS = null;
                }

                if(this.hasBit6) {
                    this.pairT = ByteUtils.parseFloat(bytes[position], bytes[position + 1]);
                } else {
                    this.pairT = null;
                }
            }
        }
    }
}
