package com.velraria.protocol.records;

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
            this.kind = bytes[1];
            this.variant = bytes[2];
            this.plethValue = (bytes[3] << 8) + bytes[4];
            this.offset = (bytes[5] << 8) + bytes[6];
            this.spo2Value = bytes[7];
            this.pulseRateValue = (bytes[8] << 8) + bytes[9];
        }
    }
}
