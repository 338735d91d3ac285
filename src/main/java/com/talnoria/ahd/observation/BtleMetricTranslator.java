/*
 * Turns one Bluetooth LE characteristic payload into observation records for the device
 * intermediary registered under the payload's system id. The constructor resolves the system id
 * and the intermediary, then dispatches on the characteristic UUID. Each handler appends records
 * to the instance's measurements list and passes that list to PcdMessageGenerator.addPending. An
 * instance serves a single payload, so static maps keyed by system id carry state between
 * payloads: glucose sequence numbers and base times, glucose records waiting for their context,
 * the first part of a two-part body composition payload, the CGM session start and a pedometer
 * response parser. Several flows rely on an earlier payload, such as glucose context after its
 * measurement, CGM values after a session start, and activity counts and rates after a session
 * record.
 */
package com.talnoria.ahd.observation;

import com.d.a.b.pedometer.CommandResponseParser;
import com.d.a.b.pedometer.PedometerListener;
import com.velraria.ble.profiles.pedometer.records.CalendarDate;
import com.velraria.ble.profiles.pedometer.records.DateTimeRecord;
import com.velraria.ble.profiles.pedometer.records.PedometerHourData;
import com.velraria.protocol.records.ActivityMonitorConfiguration;
import com.velraria.protocol.records.ActivityMonitorCount;
import com.velraria.protocol.records.ActivityMonitorRates;
import com.velraria.protocol.records.ActivitySession;
import com.velraria.protocol.records.BasicRecord;
import com.velraria.protocol.records.ConfigRecord;
import com.velraria.protocol.records.DateTime;
import com.velraria.protocol.records.ExtendedRecord;
import com.velraria.protocol.records.FixedHeader;
import com.velraria.protocol.records.Flags;
import com.velraria.protocol.records.ParseException2;
import com.velraria.protocol.records.OpcodeMessage;
import com.velraria.protocol.records.RecordList;
import com.velraria.protocol.records.SensorInfo;
import com.velraria.protocol.records.SensorRecord;
import com.velraria.protocol.records.SensorSettings;
import com.velraria.protocol.records.SensorStatus;
import com.velraria.protocol.records.SensorSummary;
import com.velraria.protocol.records.SensorTime;
import com.velraria.protocol.records.StatusRecord;
import com.velraria.protocol.records.ValueRecord;
import com.velraria.protocol.records.ZoneHeader;
import com.d.a.gatt.BleUuid;
import com.d.a.gatt.GattUuid;
import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.asn.Logger;
import com.talnoria.ahd.association.NexusAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;

/**
 * One instance handles one payload and does all its work in the constructor, so callers read the
 * results afterwards with getMeasurements.
 */
public class BtleMetricTranslator {
    /**
     * Holds the last glucose measurement sequence number per system id. It is read and written
     * only inside blocks synchronized on this map, and it is removed by a record access control
     * point message whose two operands are both 1, so the next transfer starts without a sequence
     * check.
     */
    static private HashMap<Long, Integer> sequenceNumbers = new HashMap<Long, Integer>();
    // Measurement times are stored to handle multiple measurements and context.
    static private HashMap<Long, Calendar> baseTimes = new HashMap<Long, Calendar>();
    // Measurements may be sent in parts, so store them in one place before sending.
    static private HashMap<Long, ArrayList<Observation2>> pendingMeasurements =
            new HashMap<Long, ArrayList<Observation2>>();
    /**
     * Holds the first part of a body composition payload whose flags byte announced a
     * continuation, per system id, until the next body composition payload for that system is
     * appended to it.
     */
    static private HashMap<Long, byte[]> bodyCompositionParts =
            new HashMap<Long, byte[]>();
    /**
     * Holds the latest CGM session start header per system id; CGM entry timestamps are computed
     * as minute offsets from it when it is present.
     */
    static private HashMap<Long, ZoneHeader> sessionStartTimes =
            new HashMap<Long, ZoneHeader>();
    /**
     * Holds one pedometer response parser per system id across payloads, so a response spread over
     * several indications can be assembled; the completing listener callbacks remove it.
     */
    static private HashMap<Long, CommandResponseParser> idtPe128Parsers =
            new HashMap<Long, CommandResponseParser>();
    // Identifies the system the measurement came from.
    private Long systemId = null;
    // Baseline time to which measurements are relative, but only if absolute time is not available.
    private Calendar startTime = null;
    /**
     * The time formatter taken from the intermediary; every record and record helper built here
     * receives it.
     */
    private TimeConverter dataContext = null;
    /**
     * The intermediary found in PcdMessageGenerator's person map under the system id. Many
     * handlers cast it to DeviceInfoImpl to read its extended info, its stored session record and
     * its absolute-time flag.
     */
    private DeviceInfo intermediary = null;
    // Build up converted measurements into a package for posting.
    protected ArrayList<Observation2> measurements = new ArrayList<Observation2>();

    /**
     * Parse the characteristic type according to its registered UUID.
     * @param uuid UUID of the characteristic.
     * @param data Raw payload of the GATT message.
     */
    public BtleMetricTranslator(UUID uuid, byte[] data, byte[] sysId, byte[] time)
            throws ParseException2, IllegalArgumentException {
        // The time array is not checked, so it can reach the handlers as null.
        if ((null == uuid) || (null == sysId) || (null == data)) {
            throw new IllegalArgumentException("One of the UUID, data, or sysId objects is null");
        }
        // By default, believe that the session start time is right now.
        initStartTime();
        // The system id must be set before the lookup below and before any handler runs, because
        // every static map and the publish step are keyed by it.
        setSystemId(sysId);
        // A payload from a system with no registered intermediary is refused before any parsing,
        // so nothing is recorded or published for it.
        intermediary = (DeviceInfo) PcdMessageGenerator.getPersonMap().get(systemId);
        if (null == intermediary) {
            throw new IllegalArgumentException("No MDSIntermediary associated with this system Id.");
        }
        dataContext = intermediary.getTimeFormatter();
        try {
            // All parsing and publishing happen in this call; a ParseException2 from it is
            // rethrown as a new one carrying the original message behind a fixed prefix.
            handleCharacteristic(uuid, data, time);
        } catch (ParseException2 ex) {
            throw new ParseException2("ParseException2 with error message " + ex.getMessage());
        }
    }

