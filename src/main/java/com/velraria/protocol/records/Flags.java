/*
 * Decodes a two-byte flag word and exposes bits 0 to 10 as booleans. The whole word is kept in
 * bits, so bits 11 to 15 stay readable. Only the first two bytes are used: shorter input raises
 * ParseException2 and longer input is ignored.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;

public class Flags {
    /**
     * The 16-bit word that ByteUtils.unsigned16 builds from bytes 0 and 1; every boolean below is
     * derived from it.
     */
    public final int bits;
    public final boolean hasBit0;
    public final boolean hasBit1;
    public final boolean hasBit2;
    public final boolean hasBit3;
    public final boolean hasBit4;
    public final boolean hasBit5;
    public final boolean hasBit6;
    public final boolean hasBit7;
    public final boolean hasBit8;
    public final boolean hasBit9;
    public final boolean hasBit10;

    public Flags(byte[] bytes) throws ParseException2 {
        // A null array fails at this length check with a NullPointerException, not
        // ParseException2.
        if(bytes.length < 2) {
            throw new ParseException2("Insufficient bytes");
        } else {
            this.bits = ByteUtils.unsigned16(bytes[0], bytes[1]);
            this.hasBit0 = ByteUtils.testBit(this.bits, 0);
            this.hasBit1 = ByteUtils.testBit(this.bits, 1);
            this.hasBit2 = ByteUtils.testBit(this.bits, 2);
            this.hasBit3 = ByteUtils.testBit(this.bits, 3);
            this.hasBit4 = ByteUtils.testBit(this.bits, 4);
            this.hasBit5 = ByteUtils.testBit(this.bits, 5);
            this.hasBit6 = ByteUtils.testBit(this.bits, 6);
            this.hasBit7 = ByteUtils.testBit(this.bits, 7);
            this.hasBit8 = ByteUtils.testBit(this.bits, 8);
            this.hasBit9 = ByteUtils.testBit(this.bits, 9);
            this.hasBit10 = ByteUtils.testBit(this.bits, 10);
        }
    }
}
