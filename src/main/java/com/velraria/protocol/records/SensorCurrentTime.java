/*
 * Reads flag byte 0 and passes every following byte to SensorTime, using the epoch, relative and
 * date-time bits as its three mode flags.
 */
package com.velraria.protocol.records;

/**
 * Sensor Current Time Class
 */
public class SensorCurrentTime {
    public final boolean hasEpochTime;
    public final boolean hasRelativeTime;
    public final boolean hasDateTime;
    public final boolean hasSecond;
    public final boolean hasMillis;
    public final boolean hasYear;

    public final SensorTime time;

    public SensorCurrentTime(byte[] args) throws ParseException2 {
        if (args.length < 5) {
            throw new ParseException2("Insufficient bits in SensorCurrentTime");
        }
        byte b = args[0];
        hasEpochTime = (b & 1) == 1;
        hasRelativeTime = (b & 2) == 2;
        hasDateTime = (b & 4) == 4;
        hasSecond = (b & 8) == 8;
        // hasSecond, hasMillis and hasYear are only recorded and do not change how the time bytes
        // are read.
        hasMillis = (b & 16) == 16;
        hasYear = (b & 32) == 32;

        // The five-byte minimum leaves at least four bytes for SensorTime, enough for its shortest
        // form.
        byte[] timeBuf = new byte[args.length - 1];
        System.arraycopy(args, 1, timeBuf, 0, args.length - 1);
        time = new SensorTime(timeBuf, hasEpochTime, hasRelativeTime, hasDateTime);
    }
}
