/*
 * Parses a settings record: two flag bytes, a 16-bit header value at bytes 2–3, then optional
 * fields in a fixed order, each gated by one flag bit. The total length is computed from the flags
 * and checked before any optional field is read. Absent fields default to 0, except valueO, which
 * defaults to 255.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;

/**
 * Sensor Settings Class
 */
public class SensorSettings {
    public final boolean hasBit0;
    public final boolean hasBit1;
    public final boolean hasBit2;
    public final boolean hasBit3;
    public final boolean hasBit4;
    public final boolean hasBit5;
    public final boolean hasBit6;
    public final boolean hasBit7;
    public final boolean hasByte1Bit0;
    public final boolean hasByte1Bit1;
    public final boolean hasByte1Bit2;
    public final boolean hasByte1Bit3;
    public final boolean hasByte1Bit4;
    public final int headerValue;
    public final DateTime dateTime;
    public final int valueO;
    public final int valueP;
    public final int valueQ;
    public final int valueR;
    public final int valueS;
    public final int valueT;
    public final int valueU;
    public final int valueV;
    public final int byte1Bit2Value;
    public final int byte1Bit3Value;

    public SensorSettings(byte[] bytes) throws ParseException2 {
        if (bytes.length < 4)
            throw new ParseException2("Insufficient bytes");
        // The byte is sign-extended into i, but only bits 0–7 are tested.
        int i = bytes[0];
        // Bit 0 of byte 0 and bit 4 of byte 1 are only recorded and add no field to the payload.
        hasBit0 = ByteUtils.testBit(i, 0);
        hasBit1 = ByteUtils.testBit(i, 1);
        hasBit2 = ByteUtils.testBit(i, 2);
        hasBit3 = ByteUtils.testBit(i, 3);
        hasBit4 = ByteUtils.testBit(i, 4);
        hasBit5 = ByteUtils.testBit(i, 5);
        hasBit6 = ByteUtils.testBit(i, 6);
        hasBit7 = ByteUtils.testBit(i, 7);
        i = bytes[1];
        hasByte1Bit0 = ByteUtils.testBit(i, 0);
        hasByte1Bit1 = ByteUtils.testBit(i, 1);
        hasByte1Bit2 = ByteUtils.testBit(i, 2);
        hasByte1Bit3 = ByteUtils.testBit(i, 3);
        hasByte1Bit4 = ByteUtils.testBit(i, 4);
        headerValue = ByteUtils.unsigned16(bytes[2], bytes[3]);
        // Worked example: byte 0 = 0x06 (date-time and valueO) and byte 1 = 0x00 require 4 + 7 + 1
        // = 12 bytes.
        i = 4 + (hasBit1 ? 7 : 0) + (hasBit2 ? 1 : 0) + (hasBit3 ? 2 : 0) + (hasBit4 ? 2 : 0) + (hasBit5 ? 2 : 0) + (hasBit6 ? 2 : 0) + (hasBit7 ? 2 : 0) + (hasByte1Bit0 ? 2 : 0) + (hasByte1Bit1 ? 2 : 0) + (hasByte1Bit2 ? 2 : 0) + (hasByte1Bit3 ? 2 : 0);
        if (bytes.length < i)
            throw new ParseException2("Insufficient bytes");
        i = 4;
        DateTime dt = null;
        if (hasBit1) {
            // The date-time occupies bytes 4–10 and moves the cursor to 11; without it, optional
            // fields start at 4.
            dt = new DateTime(bytes[4], bytes[5], bytes[6], bytes[7], bytes[8], bytes[9], bytes[10]);
            i = 11;
        }
        dateTime = dt;
        // Field sizes match the length sum above, one byte for valueO and two for each later
        // field, so the cursor stays within the checked length.
        valueO = hasBit2 ? ByteUtils.unsigned8(bytes[i++]) : 255;
        valueP = hasBit3 ? ByteUtils.unsigned16(bytes[i++], bytes[i++]) : 0;
        valueQ = hasBit4 ? ByteUtils.unsigned16(bytes[i++], bytes[i++]) : 0;
        valueR = hasBit5 ? ByteUtils.unsigned16(bytes[i++], bytes[i++]) : 0;
        valueS = hasBit6 ? ByteUtils.unsigned16(bytes[i++], bytes[i++]) : 0;
        valueT = hasBit7 ? ByteUtils.unsigned16(bytes[i++], bytes[i++]) : 0;
        valueU = hasByte1Bit0 ? ByteUtils.unsigned16(bytes[i++], bytes[i++]) : 0;
        valueV = hasByte1Bit1 ? ByteUtils.unsigned16(bytes[i++], bytes[i++]) : 0;
        byte1Bit2Value = hasByte1Bit2 ? ByteUtils.unsigned16(bytes[i++], bytes[i++]) : 0;
        byte1Bit3Value = hasByte1Bit3 ? ByteUtils.unsigned16(bytes[i++], bytes[i++]) : 0;
    }
}
