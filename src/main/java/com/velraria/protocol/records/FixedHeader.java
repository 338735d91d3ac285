/*
 * Decodes a fixed ten-byte header into six unsigned integers read at fixed indexes, with no
 * optional parts.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;

public class FixedHeader {
    public final int kind;
    public final int variant;
    public final int plethValue;
    public final int offset;
    public final int spo2Value;
    public final int pulseRateValue;

    public FixedHeader(byte[] bytes) throws ParseException2 {
        if(bytes == null) {
            throw new ParseException2("Input is null");
        } else if(bytes.length < 10 || bytes[0] < 10) {
            throw new ParseException2("Insufficient bytes");
        } else {
            this.kind = ByteUtils.unsigned8(bytes[1]);
            this.variant = ByteUtils.unsigned8(bytes[2]);
            // The two-byte fields pass the higher index as the first argument, the reverse of the
            // order the other parsers use.
            this.plethValue = ByteUtils.unsigned16(bytes[4], bytes[3]);
            this.offset = ByteUtils.unsigned16(bytes[6], bytes[5]);
            this.spo2Value = ByteUtils.unsigned8(bytes[7]);
            this.pulseRateValue = ByteUtils.unsigned16(bytes[9], bytes[8]);
        }
    }
}
