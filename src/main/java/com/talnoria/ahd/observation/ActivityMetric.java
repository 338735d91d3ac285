/*
 * Builds one ObservationRecord per instance from activity readings, choosing an MDC code from the
 * constructor used and, for the distance/energy and rate constructors, from the measure unit.
 * Every constructor that builds a record passes kind129 as its first value, applies the time spec
 * and sets the flagged bit from DeviceInfoImpl.isAbsoluteSet, so implementation must be a
 * DeviceInfoImpl or a ClassCastException follows. Some inputs skip building, and getMetric then
 * returns null. Static helpers turn raw integer codes into the nested enums and convert km/h and
 * miles with integer rounding.
 */
package com.talnoria.ahd.observation;

import com.talnoria.ahd.asn.MdcCodeFormatter;
import com.talnoria.ahd.asn.DeviceUnits;

public class ActivityMetric {
    /**
     * Stays null when a constructor returns before building, for example activity time with count
     * 0 or a unit the constructor's switch does not list.
     */
    ObservationRecord metric = null;

    /**
     * Create Number of Activities Metric
     */
    public ActivityMetric(TimeSpec timeSpec, int act, int count, ActivityType type, DeviceInfo implementation) {
        metric = new ObservationRecord(DeviceUnits.kind129.value,MdcCodeFormatter.getCode("MDC_HF_SESSION"), implementation.getTimeFormatter());
        metric.setCount(count);
        metric.setPhysioId(type.getValue());

        // A zero or negative act leaves the record without a primary item; count is stored either
        // way.
        if (act > 0)
            metric.setPrimaryItem(new IeeeFloat(0, act, IeeeFloat.Format.FLOAT));
        TimeSpec.applyTo(metric, timeSpec);
        metric.setFlagged(((DeviceInfoImpl) implementation).isAbsoluteSet());
    }

    /**
     * Create Activity Time Metric
     */
    public ActivityMetric(TimeSpec timeSpec, int secondsInactive, ActivityType type, int count, DeviceInfo implementation) {
        // With count 0 or less nothing is built and metric stays null; otherwise count becomes the
        // primary item and secondsInactive the source id.
        if (count > 0) {
            metric = new ObservationRecord(DeviceUnits.kind129.value,MdcCodeFormatter.getCode("MDC_HF_ACTIVITY_TIME"), implementation.getTimeFormatter());
            metric.setPrimaryItem(new IeeeFloat(0, count, IeeeFloat.Format.FLOAT));
            metric.setSourceId(secondsInactive);
            metric.setPhysioId(type.getValue());
            TimeSpec.applyTo(metric, timeSpec);
            metric.setFlagged(((DeviceInfoImpl) implementation).isAbsoluteSet());
        }
    }

    /**
     * Create metric for
     * Session Distance - MDC_HF_DISTANCE
     * Energy - MDC_HF_ENERGY
     */
    public ActivityMetric(Integer value, MeasureUnit units, int duration, TimeSpec timeSpec, DeviceInfo implementation) {
        int mdcCode;
        // Steps and the four length units map to MDC_HF_DISTANCE and the two calorie units to
        // MDC_HF_ENERGY; any other unit, AM_UNITS_KILOMETERS included, returns early with metric
        // null.
        switch (units) {
            case AM_UNITS_STEPS:
                mdcCode = MdcCodeFormatter.getCode("MDC_HF_DISTANCE");
                break;
            case AM_UNITS_NUTRI_CALORIES:
            case AM_UNITS_CALORIES:
                mdcCode = MdcCodeFormatter.getCode("MDC_HF_ENERGY");
                break;
            case AM_UNITS_INCHES:
            case AM_UNITS_FEET:
            case AM_UNITS_CENTIMETERS:
            case AM_UNITS_METERS:
                mdcCode = MdcCodeFormatter.getCode("MDC_HF_DISTANCE");
                break;
            default:
                return;
        }
        metric = new ObservationRecord(DeviceUnits.kind129.value,mdcCode, implementation.getTimeFormatter());
        // Unboxing value throws NullPointerException if it is null; the unit's code is then added
        // as a sub id and duration as the source id.
        metric.addItemOnly(new IeeeFloat(0, (int) value, IeeeFloat.Format.FLOAT));
        metric.addSubId(units.value);
        metric.setSourceId(duration);
        TimeSpec.applyTo(metric, timeSpec);
        metric.setFlagged(((DeviceInfoImpl) implementation).isAbsoluteSet());
    }

