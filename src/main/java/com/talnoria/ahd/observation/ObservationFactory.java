/*
 * Static builders, each wrapping one measurement in an ObservationRecord. Each picks a partition
 * and term code, adds the value, attaches a unit sub-id and applies the timestamp from a TimeSpec.
 * Age and mass also copy a flag from the device info, which must be a DeviceInfoImpl or the cast
 * throws ClassCastException. The sample-array builder instead finds its device from a system id
 * and queues the finished record with PcdMessageGenerator.
 */
package com.talnoria.ahd.observation;

import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.asn.MdcCodeFormatter;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ObservationFactory {
    public static Observation2 createAgeObservation(int  n, TimeSpec timeSpec, DeviceInfo deviceInfo) {
        ObservationRecord observationRecord = new ObservationRecord(DeviceUnits.kind129.value, MdcCodeFormatter.getCode("MDC_HF_AGE").intValue(), deviceInfo.getTimeFormatter());
        // n is written as-is with exponent 0, so 42 stays 42 in year units.
        IeeeFloat numericValue = new IeeeFloat(0, n, IeeeFloat.Format.FLOAT);
        observationRecord.addItemOnly(numericValue);
        observationRecord.addSubId(MdcCodeFormatter.getCode("MDC_DIM_YR").intValue());
        TimeSpec.applyTo(observationRecord, timeSpec);
        // Only the age and mass builders set this flag; the length and stride builders never touch
        // it.
        observationRecord.setFlagged(((DeviceInfoImpl) deviceInfo).isAbsoluteSet());
        return observationRecord;
    }

    public static Observation2 createMassObservation(int  n, TimeSpec timeSpec, DeviceInfo deviceInfo) {
        ObservationRecord observationRecord = new ObservationRecord(DeviceUnits.kind2.value, MdcCodeFormatter.getCode("MDC_MASS_BODY_ACTUAL").intValue(), deviceInfo.getTimeFormatter());
        // n counts steps of 0.005 kg, stored exactly as n * 5 with exponent -3: 151 gives 0.755.
        IeeeFloat numericValue = new IeeeFloat(-3, n * 5, IeeeFloat.Format.FLOAT);
        observationRecord.addItemOnly(numericValue);
        observationRecord.addSubId(MdcCodeFormatter.getCode("MDC_DIM_KILO_G").intValue());
        TimeSpec.applyTo(observationRecord, timeSpec);
        observationRecord.setFlagged(((DeviceInfoImpl) deviceInfo).isAbsoluteSet());
        return observationRecord;
    }

    /**
     * Same shape as the mass builder, but in whole centimetres with exponent 0, so 172 stays 172
     * cm, and no flag is set.
     */
    public static Observation2 createBodyLengthObservation(int  n, TimeSpec timeSpec, DeviceInfo deviceInfo) {
        ObservationRecord observationRecord = new ObservationRecord(DeviceUnits.kind2.value, MdcCodeFormatter.getCode("MDC_LEN_BODY_ACTUAL").intValue(), deviceInfo.getTimeFormatter());
        IeeeFloat numericValue = new IeeeFloat(0, n, IeeeFloat.Format.FLOAT);
        observationRecord.addItemOnly(numericValue);
        observationRecord.addSubId(MdcCodeFormatter.getCode("MDC_DIM_CENTI_M").intValue());
        TimeSpec.applyTo(observationRecord, timeSpec);
        return observationRecord;
    }

    public static Observation2 createStrideObservation(int  n, TimeSpec timeSpec, DeviceInfo deviceInfo) {
        // Stride uses the same centimetre unit as body length but the kind129 partition, like age.
        ObservationRecord observationRecord = new ObservationRecord(DeviceUnits.kind129.value, MdcCodeFormatter.getCode("MDC_HF_STRIDE").intValue(), deviceInfo.getTimeFormatter());
        IeeeFloat numericValue = new IeeeFloat(0, n, IeeeFloat.Format.FLOAT);
        observationRecord.addItemOnly(numericValue);
        observationRecord.addSubId(MdcCodeFormatter.getCode("MDC_DIM_CENTI_M").intValue());
        TimeSpec.applyTo(observationRecord, timeSpec);
        return observationRecord;
    }

    /**
     * A sample array of one type, its partition in the upper 16 bits and its term code in the
     * lower, numbered count and sampled every samplePeriod microseconds, from the device
     * registered under systemId, written with two decimals as the BTLE accelerometer's samples are.
     * Like the BTLE translator's records, it is added to that device's pending observations.
     */
    public static Observation2 createSampleArrayObservation(Long systemId, int type, List<Double> samples, int count,
                                                            long samplePeriod, Calendar time) {
        DeviceInfo deviceInfo = PcdMessageGenerator.getPerson(systemId);
        if (deviceInfo == null) {
            throw new IllegalArgumentException("No MDSIntermediary associated with this system Id.");
        }
        // The packed type is split unsigned: 0x00021234 gives partition 2 and term code 0x1234,
        // which is 4660.
        ObservationRecord observationRecord = new ObservationRecord(type >>> 16, type & 0xFFFF, deviceInfo.getTimeFormatter());
        for (Double sample : samples) {
            // Samples are added in list order. Count and elapsed time are set on their own, so
            // count is not taken from the list size.
            observationRecord.addSample(sample);
        }
        observationRecord.setCount(count);
        observationRecord.setElapsedTime(samplePeriod);
        observationRecord.setDecimals(2);
        // With no sensor time, this TimeSpec can only carry the calendar. A null time leaves every
        // flag false, and then applyTo sets no start time.
        TimeSpec.applyTo(observationRecord, new TimeSpec(null, time));
        // Queuing comes last, so the pending record already carries its samples, count, period and
        // start time.
        PcdMessageGenerator.addPending(systemId, Collections.singletonList(observationRecord));
        return observationRecord;
    }
}
