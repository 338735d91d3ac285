/*
 * Decodes a two-byte flag word into six booleans for bits 0–5 and keeps the full 16-bit value for
 * display.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;

/**
 * Sensor Flags Class
 */
public class SensorFlags {
    public final boolean hasFlag0;
    public final boolean hasFlag1;
    public final boolean hasFlag2;
    public final boolean hasFlag3;
    public final boolean hasFlag4;
    public final boolean hasFlag5;

    public final int bits;

    public SensorFlags(final byte[] args) throws ParseException2 {
        if (args.length < 2) {
            throw new ParseException2("Insufficient bits");
        }
        // Bits 6–15 are available only through this raw value.
        bits = ByteUtils.unsigned16(args[0], args[1]);

        int flags = ByteUtils.unsigned16(args[0], args[1]);
        hasFlag0 = ByteUtils.testBit(flags, 0);
        hasFlag1 = ByteUtils.testBit(flags, 1);
        hasFlag2 = ByteUtils.testBit(flags, 2);
        hasFlag3 = ByteUtils.testBit(flags, 3);
        hasFlag4 = ByteUtils.testBit(flags, 4);
        hasFlag5 = ByteUtils.testBit(flags, 5);
    }

    @Override
    public String toString() {
        // Formats four zero-padded hex digits, so bits = 33 prints "0x0021".
        String result = String.format("0x%04x", bits);
        return result;
    }
}
