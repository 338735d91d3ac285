/*
 * Parses a session record with a flag byte, then sessionId and duration bytes, an optional 24-bit
 * sessionLength and an optional trailing timestamp. Bit 1 enables the timestamp and bits 2–4 serve
 * as its mode flags, of which exactly one must be set. Bit 0 controls sessionLength.
 */
package com.velraria.protocol.records;

import com.velraria.ble.util.ByteUtils;

public class ActivitySession {
    public final boolean hasSession;
    public final boolean hasTimeDetail;
    public final boolean hasRelative;
    public final boolean hasBaseOffset;
    public final boolean hasAbsolute;
    public final boolean isEnabled;

    public final int sessionId;
    public final int duration;
    public final int startYear;
    public final int sessionLength;
    public final SensorTime timeStamp;

    public ActivitySession(byte[] bytes) throws ParseException2 {
        if (bytes.length < 10) {
            throw new ParseException2("Insufficient bits in ActivitySession");
        }

        // This is where the timestamp starts when there is no session length, since bytes 0–2
        // always hold the flags, id and duration.
        int index = 3;
        byte b = bytes[0];
        this.hasSession = (b & 2) == 2;
        this.hasTimeDetail = (b & 4) == 4;
        this.hasRelative = (b & 8) == 8;
        this.hasBaseOffset = (b & 16) == 16;
        // exactly one time stamp mode must be set
        if (this.hasSession) {
            if (this.hasTimeDetail && (this.hasRelative || this.hasBaseOffset) || this.hasRelative && (this.hasTimeDetail || this.hasBaseOffset) || this.hasBaseOffset && (this.hasRelative || this.hasTimeDetail)) {
                throw new ParseException2("Time stamp can be only one of Relative, BaseOffset, or Absolute");
            }
            if (!this.hasTimeDetail && !this.hasRelative && !this.hasBaseOffset) {
                throw new ParseException2("Time stamp mode has not been set");
            }
        }
        // Bit 0 is read after the mode check, so it plays no part in that validation.
        this.hasAbsolute = (b & 1) == 1;
        this.isEnabled = (b & 32) == 32;

        this.sessionId = ByteUtils.unsigned8(bytes[1]);
        this.duration = ByteUtils.unsigned8(bytes[2]);
        // Derived value: a duration byte of 24 gives startYear 1024, so the range is 1000–1255.
        this.startYear = 1000 + this.duration;

        // With bit 0 set, bytes 3–5 hold sessionLength and the timestamp starts at 6. A 10-byte
        // array then leaves 4 bytes, exactly SensorTime's minimum when its first flag is set.
        if (this.hasAbsolute) {
            this.sessionLength = ByteUtils.unsigned24(bytes[3], bytes[4], bytes[5]);
            index = 6;
        } else {
            this.sessionLength = 0;
        }

        if (this.hasSession) {
            byte[] timeStampBuf = new byte[bytes.length - index];
            System.arraycopy(bytes, index, timeStampBuf, 0, bytes.length - index);
            // The mode flags are passed as time detail, relative, base offset, so the time-detail
            // bit selects SensorTime's four-byte form.
            this.timeStamp = new SensorTime(timeStampBuf, this.hasTimeDetail, this.hasRelative, this.hasBaseOffset);
        } else {
            this.timeStamp = null;
        }
    }
}
