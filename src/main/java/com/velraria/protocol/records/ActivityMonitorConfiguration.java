/*
 * Decodes a variable-length configuration record whose first byte is a presence mask, where each
 * set bit adds a field to the payload and absent fields default to 0. The constructor computes the
 * required length from the mask and throws ParseException2 if the array is shorter. It then walks
 * one index through the present fields in a fixed order after the mask byte.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;

public class ActivityMonitorConfiguration {
    public final boolean hasPrimary;
    public final boolean hasSecondary;
    public final boolean hasTertiary;
    public final boolean hasQuaternary;
    public final boolean hasExtra;

    public final int primary;
    public final int secondary;
    public final int tertiary;
    public final int quaternary;
    public final int scale;
    public final int samplePeriod;

    public ActivityMonitorConfiguration(byte[] args) throws ParseException2 {
        if (args != null && args.length < 2) {
            throw new ParseException2("Insufficient bits in ActivityMonitorConfiguration");
        }
        final int i = ByteUtils.unsigned8(args[0]);
        hasPrimary = (i & 1) == 1;
        hasSecondary = (i & 2) == 2;
        hasTertiary = (i & 4) == 4;
        hasQuaternary = (i & 8) == 8;
        hasExtra = (i & 16) == 16;

        // Worked example: mask 0x1F gives 1 + 2 + 2 + 1 + 1 = 7 base bytes, plus 4 for the extra
        // pair, so 11 bytes are required; mask 0x00 needs only the mask byte itself.
        final int baseLength = 1 + (hasPrimary ? 2 : 0) + (hasSecondary ? 2 : 0) + (hasTertiary ? 1 : 0) + (hasQuaternary ? 1 : 0);
        final int requiredLength = baseLength + (hasExtra ? 4 : 0);
        if (args.length < requiredLength) {
            throw new ParseException2("Insufficient bits in ActivityMonitorConfiguration. Required: " + requiredLength + " has: " + args.length);
        }
        // Field order is fixed: primary, then secondary (two bytes each), then tertiary and
        // quaternary (one byte each), then scale and samplePeriod. The index advances only over
        // fields whose bit is set.
        int index = 1;
        if (hasPrimary) {
            primary = ByteUtils.unsigned16(args[index++], args[index++]);
        } else {
            primary = 0;
        }
        if (hasSecondary) {
            secondary = ByteUtils.unsigned16(args[index++], args[index++]);
        } else {
            secondary = 0;
        }
        if (hasTertiary) {
            tertiary = ByteUtils.unsigned8(args[index++]);
        } else {
            tertiary = 0;
        }
        if (hasQuaternary) {
            quaternary = ByteUtils.unsigned8(args[index++]);
        } else {
            quaternary = 0;
        }
        // A single mask bit (16) controls both scale and samplePeriod, which together occupy the
        // four extra bytes counted in requiredLength.
        if (hasExtra) {
            scale = ByteUtils.unsigned16(args[index++], args[index++]);
        } else {
            scale = 0;
        }
        if (hasExtra) {
            samplePeriod = ByteUtils.unsigned16(args[index++], args[index++]);
        } else {
            samplePeriod = 0;
        }
    }
}