    /**
     * Turns one pedometer hour into up to five metrics, all stamped at the start of that hour: a
     * walk period, steps, distance, calories and, when nonzero, active time. An hour with zero
     * steps yields nothing, even if it carries distance or calories.
     */
    private void addHourData(PedometerHourData hourData) {
        // The main difference with this vs any other type of metric is this one has to
        // manufacture the timestamp from simple data fields.
        if (0 == hourData.getSteps()) {
            return;
        }
        // Minutes and seconds are zeroed, so every metric of this hour shares one timestamp on the
        // hour.
        DateTime hourDate = new DateTime(hourData.getYear(), hourData.getMonth(),
                hourData.getDay(), hourData.getHour(), 0, 0);
        // The index combines day and hour, so day 3 at hour 5 gives 3 * 24 + 5 = 77; each metric
        // of this hour receives it.
        int hour = (hourData.getDay() * 24) + hourData.getHour();
        // The 3600 gives the walk period the length of a whole hour in seconds.
        measurements.add(new ActivityMetric(new TimeSpec(hourDate), 3600, hour,
                ActivityMetric.ActivityType.AM_WALK, intermediary).getMetric());
        // Steps, distance and calories each become a separate metric. Distance is multiplied by
        // 10, so 25 becomes 250 tagged as meters. Calories are multiplied by 1000, so 3 becomes
        // 3000.
        measurements.add(new ActivityMetric(hourData.getSteps(),
                ActivityMetric.MeasureUnit.AM_UNITS_STEPS, hour,
                new TimeSpec(hourDate), intermediary).getMetric());
        // Distance is delivered in hectometers
        measurements.add(new ActivityMetric(hourData.getDistance() * 10,
                ActivityMetric.MeasureUnit.AM_UNITS_METERS, hour,
                new TimeSpec(hourDate), intermediary).getMetric());
        // Calories are delivered in kcal.
        measurements.add(new ActivityMetric(hourData.getCalories() * 1000,
                ActivityMetric.MeasureUnit.AM_UNITS_CALORIES, hour,
                new TimeSpec(hourDate), intermediary).getMetric());
        // Active minutes are multiplied by 60 before use, so 12 minutes pass as 720; zero minutes
        // add no metric.
        if (hourData.getActiveMinutes() > 0) {
            measurements.add(new ActivityMetric(new TimeSpec(hourDate), hour,
                    ActivityMetric.ActivityType.AM_WALK, hourData.getActiveMinutes() * 60, intermediary).getMetric());
        }
    }

