/*
 * Collects one measurement's values, ids, range, sequence number and timestamp through setters and
 * adders. It hands them back through getters so they can be turned into an observation.
 */
package com.talnoria.ahd.observation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Container for the values, ids, range, sequence number and timestamp of one measurement.
 */
public class MeasurementSet {

	private int sequenceNumber;
	private int maxValue;
	private int minValue;
	/**
	 * The getters return these live lists, so additions made through them change this set.
	 */
	private ArrayList<IeeeFloat> values = new ArrayList<>();
	private ArrayList<Integer> ids = new ArrayList<>();
	/**
	 * Remains null until setTimestamp is called.
	 */
	private Calendar timestamp;

    public MeasurementSet() {

    }

	public List<IeeeFloat> getValues() {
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
	 * Exponent comes before mantissa, the same order as the IeeeFloat constructor.
	 */
	public void addValue(int exponent, int mantissa, IeeeFloat.Format format) {
		// Builds the value with the package-visible IeeeFloat constructor; the format must be
		// given because no default applies.
		values.add(new IeeeFloat(exponent, mantissa, format));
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

    Calendar getTimestamp() {
        return timestamp;
    }
}
