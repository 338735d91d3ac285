/*
 * Decodes a flag byte followed by a one- or two-byte value, an optional 16-bit second value and,
 * when bit 4 is set, a run of 16-bit samples that fills the rest of the array. Bits 1 and 2 only
 * set booleans. The array is indexed directly with a running position.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;

public class ValueRecord {
    public final boolean wide;
    public final boolean isFinal;
    public final boolean hasFlag;
    public final boolean hasSecondValue;
    public final boolean hasSamples;
    public final int value;
    public final int secondValue;
    public final int[] samples;

    public ValueRecord(byte[] bytes) throws ParseException2 {
        // Index just after a one-byte value; it becomes 3 for the two-byte form.
        int position = 2;
        if(bytes.length < 1) {
            throw new ParseException2("Insufficient bytes");
        } else {
            int flags = ByteUtils.unsigned8(bytes[0]);
            this.wide = ByteUtils.testBit(flags, 0);
            this.isFinal = ByteUtils.testBit(flags, 1);
            this.hasFlag = ByteUtils.testBit(flags, 2);
            this.hasSecondValue = ByteUtils.testBit(flags, 3);
            this.hasSamples = ByteUtils.testBit(flags, 4);
            // One flag byte plus the main value, which takes one or two bytes depending on bit 0.
            int requiredLength = 1 + (this.wide ? 2 : 1);

            if(this.hasSecondValue) {
                requiredLength += 2;
            }

            // These two bytes count one sample, so at least one sample is required when bit 4 is
            // set.
            if(this.hasSamples) {
                requiredLength += 2;
            }

            if(bytes.length < requiredLength) {
                throw new ParseException2("Insufficient bytes");
            } else {
                if(this.wide) {
                    this.value = ByteUtils.unsigned16(bytes[1], bytes[2]);
                    position = 3;
                } else {
                    this.value = ByteUtils.unsigned8(bytes[1]);
                }

                if(this.hasSecondValue) {
                    this.secondValue = ByteUtils.unsigned16(bytes[position], bytes[position + 1]);
                    position += 2;
                } else {
                    this.secondValue = 0;
                }

                if(!this.hasSamples) {
                    this.samples = null;
                } else {
                    // Example: flags 0x10 with 8 bytes give requiredLength 4 and (8 - 4 + 2) / 2 =
                    // 3 samples, read from indexes 2 to 7; an odd trailing byte is dropped by the
                    // integer division.
                    this.samples = new int[(bytes.length - requiredLength + 2) / 2];

                    // index grows inside the loop body, while position steps by two in the update
                    // clause.
                    for(int index = 0; index < this.samples.length; position += 2) {
                        this.samples[index] = ByteUtils.unsigned16(bytes[position], bytes[position + 1]);
                        ++index;
                    }

                }
            }
        }
    }

    @Override
    public String toString() {
        // Only the main value is printed.
        return String.valueOf(this.value);
    }
}
