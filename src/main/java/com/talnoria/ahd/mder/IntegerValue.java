package com.talnoria.ahd.mder;

/**
 * Encodes an integer type of the MDER format.
 */
public abstract class IntegerValue implements Encodable, Comparable<IntegerValue> {
    
    public final int compareValue(IntegerValue o2) {
        return Long.compare(longValue(), o2.longValue());
    }

    /**
     * Returns a value, either signed or unsigned.
     * @return the value
     */
    public abstract long longValue();

    public int compareTo(IntegerValue o) {
        return compareValue(o);
    }

    /**
     * Only values are compared, so signed and unsigned instances holding the same number are
     * equal.
     */
    public final boolean equals(Object other) { return other instanceof IntegerValue && longValue() == ((IntegerValue)other).longValue(); }
    
    /**
     * Matches equals by hashing the value the way Long.hashCode does.
     */
    public int hashCode() { long l1 = longValue(); return (int) (l1 ^ (l1 >>> 32)); }

    public final String toString() { return String.valueOf(longValue()); }
    
}