    /**
     * Create Rate Metric
     * HR - MDC_HF_HR
     * Respiration Rate - MDC_HF_RESP_RATE
     * Speed - MDC_HF_SPEED
     * Cadence - MDC_HF_CAD
     * RPM - MDC_HF_CAD
     * Activity Intensity - MDC_HF_ACTIVITY_INTENSITY
     */
    public ActivityMetric(Integer value, MeasureUnit units, int seconds, Aggregation aggregation, TimeSpec timeSpec, DeviceInfo implementation) {
        // The exponent passed to IeeeFloat defaults to -2, which cadence and speed keep;
        // intensity, respiration rate and heart rate reset it to 0.
        int ieeeExponent = -2;
        Integer mdcCode = 0;
        switch (units) {
            case AM_UNITS_RPM:
            case AM_UNITS_STEPS_PER_MIN:
                mdcCode = MdcCodeFormatter.getCode("MDC_HF_CAD");
                break;
            case AM_UNITS_INCHES_PER_MIN:
            case AM_UNITS_CENTIMETERS_PER_MIN:
            case AM_UNITS_M_PER_SEC:
                mdcCode = MdcCodeFormatter.getCode("MDC_HF_SPEED");
                break;
            case AM_EFFORT_PERCENT:
                mdcCode = MdcCodeFormatter.getCode("MDC_HF_ACTIVITY_INTENSITY");
                ieeeExponent = 0;
                break;
            case AM_UNITS_BREATHS_PER_MIN:
                mdcCode = MdcCodeFormatter.getCode("MDC_HF_RESP_RATE");
                ieeeExponent = 0;
                break;
            case AM_UNITS_BEATS_PER_MIN:
                mdcCode = MdcCodeFormatter.getCode("MDC_HF_HR");
                ieeeExponent = 0;
                break;
            default:
                return;
        }

        if (mdcCode != null) {
            metric = new ObservationRecord(DeviceUnits.kind129.value,mdcCode.intValue(), implementation.getTimeFormatter());
            metric.addItemOnly(new IeeeFloat(ieeeExponent, value, IeeeFloat.Format.FLOAT));
            metric.addSubId(units.value);
            metric.setSourceId(seconds);
            TimeSpec.applyTo(metric, timeSpec);
            metric.setFlagged(((DeviceInfoImpl) implementation).isAbsoluteSet());
            // The aggregation pair is optional; a null aggregation leaves only the unit sub id.
            if (aggregation != null) {
                metric.addSubIdPair(DeviceUnits.kind129.value, aggregation.getValue());
            }
        }
    }

    /**
     * Shifts the raw code by 1000 and scans the enum for a match, e.g. st 11 gives AM_RUN (1011);
     * no match gives AM_UNKNOWN.
     */
    public static ActivityType toActivityType(int st) {
        ActivityType type = ActivityType.AM_UNKNOWN;
        for (ActivityType t : ActivityType.values()) {
            if (st + 1000 == t.getValue()) {
                type = t;
                break;
            }
        }
        return type;
    }

    /**
     * Same scan with an offset of 2000: st 0 gives AM_SESSION_MEAN, while st 18 and any unmatched
     * code give AM_INSTANTANEOUS.
     */
    public static Aggregation toAggregation(int st) {
        Aggregation agg = Aggregation.AM_INSTANTANEOUS;
        for (Aggregation a : Aggregation.values()) {
            if (st + 2000 == a.getValue()) {
                agg = a;
                break;
            }
        }
        return agg;
    }

    /**
     * Maps raw distance codes 0 and 256 to 260 onto units; anything else yields AM_UNITS_NONE,
     * which neither metric constructor accepts.
     */
    public static MeasureUnit toMeasureUnit(int st) {
        MeasureUnit mu;

        switch (st) {
            case 0:
                mu = MeasureUnit.AM_UNITS_STEPS;
                break;
            case 256:
                mu = MeasureUnit.AM_UNITS_CENTIMETERS;
                break;
            case 257:
                mu = MeasureUnit.AM_UNITS_METERS;
                break;
            case 258:
                mu = MeasureUnit.AM_UNITS_KILOMETERS;
                break;
            case 259:
                mu = MeasureUnit.AM_UNITS_INCHES;
                break;
            case 260:
                mu = MeasureUnit.AM_UNITS_FEET;
                break;
            default:
                mu = MeasureUnit.AM_UNITS_NONE;
                break;
        }
        return mu;
    }

