package com.talnoria.ahd.observation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Container for the values, ids, range, sequence number and timestamp of one measurement.
 */
public class MeasurementSet {

	/**
	 * The numbers default to 0 and the timestamp to null until set. Nothing checks that min <=
	 * max.
	 */
	private int sequenceNumber;
	private int maxValue;
	private int minValue;
	private ArrayList<NumericValue> values = new ArrayList<>();
	private ArrayList<Integer> ids = new ArrayList<>();
	private Calendar timestamp;

    public MeasurementSet() {

    }

	/**
	 * The live list is returned, so callers that add to it change this set.
	 */
	public List<NumericValue> getValues() {
		return values;
	}

	public void setSequenceNumber(int sequence) {
		this.sequenceNumber = sequence;
	}

	public void setRange(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	/**
	 * Exponent comes before mantissa, the same order as the NumericValue constructor.
	 */
	public void addValue(int exponent, int mantissa, NumericValue.NumericFormat format) {
		values.add(new NumericValue(exponent, mantissa, format));
	}

	public void setTimestamp(Calendar time) {
		this.timestamp = time;
	}

	public List<Integer> getIds(){return ids;}

	public void addId(int id) {ids.add(id);}

    @SuppressWarnings("unused")
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    @SuppressWarnings("unused")
    public int getMaxValue() {
        return maxValue;
    }

    @SuppressWarnings("unused")
    public int getMinValue() {
        return minValue;
    }

    /**
     * Package-private; null until setTimestamp is called.
     */
    Calendar getTimestamp() {
        return timestamp;
    }
}
