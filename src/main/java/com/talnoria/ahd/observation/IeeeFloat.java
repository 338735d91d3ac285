/*
 * Holds a device value as an exponent and mantissa pair tagged with FLOAT or SFLOAT format. It
 * recognizes the reserved special values by matching exponent, mantissa and format exactly against
 * the shared constants. For display it reads the exponent and significand and maps special codes
 * to labels; otherwise it renders the mantissa as a decimal string scaled by a power of ten.
 */
package com.talnoria.ahd.observation;

import com.talnoria.ahd.mder.MderWriter;
import com.talnoria.ahd.mder.OverflowException;
import com.talnoria.ahd.mder.Real;

/**
 * Container for a device reported value in FLOAT or SFLOAT form.
 * Recognizes the special values:
 * Nan
 * NRes
 * PInf
 * NInf
 * Reserved
 */

public class IeeeFloat extends Real {

    public static final IeeeFloat SFLOAT_NAN         = new IeeeFloat(0, 0x7FF, Format.SFLOAT);
    public static final IeeeFloat SFLOAT_NRES        = new IeeeFloat(0, 0x800, Format.SFLOAT);
    public static final IeeeFloat SFLOAT_PINF        = new IeeeFloat(0, 0x7FE, Format.SFLOAT);
    public static final IeeeFloat SFLOAT_NINF        = new IeeeFloat(0, 0x802, Format.SFLOAT);
    public static final IeeeFloat SFLOAT_RESERVED    = new IeeeFloat(0, 0x801, Format.SFLOAT);

    public static final IeeeFloat FLOAT_NAN         = new IeeeFloat(0, 0x7FFFFF, Format.FLOAT);
    public static final IeeeFloat FLOAT_NRES        = new IeeeFloat(0, 0x800000, Format.FLOAT);
    public static final IeeeFloat FLOAT_PINF        = new IeeeFloat(0, 0x7FFFFE, Format.FLOAT);
    public static final IeeeFloat FLOAT_NINF        = new IeeeFloat(0, 0x800002, Format.FLOAT);
    public static final IeeeFloat FLOAT_RESERVED    = new IeeeFloat(0, 0x800001, Format.FLOAT);

    public enum SpecialValue {
        NAN,
        NRes,
        PINF,
        NINF,
        Reserved
    }

    public enum Format {
        FLOAT,
        SFLOAT
    }

	private int mantissa;
	private int exponent;
    private Format format;

	protected IeeeFloat(int exponent, int mantissa, Format format) {
		this.mantissa = mantissa;
		this.exponent = exponent;
        this.format = format;
	}

	@Override
	public int significand() {
		return this.mantissa;
	}

    public void shiftExponent(int places) {
        this.exponent += places;
    }

	@Override
	public int exponent() {
		return this.exponent;
	}

    @Override
    protected int specialCode() {
        // Offsets the masked mantissa so the five special mantissas map to 0 through 4, e.g.
        // SFLOAT 0x7FE gives 0 and 0x802 gives 4; ordinary mantissas give other codes.
        return (format == Format.SFLOAT) ? (mantissa & 0x00000FFF) - 0x7FE : (mantissa & 0x00FFFFFF) - 0x7FFFFE;
    }

    @Override
    public void encode(MderWriter writer) throws OverflowException {

    }

    @Override
    public boolean equals(Object val) {
        // Values of different format never match, even when mantissa and exponent agree.
        return ((val instanceof  IeeeFloat) &&
                ((IeeeFloat)val).format == this.format &&
                ((IeeeFloat)val).mantissa == this.mantissa &&
                ((IeeeFloat)val).exponent == this.exponent );
    }

    public SpecialValue getSpecialValue() {

        // Stays null when the value matches none of the ten constants, so callers must handle a
        // null result for ordinary numbers.
        SpecialValue returnValue = null;

        if(this.equals(FLOAT_NAN) || this.equals(SFLOAT_NAN)) {
            returnValue = SpecialValue.NAN;
        } else if ((this.equals(FLOAT_NRES) || this.equals(SFLOAT_NRES))) {
            returnValue = SpecialValue.NRes;
        } else if((this.equals(FLOAT_PINF) || this.equals(SFLOAT_PINF))) {
            returnValue = SpecialValue.PINF;
        } else if((this.equals(FLOAT_NINF) || this.equals(SFLOAT_NINF))) {
            returnValue = SpecialValue.NINF;
        } else if((this.equals(FLOAT_RESERVED) || this.equals(SFLOAT_RESERVED))) {
            returnValue = SpecialValue.Reserved;
        }

        return returnValue;
    }

    public final String toDisplayString() {
        int exp = exponent();
        int mant = significand();
        // Special codes are checked only at exponent zero; codes 2 and 3 both become OTH, and any
        // other code falls through to the numeric rendering below.
        switch (exp) {
            case 0:
                switch (specialCode()) {
                    case 0:
                        return "PINF";
                    case 1:
                        return "NAN";
                    case 2:
                        return "OTH";
                    case 3:
                        return "OTH";
                    case 4:
                        return "NINF";
                }
        }
        StringBuilder buf = new StringBuilder();
        buf.append(Math.abs(mant));
        if (exp < 0) {
            int len = buf.toString().length();
            // Left-pads with zeros until there are -exp + 1 digits, so at least one digit precedes
            // the point; len is taken once, before padding. Example: mant 5, exp -3 pads to 0005,
            // then the point goes at index 1, giving 0.005.
            for (int i = -exp + 1; len < i; i--) {
                buf.insert(0, "0");
            }
            buf.insert(buf.toString().length() + exp, ".");
        } else {
            // Non-negative exponents append exp zeros, e.g. mant 12, exp 2 gives 1200.
            buf.append("0000000000000000", 0, exp);
        }
        // The sign removed by Math.abs above is restored here.
        return (mant < 0) ? "-" + buf : buf.toString();
    }
}
