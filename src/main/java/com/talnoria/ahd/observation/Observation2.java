/*
 * Declares read access to a single observation: its times, numeric values as IeeeFloat or Double,
 * code, index and flag lists, and status checks. The record builders in this package create
 * ObservationRecord objects and add them to lists of this type, so ObservationRecord has to
 * implement it. Callers reach the built observations only through these getters, after a builder's
 * getRecords hands them the list.
 */
package com.talnoria.ahd.observation;

import java.util.Calendar;
import java.util.List;

/**
 * Observation2 gives read access to the fields of an observation built from device data.
 */
public interface Observation2 {

    List<Integer> getIndexList();

    Integer getIndex();

    List<Integer> getSubIndexList();

    IeeeFloat getPulseValue();

    List<IeeeFloat> getValueList();

    List<Double> getDoubleList();

    Long getBaseMillis();

    Integer getUnitCode();

    String getName();

    Integer getCount();

    List<Integer> getFlagList();

    IeeeFloat getSystolicValue();

    IeeeFloat getDiastolicValue();

    List<Integer> getCodeList();

    List<Integer> getSeqList();

    Calendar getStartTime();

    Long getOffsetMillis();

    Calendar getEndTime();

    Long getExpiry();

    Long getDurationMillis();

    Integer getLength();

    Integer getRank();

    IeeeFloat[] getValueArray();

    String[] getStringArray();

    String getText();

    TimeConverter getDevice();

    int getVersion();

    Integer getRecordType();

    boolean isValid();

    boolean isComplete();

    boolean isCompressed();

    boolean isTrusted();

    boolean isAbnormal();

    boolean isRetry();

    boolean hasFlags();

    Integer getBatch();

    boolean hasTimestamp();

    int getSequenceNumber();

    boolean isFinal();

    Integer getStep();

    Integer getGroup();

    Integer getOrder();

    Integer getPeriod();

    String getLabel();

    String getDescription();

    Calendar getCreatedTime();

    Calendar getUpdatedTime();

    Long getTimestampMillis();

    Integer getKind();

    Integer getSlot();

    Integer getPriority();
}
