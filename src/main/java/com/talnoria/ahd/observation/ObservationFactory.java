package com.talnoria.ahd.observation;

import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.asn.MdcCodeFormatter;

public class ObservationFactory {
    /**
     * Casts deviceInfo to DeviceInfoImpl, so any other DeviceInfo implementation throws
     * ClassCastException here and in createMassObservation.
     */
    public static Observation2 createAgeObservation(int  n, TimeSpec timeSpec, DeviceInfo deviceInfo) {
        ObservationRecord observationRecord = new ObservationRecord(DeviceUnits.kind129.value, MdcCodeFormatter.getCode("MDC_HF_AGE").intValue(), deviceInfo.getTimeFormatter());
        IeeeFloat numericValue = new IeeeFloat(0, n, IeeeFloat.Format.FLOAT);
        observationRecord.addItemOnly(numericValue);
        observationRecord.addSubId(MdcCodeFormatter.getCode("MDC_DIM_YR").intValue());
        // applyTo does nothing for a null timeSpec, so the record then has no time set.
        TimeSpec.applyTo(observationRecord, timeSpec);
        observationRecord.setFlagged(((DeviceInfoImpl) deviceInfo).isAbsoluteSet());
        return observationRecord;
    }

    public static Observation2 createMassObservation(int  n, TimeSpec timeSpec, DeviceInfo deviceInfo) {
        ObservationRecord observationRecord = new ObservationRecord(DeviceUnits.kind2.value, MdcCodeFormatter.getCode("MDC_MASS_BODY_ACTUAL").intValue(), deviceInfo.getTimeFormatter());
        // n is halved with integer division before it is stored, so odd inputs lose the half: 150
        // and 151 both give 75.
        IeeeFloat numericValue = new IeeeFloat(-2, n / 2, IeeeFloat.Format.FLOAT);
        observationRecord.addItemOnly(numericValue);
        observationRecord.addSubId(MdcCodeFormatter.getCode("MDC_DIM_KILO_G").intValue());
        TimeSpec.applyTo(observationRecord, timeSpec);
        observationRecord.setFlagged(((DeviceInfoImpl) deviceInfo).isAbsoluteSet());
        return observationRecord;
    }

    /**
     * Unlike age and mass, body length and stride never set the flagged state from the device.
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
        ObservationRecord observationRecord = new ObservationRecord(DeviceUnits.kind129.value, MdcCodeFormatter.getCode("MDC_HF_STRIDE").intValue(), deviceInfo.getTimeFormatter());
        IeeeFloat numericValue = new IeeeFloat(0, n, IeeeFloat.Format.FLOAT);
        observationRecord.addItemOnly(numericValue);
        observationRecord.addSubId(MdcCodeFormatter.getCode("MDC_DIM_CENTI_M").intValue());
        TimeSpec.applyTo(observationRecord, timeSpec);
        return observationRecord;
    }
}
