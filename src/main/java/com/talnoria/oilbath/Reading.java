/*
 * Built either from explicit arguments or from a decoded Record, whose attributes are read through
 * AttributeCodecs to give the code, scale, index, label and limits. Sample values are copied in
 * later by setValues.
 */
package com.talnoria.oilbath;

import com.talnoria.ahd.asn.AsnTypes;
import com.talnoria.ahd.asn.DeviceUnits;
import com.talnoria.ahd.asn.Record;
import com.talnoria.ahd.attribute.AttributeCodecs;

/* Normal MDDS data to view as a labeled, scaled reading:
 *  label (with units), index, scale, max, min, range and Double [] values for graphing.
 */
public class Reading {
    private int code;
    private float scale;
    private int index;
    private double max = 0;
    private double min = 0;
    private double range = 0;
    private String label = "";
    /**
     * Only the explicit constructor changes this; a Reading built from a Record keeps 15.
     */
    private int precision = 15;
    private Double values[];
    /**
     * The Record constructor leaves this false.
     */
    private boolean enabled = false;

    Reading(int code, int index, float scale, double min, double max, double range, final String label, final String nomencl, int precision, boolean enabled) {
        this.code = code;
        this.index = index;
        this.scale = scale;
        this.min = min;
        this.max = max;
        this.range = range;
        this.label = label + " " + nomencl;
        this.precision = precision;
        this.enabled = enabled;
    }

    Reading(Record<?> metric) {
        code = metric.getHeader().value;
        // The attribute is divided by 8, so a stored 12 gives a scale of 1.5.
        scale = metric.getBody(AttributeCodecs.attribute2445Codec).value / 8f;

        index = metric.getBody(AttributeCodecs.saSpecificationCodec).intBase2.value;
        label = DeviceUnits.getUnit(metric.getBody(AttributeCodecs.typeCodec).first, metric.getBody(AttributeCodecs.typeCodec).second);
        label += " " + DeviceUnits.getUnit(DeviceUnits.kind4, metric.getBody(AttributeCodecs.attribute2454Codec));

        // Range attributes are tried in order: the I8 codec, then the I16 codec, then
        // attribute2416Codec. The first non-null one sets min and max. If none is present the
        // constructor returns early, and min, max and range stay 0.
        AsnTypes.RealPairWithSmallInts rangeSpec8 = metric.getBody(AttributeCodecs.scaleAndRangeSpecificationI8Codec);
        if (rangeSpec8 == null) {
            AsnTypes.RealPairWithInts rangeSpec16 = metric.getBody(AttributeCodecs.scaleAndRangeSpecificationI16Codec);
            if (rangeSpec16 == null) {
                AsnTypes.RealPairWithLongs rangeSpec32 = metric.getBody(AttributeCodecs.attribute2416Codec);
                if (rangeSpec32 == null) return;
                min = rangeSpec32.first.toDouble();
                max = rangeSpec32.second.toDouble();
            } else {
                min = rangeSpec16.first.toDouble();
                max = rangeSpec16.second.toDouble();
            }
        } else {
            min = rangeSpec8.first.toDouble();
            max = rangeSpec8.second.toDouble();
        }
        // Example: min -10 and max 40 give a range of 50.
        range = max - min;
    }

    public void setValues(final Double[] values) {
        // Locks the caller's array while copying. The stored array is a new one holding the same
        // Double objects.
        synchronized (values) {
            this.values = new Double[values.length];
            for (int i = 0; i < values.length; i++)
                this.values[i] = values[i];
        }
    }

    /**
     * @return The values
     */
    public Double[] getValues() {
        // Returns the stored array itself, which is null until setValues is called.
        return values;
    }


    public int getPrecision() {
        return precision;
    }

    public int getCode() {
        return code;
    }

    public float getScale() {
        return scale;
    }

    public int getIndex() {
        return index;
    }

    public double getMax() {
        return max;
    }

    public double getMin() {
        return min;
    }

    public double getRange() {
        return range;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLabel() {
        return label;
    }
}
