/*
 * Holds a date and time as six integers and builds it from raw bytes, from plain ints or from a
 * ByteReader. The wire form is seven bytes: a two-byte year followed by one byte each for month,
 * day, hour, minute and second. Values are stored as decoded, without range checks, and toCalendar
 * and toString turn them into a Calendar or text.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;

import java.util.Calendar;

public class DateTime {
    public final int year;
    public final int month;
    public final int day;
    public final int hour;
    public final int minute;
    public final int second;

    public DateTime(byte yearByte1, byte yearByte2, byte monthByte, byte dayByte, byte hourByte, byte minuteByte, byte secondByte) {
        this.year = ByteUtils.unsigned16(yearByte1, yearByte2);
        this.month = ByteUtils.unsigned8(monthByte);
        this.day = ByteUtils.unsigned8(dayByte);
        this.hour = ByteUtils.unsigned8(hourByte);
        this.minute = ByteUtils.unsigned8(minuteByte);
        this.second = ByteUtils.unsigned8(secondByte);
    }

    public DateTime(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    /**
     * Advances the shared reader by exactly seven bytes, throwing ParseException2 if fewer remain.
     */
    public DateTime(ByteReader reader) throws ParseException2 {
        this.year = ByteUtils.unsigned16(reader.readByte(), reader.readByte());
        this.month = ByteUtils.unsigned8(reader.readByte());
        this.day = ByteUtils.unsigned8(reader.readByte());
        this.hour = ByteUtils.unsigned8(reader.readByte());
        this.minute = ByteUtils.unsigned8(reader.readByte());
        this.second = ByteUtils.unsigned8(reader.readByte());
    }

    /**
     * Reads from index 0 of the array; bytes after the seventh are ignored.
     */
    public DateTime(byte[] bytes) throws ParseException2 {
        this(new ByteReader(bytes));
    }

    public Calendar toCalendar() {
        Calendar calendar = Calendar.getInstance();
        // Clearing first zeroes the milliseconds and the other fields that set() does not
        // overwrite; otherwise getInstance would leave the current time in them.
        calendar.clear();
        // Calendar months are zero-based, so a stored month of 1 becomes 0.
        calendar.set(this.year, this.month - 1, this.day, this.hour, this.minute, this.second);
        return calendar;
    }

    @Override
    public String toString() {
        Object[] args = new Object[6];
        Integer value = Integer.valueOf(this.year);
        args[0] = value;
        value = Integer.valueOf(this.month);
        args[1] = value;
        value = Integer.valueOf(this.day);
        args[2] = value;
        value = Integer.valueOf(this.hour);
        args[3] = value;
        value = Integer.valueOf(this.minute);
        args[4] = value;
        value = Integer.valueOf(this.second);
        args[5] = value;
        // Date fields are unpadded and time fields are padded to two digits: hour 9, minute 5 and
        // second 0 print as 09:05:00.
        return String.format("%d/%d/%d %02d:%02d:%02d", args);
    }
}