    /**
     * Unlisted codes yield AM_UNITS_NONE; RPM and steps per minute later select the cadence code,
     * the other three the speed code.
     */
    public static MeasureUnit toSpeedUnit(int st) {
        MeasureUnit mu;

        switch (st) {
            case 0:
                mu = MeasureUnit.AM_UNITS_M_PER_SEC;
                break;
            case 3:
                mu = MeasureUnit.AM_UNITS_CENTIMETERS_PER_MIN;
                break;
            case 4:
                mu = MeasureUnit.AM_UNITS_INCHES_PER_MIN;
                break;
            case 256:
                mu = MeasureUnit.AM_UNITS_RPM;
                break;
            case 257:
                mu = MeasureUnit.AM_UNITS_STEPS_PER_MIN;
                break;
            default:
                mu = MeasureUnit.AM_UNITS_NONE;
                break;
        }
        return mu;
    }

    /**
     * Divides by 3.6 as kmh*10/36, and the +18 (half of 36) rounds to nearest for non-negative
     * input: 10 km/h gives 118/36 = 3, and 36 gives 10.
     */
    public static int kmhToMs(int kmh) {
        int ms = ((kmh * 10) + 18) / 36;
        return ms;
    }

    /**
     * Multiplies by 1609 metres per mile, then rounds metres to km by adding 500 before dividing:
     * 3 miles gives 5327/1000 = 5. The product overflows int above about 1,334,000 miles.
     */
    public static int milesToKm(int miles) {
        /* rounding */
        int km = (((miles * 1609) + 500) / 1000);
        return km;
    }

    /**
     * Returns null whenever the constructor skipped building.
     */
    public Observation2 getMetric() {
        return metric;
    }


    /**
     * Values are the raw activity code plus 1000, the offset toActivityType relies on.
     */
    public enum ActivityType {
        AM_AMBIENT(1000),
        AM_RESTING(1001),
        AM_MOTOR(1002),
        AM_LYING(1003),
        AM_SLEEP(1004),
        AM_PHYSICAL(1005),
        AM_SUSTAINED_PHYSICAL(1006),
        AM_UNKNOWN(1007),
        AM_MULTIPLE_ACTIVITIES(1008),
        AM_MONITORING(1009),
        AM_SKI(1010),
        AM_RUN(1011),
        AM_BIKE(1012),
        AM_STAIR(1013),
        AM_ROW(1014),
        AM_HOME(1015),
        AM_WORK(1016),
        AM_WALK(1017),
        AM_EXERCISE_BIKE(1018),
        AM_GOLF(1019),
        AM_HIKE(1020),
        AM_SWIM(1021),
        AM_AEROBICS(1022),
        AM_DUMBBELL(1023),
        AM_WEIGHT(1024),
        AM_BAND(1025),
        AM_STRETCH(1026),
        AM_YOGA(1027),
        AM_WATER_WALK(1028);

        private final int value;

        ActivityType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Values are raw codes plus 2000; AM_INSTANTANEOUS uses 2018 and is also the fallback in
     * toAggregation.
     */
    public enum Aggregation {
        AM_INSTANTANEOUS(2018),
        AM_SESSION_MEAN(2000),
        AM_ACTIVITY_MEAN(2001),
        AM_SESSION_MAX(2002),
        AM_SESSION_MIN(2003),
        AM_SESSION_RMS(2004);

        private final int value;

        Aggregation(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * value is private but read as units.value by the enclosing class's constructors, which
     * nested-class access allows; it supplies the unit sub id.
     */
    public enum MeasureUnit {
        AM_UNITS_NONE(0),
        AM_UNITS_STEPS(6656),
        AM_UNITS_METERS(1280),
        AM_UNITS_KILOMETERS(1283),
        AM_UNITS_CENTIMETERS(1297),
        AM_UNITS_INCHES(1376),
        AM_UNITS_FEET(1344),
        AM_UNITS_CALORIES(6784),
        AM_UNITS_NUTRI_CALORIES(8384),
        AM_UNITS_M_PER_SEC(2816),
        AM_UNITS_CENTIMETERS_PER_MIN(6558),
        AM_UNITS_INCHES_PER_MIN(6720),
        AM_UNITS_STEPS_PER_MIN(6752),
        AM_UNITS_BEATS_PER_MIN(2720),
        AM_UNITS_BREATHS_PER_MIN(2784),
        AM_UNITS_RPM(6816),
        AM_EFFORT_PERCENT(544);

        private final int value;

        MeasureUnit(int value) {
            this.value = value;
        }
    }

}
