/*
 * Decodes a 16-bit status word and, depending on its bits 0 and 1, a 16-bit feature word and a
 * 24-bit status mask, taking the bit numbers from the StatusField enum. Absent parts are stored as
 * 0.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;

public class SpotRecord {
    public final int statusWord;
    public final int features;
    public final int statusMask;

    public SpotRecord(byte[] bytes) throws ParseException2 {
        int position = 3;
        if(bytes == null) {
            throw new ParseException2("Value is null");
        } else if(bytes.length < 2) {
            throw new ParseException2("Not enough bytes");
        } else {
            this.statusWord = ByteUtils.unsigned16(bytes[0], bytes[1]);
            if(ByteUtils.testBit(this.statusWord, SpotRecord.StatusField.MEASUREMENT_STATUS.code)) {
                if(bytes.length < 4) {
                    throw new ParseException2("Not enough bytes");
                }

                this.features = ByteUtils.unsigned16(bytes[2], bytes[3]);
            } else {
                this.features = 0;
                // Without a feature word the mask starts at index 2, so position drops to 1 before
                // the increment below.
                position = 1;
            }

            if(ByteUtils.testBit(this.statusWord, SpotRecord.StatusField.DEVICE_STATUS.code)) {
                // Example: with the feature word, position 3 becomes 4 and the mask reads bytes 4
                // to 6, which needs 7 bytes; without it, the mask reads bytes 2 to 4, which needs
                // 5.
                if(bytes.length < position + 4) {
                    throw new ParseException2("Not enough bytes");
                }

                ++position;
                this.statusMask = ByteUtils.unsigned24(bytes[position], bytes[position + 1], bytes[position + 2]);
            } else {
                this.statusMask = 0;
            }
        }
    }

    /**
     * Bit numbers in the status word. The constructor consults only the first two, and it can read
     * the private code field because the enum is nested.
     */
    public enum StatusField {
        MEASUREMENT_STATUS(0),
        DEVICE_STATUS(1),
        STORE_SPOT(2),
        TIME_STAMP(3),
        FAST_SPOT(4),
        SLOW_SPOT(5),
        PULSE_AMPLITUDE(6),
        MULTIPLE_BONDS(7);

        private int code;

        StatusField(int code) {
            this.code = code;
        }
    }
}