    /**
     * Adds age, mass and body length observations from a pedometer user profile, all stamped with
     * the formatter's base calendar.
     */
    private void addUserProfile(CalendarDate userData) {
        NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt, "MetricBTLETranslator: IdtPe128 UserProfile data signaled");
        // Determine the age.
        Calendar now = Calendar.getInstance();
        // Age is the year difference, lowered by one when the profile month is later than the
        // current month. Calendar.MONTH counts from zero, hence the + 1. With a year difference of
        // 40, a current month index of 2 (March) and a profile month of 7, the age is 39. The day
        // of the month is not compared.
        int age = now.get(Calendar.YEAR) - userData.getYear();
        if ((now.get(Calendar.MONTH) + 1) < userData.getMonth()) age--;
        measurements.add(ObservationFactory.
                createAgeObservation(age, new TimeSpec(dataContext.getBaseCalendar()), intermediary));
        // The profile's day and hours fields feed the mass and body length observations as they
        // are.
        measurements.add(ObservationFactory.
                createMassObservation(userData.getDay(), new TimeSpec(dataContext.getBaseCalendar()), intermediary));
        measurements.add(ObservationFactory.
                createBodyLengthObservation(userData.getHours(), new TimeSpec(dataContext.getBaseCalendar()), intermediary));
    }

    /**
     * Builds a single record holding every acceleration sample, scaled by the token's scale and
     * spaced by its sample period, with two decimals.
     */
    private void addAcceleration(SensorStatus accData) {
        boolean hasDeviceTime = accData.hasExtended;
        boolean hasZeroList = accData.hasSecondary;
        int baseTime = 0;
        if (accData.isCompact) baseTime = 2013;
        ObservationRecord accRecord = new ObservationRecord(DeviceUnits.kind129.value, baseTime, dataContext);
        // The sample period is multiplied by 1000 and truncated to a long, so a period of 0.02
        // becomes 20.
        accRecord.setElapsedTime((long) (((DeviceInfoImpl)intermediary).getExtendedInfo().getTokenIdObject().samplePeriod * 1000));
        accRecord.setDecimals(2);
        // With a nonzero scale the multiplier becomes 1 / (9.8 * scale). A scale of 2 gives 1 /
        // 19.6, so a raw entry of 196 is stored as 10.
        double resolution = 9.8 * ((DeviceInfoImpl)intermediary).getExtendedInfo().getTokenIdObject().scale;
        if (0 != ((DeviceInfoImpl)intermediary).getExtendedInfo().getTokenIdObject().scale) {
            resolution = 1.0 / resolution;
        }
        // Only the first count entries are read; any later array slots are ignored.
        for (int index = 0; index < accData.count; index++) {
            accRecord.addSample(accData.entries[index] * resolution);
        }
        accRecord.addSubId(6624);
        measurements.add(accRecord);
    }

    /**
     * Adds an age, mass, body length or stride observation for each field the configuration marks
     * as present, all stamped with construction time. A field for which the factory returns null
     * adds nothing.
     */
    private void addConfiguration(ActivityMonitorConfiguration config) {
        // Metric values that are present must be stored and put into the MDS.
        if (config.hasTertiary) {
            Observation2 metric = ObservationFactory.createAgeObservation(config.tertiary, 
                    new TimeSpec(startTime), intermediary);
            if (metric != null) {
                measurements.add(metric);
            }
        }
        if (config.hasPrimary) {
            Observation2 metric = ObservationFactory.createMassObservation(config.primary, 
                    new TimeSpec(startTime), intermediary);
            if (metric != null) {
                measurements.add(metric);
            }
        }
        if (config.hasSecondary) {
            Observation2 metric = ObservationFactory.createBodyLengthObservation(config.secondary, 
                    new TimeSpec(startTime), intermediary);
            if (metric != null) {
                measurements.add(metric);
            }
        }
        if (config.hasQuaternary) {
            Observation2 metric = ObservationFactory.createStrideObservation(config.quaternary, 
                    new TimeSpec(startTime), intermediary);
            if (metric != null) {
                measurements.add(metric);
            }
        }
    }

    /**
     * Turns an activity count record into up to four metrics that share one timestamp and counter
     * C.
     */
    private void addCounts(ActivityMonitorCount counts) {
        SensorTime dataTimeStamp;
        // When the session record last stored by addSession carries an absolute time, that time
        // replaces the count record's own timestamp. A session payload must therefore be handled
        // first for its time to apply.
        if (((DeviceInfoImpl)intermediary).getSourceRecord().hasAbsolute) {
            dataTimeStamp = ((DeviceInfoImpl)intermediary).getSourceRecord().timeStamp;
        } else {
            dataTimeStamp = counts.timeStamp;
        }
        // Counter A, with its unit converted from counter B, is always attempted; it is added only
        // when the builder returns a metric.
        Observation2 metric = new ActivityMetric(counts.counterA, 
                ActivityMetric.toMeasureUnit(counts.counterB),
                counts.counterC,
                new TimeSpec(dataTimeStamp, startTime), intermediary).getMetric();
        if (metric != null) {
            measurements.add(metric);
        }
        // For this second counter the unit code is offset by 256 before conversion.
        if (counts.hasSession) {
            metric = new ActivityMetric(counts.counterD,
                    ActivityMetric.toMeasureUnit(counts.maxLevel + 256),
                    counts.counterC,
                    new TimeSpec(dataTimeStamp, startTime), intermediary).getMetric();
            if (metric != null) {
                measurements.add(metric);
            }
        }
        // Counter E is always tagged as nutritional calories, whatever the record's unit fields
        // say.
        if (counts.hasTimeDetail) {
            metric = new ActivityMetric(counts.counterE,
                    ActivityMetric.MeasureUnit.AM_UNITS_NUTRI_CALORIES,
                    counts.counterC,
                    new TimeSpec(dataTimeStamp, startTime), intermediary).getMetric();
            if (metric != null) {
                measurements.add(metric);
            }
        }
        // The activity type comes from the stored session's id, not from this count record.
        if (counts.activeTime > 0) {
            metric = new ActivityMetric(new TimeSpec(dataTimeStamp, startTime),
                    counts.counterC,
                    ActivityMetric.toActivityType(((DeviceInfoImpl)intermediary).getSourceRecord().sessionId),
                    counts.activeTime,
                    intermediary).getMetric();
            if (metric != null) {
                measurements.add(metric);
            }
        }
    }

    /**
     * Turns an activity rate record into one metric per flag that is set, in the order speed,
     * second rate, breath rate, heart rate and effort. All of them share the level, the timestamp
     * and the aggregation when one is present.
     */
    private void addRates(ActivityMonitorRates rates) {
        SensorTime dataTimeStamp;
        // The timestamp is chosen as in addCounts: the session's absolute time when available,
        // otherwise the record's own.
        if (((DeviceInfoImpl)intermediary).getSourceRecord().hasAbsolute) {
            dataTimeStamp = ((DeviceInfoImpl)intermediary).getSourceRecord().timeStamp;
        } else {
            dataTimeStamp = rates.timeStamp;
        }
        if (rates.hasCounterA) {
            int units = rates.rateB;
            int value = rates.rateA;
            // Convert to common units if feasible.
            switch (rates.rateB) {
                case 1:
                    value = ActivityMetric.kmhToMs(rates.rateA);
                    units = 0;
                    break;
                case 2:
                    value = ActivityMetric.milesToKm(rates.rateA);
                    units = 0;
                    break;
            }
            // The aggregation is null when the record carries none.
            Observation2 metric = new ActivityMetric(value, ActivityMetric.toSpeedUnit(units),
                    rates.level, rates.hasAggregation ? ActivityMetric.toAggregation(rates.aggregation) : null,
                    new TimeSpec(dataTimeStamp, startTime), intermediary).getMetric();
            if (metric != null) {
                measurements.add(metric);
            }
        }
        if (rates.hasCounterB) {
            // The second rate's unit code is offset by 256 before conversion, as in addCounts.
            Observation2 metric = new ActivityMetric(rates.rateC,
                    ActivityMetric.toSpeedUnit(rates.rateD + 256),
                    rates.level, rates.hasAggregation ? ActivityMetric.toAggregation(rates.aggregation) : null,
                    new TimeSpec(dataTimeStamp, startTime), intermediary).getMetric();
            if (metric != null) {
                measurements.add(metric);
            }
        }
        if (rates.hasCounterD) {
            Observation2 metric = new ActivityMetric(rates.rateF,
                    ActivityMetric.MeasureUnit.AM_UNITS_BREATHS_PER_MIN,
                    rates.level, rates.hasAggregation ? ActivityMetric.toAggregation(rates.aggregation) : null,
                    new TimeSpec(dataTimeStamp, startTime), intermediary).getMetric();
            if (metric != null) {
                measurements.add(metric);
            }
        }
        if (rates.hasCounterC) {
            Observation2 metric = new ActivityMetric(rates.rateE,
                    ActivityMetric.MeasureUnit.AM_UNITS_BEATS_PER_MIN,
                    rates.level, rates.hasAggregation ? ActivityMetric.toAggregation(rates.aggregation) : null,
                    new TimeSpec(dataTimeStamp, startTime), intermediary).getMetric();
            if (metric != null) {
                measurements.add(metric);
            }
        }
        if (rates.hasCounterE) {
            Observation2 metric = new ActivityMetric(rates.rateG,
                    ActivityMetric.MeasureUnit.AM_EFFORT_PERCENT,
                    rates.level, rates.hasAggregation ? ActivityMetric.toAggregation(rates.aggregation) : null,
                    new TimeSpec(dataTimeStamp, startTime), intermediary).getMetric();
            if (metric != null) {
                measurements.add(metric);
            }
        }
    }

    /**
     * Stores the session on the intermediary before building its metric, so that count and rate
     * payloads handled later read its absolute time and activity type.
     */
    private void addSession(ActivitySession session) {
        ((DeviceInfoImpl)intermediary).setSourceRecord(session);
        Observation2 metric = new ActivityMetric(new TimeSpec(session.timeStamp, startTime),
                session.sessionLength, session.duration, ActivityMetric.toActivityType(session.sessionId), intermediary).getMetric();
        if (metric != null) {
            measurements.add(metric);
        }
    }

    /**
     * Builds the body composition records: one for the first value and one for each optional field
     * whose flag is set. All of them share timestamp, flags and absolute-time marker, and this
     * method publishes them itself.
     */
    private void addBodyComposition(SensorSettings settings, byte[] time) {
        ObservationRecord metric = new ObservationRecord(DeviceUnits.kind2.value,
                57676, dataContext);
        // A raw value of 0xFFFF is stored as NaN instead of being converted; each optional field
        // below repeats the same check.
        if (settings.headerValue != 0xFFFF) {
            metric.addItemOnly(new IeeeFloat(-1, settings.headerValue, IeeeFloat.Format.FLOAT));
        } else {
            metric.addItemOnly(IeeeFloat.FLOAT_NAN);
        }
        metric.addSubId(544);
        // The start time defaults to construction time, and hasBit1 replaces it with the payload's
        // own date and time. The absolute marker passed on is false with the payload time and true
        // without it.
        Calendar baseTimeStamp = startTime;
        boolean hasAbsoluteTime = false;
        // Use absolute time when present.
        if (settings.hasBit1) {
            hasAbsoluteTime = false;
            baseTimeStamp = settings.dateTime.toCalendar();
        } else {
            hasAbsoluteTime = true;
        }
        metric.setStartTime(baseTimeStamp, hasAbsoluteTime);
        metric.setFlags(settings.valueO);
        metric.setFlagged(((DeviceInfoImpl)intermediary).isAbsoluteSet());
        // Metric values that are present must be stored and put into the MDS.
        measurements.add(metric);
        // This field uses its raw value with exponent 3 and has its own sub id.
        if (settings.hasBit3) {
            metric = new ObservationRecord(DeviceUnits.kind2.value,
                57696, dataContext);
            if (settings.valueP != 0xFFFF) {
                metric.addItemOnly(new IeeeFloat(3, settings.valueP, IeeeFloat.Format.FLOAT));
            } else {
                metric.addItemOnly(IeeeFloat.FLOAT_NAN);
            }
            metric.addSubId(3968);
            metric.setStartTime(baseTimeStamp, hasAbsoluteTime);
            metric.setFlags(settings.valueO);
            metric.setFlagged(((DeviceInfoImpl)intermediary).isAbsoluteSet());
            measurements.add(metric);
        }
        if (settings.hasByte1Bit0) {
            metric = new ObservationRecord(DeviceUnits.kind2.value,
                    57692, dataContext);
            // hasBit0 chooses the encoding for this field and the next three. When it is set, the
            // raw value is used with exponent -2 and sub id 1760. When it is clear, the raw value
            // times 5 is used with exponent -3 and sub id 1731, so a raw 150 becomes 750. The
            // float format differs from field to field.
            if (settings.hasBit0) {
                if (settings.valueU != 0xFFFF) {
                    metric.addItemOnly(new IeeeFloat(-2, settings.valueU, IeeeFloat.Format.SFLOAT));
                } else {
                    metric.addItemOnly(IeeeFloat.FLOAT_NAN);
                }
                metric.addSubId(1760);
            } else {
                if (settings.valueU != 0xFFFF) {
                    metric.addItemOnly(new IeeeFloat(-3, settings.valueU * 5, IeeeFloat.Format.FLOAT));
                } else {
                    metric.addItemOnly(IeeeFloat.FLOAT_NAN);
                }
                metric.addSubId(1731);
            }
            metric.setStartTime(baseTimeStamp, hasAbsoluteTime);
            metric.setFlags(settings.valueO);
            metric.setFlagged(((DeviceInfoImpl)intermediary).isAbsoluteSet());
            measurements.add(metric);
        }
        if (settings.hasBit6) {
            metric = new ObservationRecord(DeviceUnits.kind2.value,
                    57684, dataContext);
            if (settings.hasBit0) {
                if (settings.valueS != 0xFFFF) {
                    metric.addItemOnly(new IeeeFloat(-2, settings.valueS, IeeeFloat.Format.FLOAT));
                } else {
                    metric.addItemOnly(IeeeFloat.FLOAT_NAN);
                }
                metric.addSubId(1760);
            } else {
                if (settings.valueS != 0xFFFF) {
                    metric.addItemOnly(new IeeeFloat(-3, settings.valueS * 5, IeeeFloat.Format.FLOAT));
                } else {
                    metric.addItemOnly(IeeeFloat.FLOAT_NAN);
                }
                metric.addSubId(1731);
            }
            metric.setStartTime(baseTimeStamp, hasAbsoluteTime);
            metric.setFlags(settings.valueO);
            metric.setFlagged(((DeviceInfoImpl)intermediary).isAbsoluteSet());
            measurements.add(metric);
        }
        if (settings.hasBit7) {
            metric = new ObservationRecord(DeviceUnits.kind2.value,
                    57688, dataContext);
            if (settings.hasBit0) {
                if (settings.valueT != 0xFFFF) {
                    metric.addItemOnly(new IeeeFloat(-2, settings.valueT, IeeeFloat.Format.FLOAT));
                } else {
                    metric.addItemOnly(IeeeFloat.FLOAT_NAN);
                }
                metric.addSubId(1760);
            } else {
                if (settings.valueT != 0xFFFF) {
                    metric.addItemOnly(new IeeeFloat(-3, settings.valueT * 5, IeeeFloat.Format.SFLOAT));
                } else {
                    metric.addItemOnly(IeeeFloat.FLOAT_NAN);
                }
                metric.addSubId(1731);
            }
            metric.setStartTime(baseTimeStamp, hasAbsoluteTime);
            metric.setFlags(settings.valueO);
            metric.setFlagged(((DeviceInfoImpl)intermediary).isAbsoluteSet());
            measurements.add(metric);
        }
        if (settings.hasBit5) {
            metric = new ObservationRecord(DeviceUnits.kind2.value,
                    57704, dataContext);
            if (settings.hasBit0) {
                if (settings.valueR != 0xFFFF) {
                    metric.addItemOnly(new IeeeFloat(-2, settings.valueR, IeeeFloat.Format.FLOAT));
                } else {
                    metric.addItemOnly(IeeeFloat.FLOAT_NAN);
                }
                metric.addSubId(1760);
            } else {
                if (settings.valueR != 0xFFFF) {
                    metric.addItemOnly(new IeeeFloat(-3, settings.valueR * 5, IeeeFloat.Format.SFLOAT));
                } else {
                    metric.addItemOnly(IeeeFloat.FLOAT_NAN);
                }
                metric.addSubId(1731);
            }
            metric.setStartTime(baseTimeStamp, hasAbsoluteTime);
            metric.setFlags(settings.valueO);
            metric.setFlagged(((DeviceInfoImpl)intermediary).isAbsoluteSet());
            measurements.add(metric);
        }
        // This field and the next one have a single encoding whatever hasBit0 says.
        if (settings.hasBit4) {
            metric = new ObservationRecord(DeviceUnits.kind2.value,
                    57700, dataContext);
            if (settings.valueQ != 0xFFFF) {
                metric.addItemOnly(new IeeeFloat(-1, settings.valueQ, IeeeFloat.Format.SFLOAT));
            } else {
                metric.addItemOnly(IeeeFloat.FLOAT_NAN);
            }
            metric.addSubId(544);
            metric.setStartTime(baseTimeStamp, hasAbsoluteTime);
            metric.setFlags(settings.valueO);
            metric.setFlagged(((DeviceInfoImpl)intermediary).isAbsoluteSet());
            measurements.add(metric);
        }
        if (settings.hasByte1Bit1) {
            metric = new ObservationRecord(DeviceUnits.kind2.value,
                    57708, dataContext);
            if (settings.valueV != 0xFFFF) {
                metric.addItemOnly(new IeeeFloat(-1, settings.valueV, IeeeFloat.Format.FLOAT));
            } else {
                metric.addItemOnly(IeeeFloat.FLOAT_NAN);
            }
            metric.addSubId(4288);
            metric.setStartTime(baseTimeStamp, hasAbsoluteTime);
            metric.setFlags(settings.valueO);
            metric.setFlagged(((DeviceInfoImpl)intermediary).isAbsoluteSet());
            measurements.add(metric);
        }
        // Publishing happens here, so handleCharacteristic's body composition case does not
        // publish again.
        publishMeasurements();

    }

    /**
     * Adds one glucose record per CGM entry, plus optional records for two further values and for
     * status bits. All records of an entry share the entry's timestamp.
     */
    private void addCgmMeasurements(RecordList records, byte[] time) {
        Calendar baseTimeStamp = startTime;
        boolean hasAbsoluteTime = true;
        // The entry lists are read by the same index up to count, so each list is expected to hold
        // at least count items.
        for (int index = 0; index < records.count; index++) {
            ObservationRecord metric = new ObservationRecord(DeviceUnits.kind2.value,
                    29140, dataContext);
            metric.addItemOnly(new IeeeFloat(records.groupA.get(index).exponent(),
                    records.groupA.get(index).significand(), IeeeFloat.Format.SFLOAT));
            metric.addSubId(2130);
            // With a stored session start, each entry's time is the start plus its sequence value
            // in minutes, so a sequence of 15 adds 15 * 60000 = 900000 ms and the time is not
            // marked absolute. Without one, construction time is used and marked absolute.
            if (sessionStartTimes.containsKey(systemId)) {
                baseTimeStamp = sessionStartTimes.get(systemId).timestamp.toCalendar();
                baseTimeStamp.setTimeInMillis(baseTimeStamp.getTimeInMillis() +
                        (records.sequence.get(index) * 60000));
                hasAbsoluteTime = false;
            }
            metric.setStartTime(baseTimeStamp, hasAbsoluteTime);
            metric.setFlagged(((DeviceInfoImpl)intermediary).isAbsoluteSet());
            measurements.add(metric);
            // flagsA, flagsB and flagsC tell, for each entry, whether the matching optional value
            // exists.
            if (records.flagsA.get(index)) {
                metric = new ObservationRecord(DeviceUnits.kind128.value,
                        29400, dataContext);
                metric.addItemOnly(new IeeeFloat(records.groupB.get(index).exponent(),
                        records.groupB.get(index).significand(), IeeeFloat.Format.SFLOAT));
                metric.addSubId(4724);
                metric.setStartTime(baseTimeStamp, hasAbsoluteTime);
                metric.setFlagged(((DeviceInfoImpl)intermediary).isAbsoluteSet());
                measurements.add(metric);
                }
            if (records.flagsB.get(index)) {
                metric = new ObservationRecord(DeviceUnits.kind128.value,
                        0, dataContext);
                metric.addItemOnly(new IeeeFloat(records.groupC.get(index).exponent(),
                        records.groupC.get(index).significand(), IeeeFloat.Format.SFLOAT));
                metric.addSubId(544);
                metric.setStartTime(baseTimeStamp, hasAbsoluteTime);
                metric.setFlagged(((DeviceInfoImpl)intermediary).isAbsoluteSet());
                measurements.add(metric);
            }
            if (records.flagsC.get(index)) {
                metric = new ObservationRecord(DeviceUnits.kind128.value,
                        29452, dataContext);
                // Bit-reverse the masked status groups.
                int accessTime = records.offsets.get(index).intValue();
                // The status word is masked into three groups, and each group is shifted and
                // bit-reversed with Integer.reverse. The three results are OR-ed into one value,
                // which is stored as the record's absolute time.
                metric.setAbsoluteTime(
                        Integer.reverse(accessTime & 0x1d) |
                        Integer.reverse((accessTime & 0x3f00) >> 2) |
                        Integer.reverse((0xff0000 & accessTime) >> 4),
                        true);
                metric.setStartTime(baseTimeStamp, hasAbsoluteTime);
                metric.setFlagged(((DeviceInfoImpl)intermediary).isAbsoluteSet());
                measurements.add(metric);
                // The flags reported in the CGM measurements need their own metric.
                int value = 0;
                if ((accessTime & 2) == 2) {
                    value += 64;
                }
                if ((accessTime & 32) == 32) {
                    value += 64 * 1024 * 1024;
                }
                if ((accessTime & 256) == 256) {
                    value += 32768;
                }
                metric = new ObservationRecord(DeviceUnits.kind128.value,
                        20000, dataContext);
                metric.setAbsoluteTime(value, true);
                metric.setStartTime(baseTimeStamp, hasAbsoluteTime);
                metric.addSubIdPair(DeviceUnits.kind128.value, 29460);
                metric.setFlagged(((DeviceInfoImpl)intermediary).isAbsoluteSet());
                measurements.add(metric);
            }

        }
    }

    /**
     * Builds the glucose record and its optional unit and flags records. It then either publishes
     * them or parks them per system until a context payload arrives.
     */
    private void addGlucoseMeasurement(StatusRecord measure, Flags flags) {
        // A new measurement drops any records still parked for this system from an earlier
        // measurement whose context never arrived.
        pendingMeasurements.remove(systemId);
        int mask = 0;
        if (null != flags) {
            mask = flags.bits;
        }

        synchronized (sequenceNumbers) {
            // Make sure this sample is correctly sequenced. If so, save the sequence number.
            if (sequenceNumbers.containsKey(systemId)) {
                // A gap in the sequence is only logged. The new number is stored anyway, so
                // checking resumes from it.
                if (sequenceNumbers.get(systemId).intValue() != measure.sequenceNumber - 1) {
                    NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.PcdGatt,
                            "MetricBTLETranslator: Measurement sequence number error. Got " +
                                    measure.sequenceNumber + " expected " + (sequenceNumbers.get(systemId).intValue() + 1));
                }
            }
            sequenceNumbers.put(systemId, measure.sequenceNumber);
        }
        if (measure.hasConcentration) {
            // Metric values that are present must be stored and put into the MDS.
            ObservationRecord metric = new ObservationRecord(DeviceUnits.kind2.value,
                    (MdcCodeTable.toTypeCode(measure.typeCode)), dataContext);
            IeeeFloat glucoseAmount = new IeeeFloat(measure.concentration.exponent(),
                    measure.concentration.significand(), IeeeFloat.Format.SFLOAT);
            // The unit flag chooses both the sub id and the exponent shift applied when the value
            // reports itself as special.
            if (measure.isMmolUnit) {
                if (glucoseAmount.isSpecial()) {
                    glucoseAmount.shiftExponent(3);
                }
                metric.addSubId(4722);
            } else {
                if (glucoseAmount.isSpecial()) {
                    glucoseAmount.shiftExponent(5);
                }
                metric.addSubId(2130);
            }
            metric.addItemOnly(glucoseAmount);
            Calendar recordTime;
            synchronized (baseTimes) {
                // If no previous start time has been set in this session, use the first measurement time.
                if (!baseTimes.containsKey(systemId)) {
                    baseTimes.put(systemId, measure.timestamp.toCalendar());
                }
                // Set the base time to the measurement time plus the time offset.
                baseTimes.get(systemId).setTimeInMillis(measure.timestamp.toCalendar().getTimeInMillis() +
                        (measure.timeOffset * 60000));
                // A clone is taken under the lock, so the records below keep this time if a later
                // payload moves the shared calendar. The offset is in minutes, so an offset of 30
                // adds 1800000 ms.
                recordTime = (Calendar) baseTimes.get(systemId).clone();
            }
            metric.setStartTime(recordTime, false);
            // Metric values that are present must be stored and put into the MDS.
            metric.setFlagged(((DeviceInfoImpl)intermediary).isAbsoluteSet());
            measurements.add(metric);
            // Any unit code other than 15 adds a record whose physio id is the converted unit
            // code.
            if (measure.unitCode != 15) {
                metric = new ObservationRecord(DeviceUnits.kind128.value,
                        29236, dataContext);
                metric.setPhysioId(MdcCodeTable.toUnitCode(measure.unitCode));
                metric.setStartTime(recordTime, false);
                metric.setFlagged(((DeviceInfoImpl)intermediary).isAbsoluteSet());
                // Metric values that are present must be stored and put into the MDS.
                measurements.add(metric);
            }
            // If any flags are set, apply them.
            Integer flagsValue = measure.flagsMask & mask;
            // Only bits set in both the measurement's mask and the flags argument remain, so 0x0C
            // & 0x04 gives 0x04. Without flags the mask is 0 and no flags record is added.
            if (flagsValue != 0) {
                metric = new ObservationRecord(DeviceUnits.kind128.value,
                        29144, dataContext);
                metric.setAbsoluteTime(flagsValue, false);
                metric.setStartTime(recordTime, false);
                metric.setFlagged(((DeviceInfoImpl)intermediary).isAbsoluteSet());
                measurements.add(metric);
            }
            // When the measurement is continued, a copy of the records is parked for
            // addGlucoseContext and the working list is emptied, so nothing is published yet.
            if (measure.isContinued) {
                // More data should come, so wait for it.
                pendingMeasurements.put(systemId, new ArrayList<Observation2>(measurements));
                measurements.clear();
            } else {
                // Notify all subscribers of new measurements.
                 publishMeasurements();
            }
        }
    }

    /**
     * Takes the flags as raw bytes. A null array, or one shorter than two bytes, counts as no
     * flags.
     */
    private void addGlucoseMeasurement(StatusRecord measure, byte[] flags) throws ParseException2 {
        if (null != flags) {
            if (flags.length >= 2) {
                Flags flagValues = null;
                flagValues = new Flags(flags);
                addGlucoseMeasurement(measure, flagValues);
            } else {
                addGlucoseMeasurement(measure, (Flags) null);
            }
        } else {
            addGlucoseMeasurement(measure, (Flags) null);
        }
    }

    /**
     * Appends a glucose context's records to the records parked by the preceding measurement, if
     * any, and publishes the combined list. A null context does nothing.
     */
    private void addGlucoseContext(ConfigRecord context) {
        if (null != context) {
            // Continue with the pending measurement set, if any.
            if (null != pendingMeasurements.get(systemId)) {
                // The parked list itself becomes the working list. It stays in the pending map
                // until the next measurement removes it.
                measurements = pendingMeasurements.get(systemId);
            }
            // Now add the context data to the current working measurement set.
            NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt, "MetricBTLETranslator: " +
                    "Handling a Glucose Context measurement " +
                    "with sequence number " + context.sequenceNumber);

            synchronized (sequenceNumbers) {
                // A context must carry the same sequence number as the last measurement; a
                // mismatch is only logged.
                if (sequenceNumbers.containsKey(systemId)
                        && sequenceNumbers.get(systemId).intValue() != context.sequenceNumber) {
                    NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.PcdGatt,
                            "MetricBTLETranslator: Context sequence number error. " +
                                    "Got " + context.sequenceNumber + " expected " +
                                    sequenceNumbers.get(systemId));
                }
            }
            Calendar entryTime;
            synchronized(baseTimes) {
                // Context records reuse the last measurement time for this system, or construction
                // time when no measurement time is stored.
                if (baseTimes.containsKey(systemId)) {
                    entryTime = (Calendar) baseTimes.get(systemId).clone();
                } else {
                    entryTime = (Calendar) startTime.clone();
                }
            }
            // Metric values that are present must be stored and put into the MDS.
            if (context.hasCarbohydrate) {
                ObservationRecord metric = new ObservationRecord(DeviceUnits.kind128.value,
                        MdcCodeTable.toSiteCode(context.carbohydrateId), dataContext);
                IeeeFloat carbohydrateAmount = new IeeeFloat(
                        context.carbohydrateAmount.exponent(),
                        context.carbohydrateAmount.significand(),
                        IeeeFloat.Format.SFLOAT);
                // Special carbohydrate values get their exponent shifted by 3, as mmol glucose
                // values do.
                if (carbohydrateAmount.isSpecial()) {
                    carbohydrateAmount.shiftExponent(3);
                }
                metric.addItemOnly(carbohydrateAmount);
                metric.addSubId(1728);
                metric.setStartTime(entryTime, false);
                metric.setFlagged(((DeviceInfoImpl)intermediary).isAbsoluteSet());
                measurements.add(metric);
            }
            if (context.hasMeal) {
                ObservationRecord metric = new ObservationRecord(DeviceUnits.kind128.value,
                        MdcCodeTable.toMethodCode(0), dataContext);
                metric.setPhysioId(MdcCodeTable.toMethodCode(context.mealType));
                metric.setStartTime(entryTime, false);
                metric.setFlagged(((DeviceInfoImpl)intermediary).isAbsoluteSet());
                measurements.add(metric);
            }
            if (context.hasTester) {
                // Tester and health codes each become their own record, with the converted code as
                // physio id.
                ObservationRecord metric = new ObservationRecord(DeviceUnits.kind128.value,
                        MdcCodeTable.toStatusCode(0), dataContext);
                metric.setPhysioId(MdcCodeTable.toStatusCode(context.testerCode));
                metric.setStartTime(entryTime, false);
                measurements.add(metric);
                metric = new ObservationRecord(DeviceUnits.kind128.value,
                        MdcCodeTable.toRateCode(0), dataContext);
                metric.setPhysioId(MdcCodeTable.toRateCode(context.healthCode));
                metric.setStartTime(entryTime, false);
                metric.setFlagged(((DeviceInfoImpl)intermediary).isAbsoluteSet());
                measurements.add(metric);
            }
            if (context.hasExercise) {
                ObservationRecord metric = new ObservationRecord(DeviceUnits.kind128.value,
                        29152, dataContext);
                metric.addItemOnly(new IeeeFloat(0, context.exerciseDuration, IeeeFloat.Format.SFLOAT));
                metric.addSubId(544);
                metric.setStartTime(entryTime, false);
                // Exercise duration becomes the item and intensity the primary item, both with
                // exponent 0.
                metric.setPrimaryItem(new IeeeFloat(0, context.exerciseIntensity, IeeeFloat.Format.FLOAT));
                metric.setFlagged(((DeviceInfoImpl)intermediary).isAbsoluteSet());
                measurements.add(metric);
            }
            if (context.hasMedication) {
                ObservationRecord metric = new ObservationRecord(DeviceUnits.kind128.value,
                        MdcCodeTable.toLeadCode(context.medicationId), dataContext);
                // The medication unit flag chooses the sub id and the shift for special values: 3
                // when set, 6 otherwise.
                int displayScale = 6;
                if (context.medicationUnitFlag) {
                    metric.addSubId(1618);
                    displayScale = 3;
                } else {
                    metric.addSubId(1746);
                }

                IeeeFloat medicationUnits = new IeeeFloat(
                        context.medicationAmount.exponent(),
                        context.medicationAmount.significand(),
                        IeeeFloat.Format.SFLOAT);
                if (medicationUnits.isSpecial()) {
                    medicationUnits.shiftExponent(displayScale);
                }
                metric.addItemOnly(medicationUnits);
                metric.setStartTime(entryTime, false);
                metric.setFlagged(((DeviceInfoImpl)intermediary).isAbsoluteSet());
                measurements.add(metric);
            }
            if (context.hasHbA1c) {
                ObservationRecord metric = new ObservationRecord(DeviceUnits.kind2.value,
                        29148, dataContext);
                metric.addItemOnly(new IeeeFloat(context.hbA1c.exponent(),
                        context.hbA1c.significand(), IeeeFloat.Format.SFLOAT));
                metric.addSubId(544);
                metric.setStartTime(entryTime, false);
                metric.setFlagged(((DeviceInfoImpl)intermediary).isAbsoluteSet());
                measurements.add(metric);
            }
            publishMeasurements();
        }
    }

    // Dispatches a characteristic payload by its GATT type.
    private void handleCharacteristic(UUID uuid, byte[] data, byte[] time)
            throws ParseException2 {
        // A null GATT type, and any type without a case below, is ignored without error.
        GattUuid gattType = GattUuid.fromBleUuid(new BleUuid(uuid));
        if (null != gattType) {
            switch (gattType) {
                case RecordAccessControlPoint: {
                    OpcodeMessage.OperandMessage op = new OpcodeMessage.OperandMessage(data);
                    // Only a message whose first and second operands are both 1 clears the
                    // sequence number; any other control point message is ignored.
                    if ((1 == op.firstOperand()) &&
                            (1 == op.secondOperand())) {
                        // Clear the sequence numbers for the next RACP transfers.
                        NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt, "MetricBTLETranslator: " +
                                "Clearing the sequence numbers for the next RACP transfer");
                        synchronized (sequenceNumbers) {
                            sequenceNumbers.remove(systemId);
                        }
                    }
                    break;
                }
                case CgmSessionStartTime: {
                    // Clear the previous start time in case there is no new one.
                    sessionStartTimes.remove(systemId);
                    sessionStartTimes.put(systemId, new ZoneHeader(data));
                    break;
                }
                case CgmMeasurement: {
                    NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt, "MetricBTLETranslator: " +
                            "Handling a CGM glucose measurement");
                    // addCgmMeasurements does not publish, so publishing happens here.
                    addCgmMeasurements(new RecordList(data), time);
                    publishMeasurements();
                    break;
                }
                case TemperatureMeasurement: {
                    NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt, "MetricBTLETranslator: " +
                            "Handling a Temperature measurement");
                    measurements.addAll(new TemperatureRecords(new SensorSummary(data), dataContext,
                            startTime).getRecords());
                    publishMeasurements();
                    break;
                }
                case BatteryCharacteristic: {
                    NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt, "MetricBTLETranslator: " +
                            "Handling a Battery level measurement");
                    // An empty battery payload is rejected before data[0] is read.
                    if (data.length < 1) {
                        throw new ParseException2("Battery level payload is empty");
                    }
                    addBatteryLevel(data);
                    break;
                }
                case BloodPressureMeasurement: {
                    NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt, "MetricBTLETranslator: " +
                            "Handling a Blood Pressure measurement");
                   measurements.addAll(new BloodPressureRecords(new SensorRecord(data), time,
                           dataContext, startTime).getRecords());
                    publishMeasurements();
                    break;
                }
                case IdtPe128Response: {
                    handleIdtPe128Response(data);
                    break;
                }
                case HeartRateMeasurement: {
                    NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt, "MetricBTLETranslator: " +
                            "Handling a Heart Rate measurement");
                    // The formatter's ISO format flag is turned on before this payload's records
                    // are built.
                    dataContext.setIsoFormat(true);
                    measurements.addAll(new WeightRecords(new ValueRecord(data), dataContext, startTime).getRecords());
                    publishMeasurements();
                    break;
                }
                case NoninProprietaryPulseOxMeasurement: {
                    NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt, "MetricBTLETranslator: " +
                            "Handling an Nonin PulseOx measurement");
                    measurements.addAll(new PulseOximetryRecords(new FixedHeader(data), dataContext,
                            startTime).getRecords());
                    publishMeasurements();
                    break;
                }
                case PulseOxContinuousMeasurement: {
                    measurements.addAll(new PulseOximetryRecords(new ExtendedRecord(data), dataContext,
                            startTime, time).getRecords());
                    publishMeasurements();
                    break;
                }
                case PulseOxSpotMeasurement: {
                    measurements.addAll(new PulseOximetryRecords(new BasicRecord(data), dataContext,
                            startTime, time).getRecords());
                    publishMeasurements();
                    break;
                }
                case WeightMeasurement: {
                    NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt, "MetricBTLETranslator: " +
                            "Handling a Weight Scale measurement");
                    measurements.addAll(new GlucoseRecords(new SensorInfo(data), time, false,
                            dataContext, startTime).getRecords());
                    publishMeasurements();
                    break;
                }
                case AndProprietaryWeightMeasurement: {
                    NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt, "MetricBTLETranslator: " +
                            "Handling an A&D Weight Scale measurement");
                    measurements.addAll(new GlucoseRecords(new SensorInfo(data), time, true,
                            dataContext, startTime).getRecords());
                    publishMeasurements();
                    break;
                }
                case BodyCompositionMeasurement: {
                    // The flags byte at index 1 must exist before it is tested.
                    if (data.length < 2) {
                        throw new ParseException2("Body Composition payload length " + data.length +
                                " is shorter than its flags field");
                    }
                    // A set flag with no stored part marks the first of two parts.
                    if (((0x10 & data[1]) == 0x10) && !bodyCompositionParts.containsKey(systemId)) {
                        NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt, "MetricBTLETranslator: " +
                                "Handling a Body Composition measurement part one");
                        // The stored part is not parsed yet. Parsing waits for the second part, so
                        // nothing is published for this payload.
                        bodyCompositionParts.put(systemId, data);
                        break;
                    }
                    // Check for a stored first part.
                    if (bodyCompositionParts.containsKey(systemId)) {
                        NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt, "MetricBTLETranslator: " +
                                "Handling a Body Composition measurement part two and combining");
                        // Combine the data with the previously stored part.
                        byte[] newArray = new byte[bodyCompositionParts.get(systemId).length +
                                (data.length - 2)];
                        // Start with the stored part from last time.
                        System.arraycopy(bodyCompositionParts.get(systemId), 0, newArray, 0,
                                bodyCompositionParts.get(systemId).length);
                        // Append this part without its first two bytes.
                        System.arraycopy(data, 2, newArray, bodyCompositionParts.get(systemId).length,
                                data.length - 2);
                        // Measurement is complete, and no longer needed.
                        bodyCompositionParts.remove(systemId);
                        // The combined array keeps the first part whole and drops the second
                        // part's two leading bytes. A stored 10-byte part and an 8-byte second
                        // part give 10 + 8 - 2 = 16 bytes.
                        data = newArray;
                    }
                    // Reached by a single-part payload, by a combined payload, and by a flagged
                    // payload that arrives while a part is stored, which is treated as the second
                    // part.
                    NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt, "MetricBTLETranslator: " +
                            "Handling a Body Composition measurement");
                    addBodyComposition(new SensorSettings(data), time);
                    break;
                }
                case GlucoseMeasurement: {
                    NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt, "MetricBTLETranslator: " +
                            "Handling a Glucose measurement");
                    // The constructor's time array is passed on as this overload's flags bytes.
                    addGlucoseMeasurement(new StatusRecord(data), time);
                    break;
                }
                case GlucoseMeasurementContext: {
                    NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt, "MetricBTLETranslator: " +
                            "Handling a GlucoseContext measurement");
                    addGlucoseContext(new ConfigRecord(data));
                    break;
                }
                case KrakenBlockChar: {
                    NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt, "MetricBTLETranslator: " +
                            "Handling a Kraken AMM measurement");
                    measurements.addAll(new TimeSyncRecords(data, dataContext).getRecords());
                    publishMeasurements();
                    break;
                }
                case ConfigurationChar: {
                    // Each activity handler from here on publishes right after its add method
                    // runs.
                    addConfiguration(new ActivityMonitorConfiguration(data));
                    publishMeasurements();
                    break;
                }
                case SessionChar: {
                    addSession(new ActivitySession(data));
                    publishMeasurements();
                    break;
                }
                case CountsChar: {
                    addCounts(new ActivityMonitorCount(data));
                    publishMeasurements();
                    break;
                }
                case RatesChar: {
                    addRates(new ActivityMonitorRates(data));
                    publishMeasurements();
                    break;
                }
                case AccelerationChar: {
                    addAcceleration(new SensorStatus(data));
                    publishMeasurements();
                    break;
                }
            }
        }
    }

    /**
     * Create a 64-bit integer unique identifier from a byte array.
     * @param sysId Byte array representing a system Id.
     */
    private void setSystemId(byte[] sysId) {
        // Must convert the byte array into a long value for use as a global index.
        systemId = new Long(0);
        // Bytes are read from last to first, so the first byte ends up least significant: {0x01,
        // 0x02} gives 0x0201 = 513. An empty array gives 0. Only the first eight bytes affect the
        // result, because higher ones are shifted out of the long.
        for (int index = sysId.length; index > 0; index--) {
            systemId = (systemId << 8) + (0xFF & sysId[index - 1]);
        }
    }

    /**
     * Adds the battery level taken from the first payload byte.
     * @param data Raw payload of the battery characteristic.
     */
    private void addBatteryLevel(byte[] data) {
        // The level is the first byte, used as a significand with exponent 0. It is stamped with
        // construction time and marked absolute.
        ObservationRecord metric = new ObservationRecord(DeviceUnits.kind1.value,
                2460, dataContext);
        metric.addItem(new IeeeFloat(0, data[0], IeeeFloat.Format.SFLOAT));
        metric.addSubId(544);
        metric.setFlagged(((DeviceInfoImpl)intermediary).isAbsoluteSet());
        metric.setStartTime(startTime, true);
        measurements.add(metric);
        publishMeasurements();
    }

    private void initStartTime() {
        startTime = Calendar.getInstance();
        startTime.setTimeInMillis(System.currentTimeMillis());
    }

    /**
     * Feeds a pedometer response payload to this system's parser. The listener's callbacks add
     * profile and hour records, and any records they added are published.
     */
    private void handleIdtPe128Response(byte[] payload) {
        CommandResponseParser parser;
        // The map lock covers the lookup, creation and removal. Parsing then runs under the parser's
        // own lock, so payloads for one system are parsed one at a time.
        synchronized(idtPe128Parsers) {
            // Use an existing parser object if present, or a new one if not.
            if (!idtPe128Parsers.containsKey(systemId)) {
                // A parser is created on first use for a system. It stays in the map across
                // payloads until a completing callback removes it.
                idtPe128Parsers.put(systemId, new CommandResponseParser());
            }
            parser = idtPe128Parsers.get(systemId);
        }
        NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt, "MetricBTLETranslator: " +
                        "IdtPe128 data length " + payload.length);
        synchronized(parser) {
            parser.parseIndication(payload,
                    new PedometerListener() {
                        @Override
                        public void onDailyTarget(DateTimeRecord targetData) {
                            NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt, "MetricBTLETranslator:" +
                                    " IdtPe128 daily Target data signaled");
                            // The daily target adds no records; it only completes the response and
                            // frees the parser.
                            super.onDailyTarget(targetData);
                            // Data is now fully-formed, so remove this parser.
                            synchronized (idtPe128Parsers) {
                                idtPe128Parsers.remove(systemId);
                            }
                        }

                        @Override
                        public void onUserProfile(CalendarDate profile) {
                            addUserProfile(profile);
                            // Data is now fully-formed, so remove this parser.
                            synchronized (idtPe128Parsers) {
                                idtPe128Parsers.remove(systemId);
                            }
                        }

                        @Override
                        public void onHourDataList(Collection<PedometerHourData> dataList) {
                            NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt, "MetricBTLETranslator:" +
                                    " IdtPe128 Pedometer data signaled");
                            // Every hour in the list is added, and the parser is kept for later
                            // payloads, unlike in the other callbacks.
                            for (PedometerHourData entry : dataList) {
                                addHourData(entry);
                            }
                        }

                        @Override
                        public void onHourDataListAppended(Collection<PedometerHourData> dataList, PedometerHourData appendedData) {
                            NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt, "MetricBTLETranslator:" +
                                    " Handle IdtPe128 Pedometer data final hour");
                            // Ignore the data in the list, but add the appended data.
                            addHourData(appendedData);
                            // And now clear the parser since it has done its job.
                            synchronized (idtPe128Parsers) {
                                idtPe128Parsers.remove(systemId);
                            }
                        }
                    });

            // The size counts every record in this instance's list, which for this payload holds
            // only what the callbacks added.
            NexusAgent.logger.log(Logger.LogLevel.Info, Logger.Component.PcdGatt,
                    "Pe128Callback has handled the indication. There are " + measurements.size() +
                        " new measurements.");
            // Records are published here only if a callback added some.
            if (!measurements.isEmpty()) {
                publishMeasurements();
            }
        }
    }

    /**
     * Post the measurements into the global pending map for this system Id.
     */
    private void publishMeasurements() {
        // Each handler that produces records calls this once per payload. The control point and
        // CGM session start cases never call it.
        if (null != systemId) {
            // The pending map is shared by all translators; addPending locks it for the check and
            // the append.
            PcdMessageGenerator.addPending(systemId, measurements);
        }
    }

    // Public getter for measurements.
    public ArrayList<Observation2> getMeasurements() {
        // Returns the instance's own list, not a copy. After a continued glucose measurement it is
        // empty, and after a glucose context it is the list taken from the pending map.
        return measurements;
    }
}
