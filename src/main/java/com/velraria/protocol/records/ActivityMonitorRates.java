package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;

public class ActivityMonitorRates {
    public final boolean hasFirstRate;
    public final boolean hasSecondRate;
    public final boolean hasThirdRate;
    public final boolean hasFourthRate;
    public final boolean hasFifthRate;
    public final boolean hasLevel;
    public final boolean hasTimeStamp;
    public final boolean hasRelative;
    public final boolean hasAbsolute;
    public final boolean hasBaseOffset;
    public final boolean isEnabled;

    public final int version;
    public final int firstRate;
    public final int firstRateExtra;
    public final int secondRate;
    public final int secondRateExtra;
    public final int thirdRate;
    public final int fourthRate;
    public final int fifthRate;
    public final int level;
    public SensorTime timeStamp;

    public ActivityMonitorRates(byte[] args) throws ParseException2 {
        if (args.length < 4) {
            throw new ParseException2("Insufficient bits in ActivityMonitorRates");
        }
        int flags = ByteUtils.unsigned16(args[0], args[1]);
        hasFirstRate = (flags & 1) == 1;
        hasSecondRate = (flags & 2) == 2;
        hasThirdRate = (flags & 4) == 4;
        hasFourthRate = (flags & 8) == 8;
        hasFifthRate = (flags & 16) == 16;
        hasLevel = (flags & 32) == 32;
        hasTimeStamp = (flags & 64) == 64;
        hasRelative = (flags & 128) == 128;
        hasAbsolute = (flags & 256) == 256;
        hasBaseOffset = (flags & 512) == 512;
        // exactly one time stamp mode must be set
        if (hasTimeStamp) {
            if (hasRelative && (hasAbsolute || hasBaseOffset) ||
                    hasAbsolute && (hasRelative || hasBaseOffset) ||
                    hasBaseOffset && (hasAbsolute || hasRelative)) {
                throw new ParseException2("Time stamp can be only one of Relative, BaseOffset, or Absolute");
            }
            if (!hasRelative && !hasAbsolute && !hasBaseOffset) {
                throw new ParseException2("Time stamp mode has not been set");
            }
        }
        isEnabled = (flags & 1024) == 1024;

        version = ByteUtils.unsigned8(args[2]);
        int index;
        if (hasLevel) {
            level = ByteUtils.unsigned8(args[3]);
            index = 4;
        } else {
            level = 0;
            index = 3;
        }

        int temp;
        if (hasFirstRate) {
            temp = ByteUtils.unsigned16(args[index++], args[index++]);
        } else {
            temp = 0;
        }
        firstRate = temp;

        if (hasFirstRate) {
            temp = ByteUtils.unsigned8(args[index++]);
        } else {
            temp = 0;
        }
        firstRateExtra = temp;

        if (hasSecondRate) {
            temp = ByteUtils.unsigned16(args[index++], args[index++]);
        } else {
            temp = 0;
        }
        secondRate = temp;

        if (hasSecondRate) {
            temp = ByteUtils.unsigned8(args[index++]);
        } else {
            temp = 0;
        }
        secondRateExtra = temp;

        if (hasThirdRate) {
            temp = ByteUtils.unsigned16(args[index++], args[index++]);
        } else {
            temp = 0;
        }
        thirdRate = temp;

        if (hasFourthRate) {
            temp = ByteUtils.unsigned16(args[index++], args[index++]);
        } else {
            temp = 0;
        }
        fourthRate = temp;

        if (hasFifthRate) {
            temp = ByteUtils.unsigned8(args[index++]);
        } else {
            temp = 0;
        }
        fifthRate = temp;

        if (hasTimeStamp) {
            byte[] timeStampBuf = new byte[args.length - index];
            System.arraycopy(args, index, timeStampBuf, 0, args.length - index);
            timeStamp = new SensorTime(timeStampBuf, hasRelative, hasAbsolute, hasBaseOffset);
        } else {
            timeStamp = null;
        }
    }
}
