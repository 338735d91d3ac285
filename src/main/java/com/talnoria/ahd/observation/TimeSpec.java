/*
 * Carries one device timestamp in one of four forms: a DateTime value, absolute epoch seconds, a
 * relative offset with a zone, or a Calendar. applyTo writes it onto an ObservationRecord,
 * checking value, then epoch, then offset, then calendar. Only the first flag that is set is used,
 * so a sensor time flagged several ways yields its DateTime when that flag is set.
 */
package com.talnoria.ahd.observation;

import com.velraria.protocol.records.DateTime;
import com.velraria.protocol.records.SensorTime;
import java.util.Calendar;

public class TimeSpec {
    private Long epochSeconds;
    private Integer zoneOffset;
    private Long offsetSeconds;
    private Calendar calendar;

    private boolean hasOffset;
    private boolean hasEpoch;
    private boolean hasValue;
    private boolean hasCalendar;

    private DateTime value;

    /**
     * Copies the SensorTime flags as they are, and several may be true at once. The calendar is
     * used only when sensorTime is null; with both null, every flag stays false.
     */
    TimeSpec(SensorTime sensorTime, Calendar calendar) {
        this.epochSeconds = null;
        this.value = null;
        this.offsetSeconds = null;
        this.zoneOffset = null;
        this.calendar = null;
        this.hasEpoch = false;
        this.hasValue = false;
        this.hasOffset = false;
        this.hasCalendar = false;
        if (sensorTime != null) {
            this.hasEpoch = sensorTime.isAbsolute;
            this.hasValue = sensorTime.isBaseOffset;
            this.hasOffset = sensorTime.isRelative;
            this.value = this.hasValue ? sensorTime.dateTime : null;
            this.epochSeconds = this.hasEpoch ? sensorTime.absoluteTime : null;
            this.offsetSeconds = this.hasOffset ? sensorTime.relativeTime : null;
            // The zone offset comes from baseOffset but under the relative flag, so offsetSeconds
            // and zoneOffset are filled under the same condition.
            this.zoneOffset = this.hasOffset ? sensorTime.baseOffset : null;
        } else if (calendar != null) {
            this.hasCalendar = true;
            this.calendar = calendar;
        }
    }

    /**
     * Only the value flag is set, so applyTo takes the DateTime branch.
     */
    public TimeSpec(DateTime dateTime) {
        this.epochSeconds = null;
        this.value = null;
        this.offsetSeconds = null;
        this.zoneOffset = null;
        this.calendar = null;
        this.hasEpoch = false;
        this.hasValue = false;
        this.hasOffset = false;
        this.hasCalendar = false;
        this.hasValue = true;
        this.value = dateTime;
    }

    public TimeSpec(Calendar calendar) {
        this.epochSeconds = null;
        this.value = null;
        this.offsetSeconds = null;
        this.zoneOffset = null;
        this.calendar = null;
        this.hasEpoch = false;
        this.hasValue = false;
        this.hasOffset = false;
        this.hasCalendar = false;
        this.hasCalendar = true;
        this.calendar = calendar;
    }

    /**
     * A null timeSpec leaves the record untouched.
     */
    public static void applyTo(ObservationRecord observationRecord, TimeSpec timeSpec) {
        if (timeSpec != null) {
            if (timeSpec.isValue()) {
                observationRecord.setStartTime(timeSpec.getValue().toCalendar(), false);
            } else if (timeSpec.isEpoch()) {
                // Epoch seconds are scaled by 1,000,000, so 12 s becomes 12,000,000.
                observationRecord.setStartTimeMillis(timeSpec.getEpochSeconds().longValue() * 1000000L);
            } else if (timeSpec.isOffset()) {
                // 3155673600 is added to the relative seconds, so 60 is passed as 3155673660, with
                // 0 and the zone offset as the other two arguments.
                observationRecord.setTimeOffset(timeSpec.getOffsetSeconds().longValue() + 3155673600L, 0, timeSpec.getZoneOffset().intValue());
            } else if (timeSpec.isCalendar()) {
                observationRecord.setStartTime(timeSpec.getCalendar(), true);
            }
        }
    }

    public boolean isEpoch() {
        return this.hasEpoch;
    }

    public boolean isValue() {
        return this.hasValue;
    }

    public boolean isOffset() {
        return this.hasOffset;
    }

    public boolean isCalendar() {
        return this.hasCalendar;
    }

    public Long getEpochSeconds() {
        return this.epochSeconds;
    }

    public DateTime getValue() {
        return this.value;
    }

    public Long getOffsetSeconds() {
        return this.offsetSeconds;
    }

    public Integer getZoneOffset() {
        return this.zoneOffset;
    }

    public Calendar getCalendar() {
        return this.calendar;
    }
}
