package com.talnoria.ahd.mder;

import java.math.BigDecimal;

/**
 * Encodes an MDER number as a significand and a decimal exponent.
 * With an exponent of zero, a special code may stand for one of
 * the special values instead.
 */
public abstract class Real implements Encodable, Comparable {

    // special codes, used when the exponent is zero
    private static final int F_INFP = 0;
    private static final int F_NAN = 1;
    private static final int F_NRES = 2;
    private static final int F_RESERVED = 3;
    private static final int F_INFM = 4;
    
    /**
     * Compares this instance to another number according to the Double.compare
     * method.
     * 
     * @param o2 the other value
     * @return -1, 0 or 1 if this is lesser, equal or greater than <i>o2</i>
     */
    public final int compareValue(Real o2) {
        // Double.compare ranks every NaN-valued code as equal and above positive infinity, and
        // puts -0.0 below 0.0.
        return Double.compare(toDouble(), o2.toDouble());
    }

    public abstract int exponent();
    
    public abstract int significand();
    
    protected abstract int specialCode();
    
    public int compareTo(Object o) {
        // A non-Real argument fails with ClassCastException.
        return compareValue((Real)o);
    }
    
    /**
     * Computes the value of a MDER Real number.  The
     * value is significand <tt>*&nbsp;10<sup>exp</sup></tt>.
     * Special values are converted to infinities or NaN.
     * Note that the MDER format might represent values 
     * that are outside of the final result's range.
     * 
     * @return the double precision value of the number
     */
    public final double toDouble() {
        int exp = exponent();
        // Special codes are consulted only when the exponent is zero; any other code falls through
        // to the plain value.
        if (exp == 0) 
            switch (specialCode()) {
                case F_NAN:      return Double.NaN;
                case F_INFP:     return Double.POSITIVE_INFINITY;
                case F_INFM:     return Double.NEGATIVE_INFINITY;
                case F_RESERVED: return Double.NaN;
                case F_NRES:     return Double.NaN;
                default:         /*fall*/;
            }
        // Computed in double, so large significands or exponents lose precision or become
        // infinite; 123 with exponent -2 gives about 1.23.
        return significand() * Math.pow(10, exp);
    }
    
    /**
     * Determines if the special code lies outside the range
     * of the special values.
     * @return true if the special code is below 0 or above 4
     */
    public final boolean isSpecial() {
        int sc = specialCode();
        return sc < 0 || sc > F_INFM;
    }

    /**
     * Returns the value as a string.  If the value is
     * one of the special values, a label is returned instead. All non-special
     * values are returned in a decimal format, never scientific.
     * @return the special value, or the underlying encoded value as a decimal.
     */
    public final String toString() {
        int exp = exponent();
        int sig = significand();
        if (exp == 0) 
            switch (specialCode()) {
                case F_RESERVED: return "(reserved)";
                case F_NAN:      return "(NaN)";
                case F_NRES:     return "(NRes)";
                case F_INFM:     return "(-INF)";
                case F_INFP:     return "(+INF)";
                // With a zero exponent the significand alone is the value.
                default:         return String.valueOf(sig);
            } 
        // Exponents 1 to 5 append zeros: 12 with exponent 3 gives "12000".
        if (exp >= 0 && exp <= SCALE.length())
            return sig + SCALE.substring(0,exp);
        // Other exponents go through BigDecimal: 12 with exponent -2 gives "0.12".
        return BigDecimal.valueOf(sig, -exp).toPlainString();
            
    }
    private static final String SCALE = "00000";

}
