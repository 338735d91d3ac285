package com.talnoria.ahd.mder;

/**
 * Encodes an integer type of the MDER format.
 */
public abstract class IntegerValue implements Encodable, Comparable {
    
    public final int compareValue(IntegerValue o2) {
        return (int) (value() - o2.value());
    }

    /**
     * Returns a value, either signed or unsigned.
     * @return the value
     */
    public abstract long value();

    public int compareTo(Object o) {
        return compareValue((IntegerValue)o);
    }

    /**
     * Only values are compared, so signed and unsigned instances holding the same number are
     * equal.
     */
    public final boolean equals(Object other) { return other instanceof IntegerValue && value() == ((IntegerValue)other).value(); }
    
    /**
     * Matches equals by hashing the value the way Long.hashCode does.
     */
    public int hashCode() { long l1 = value(); return (int) (l1 ^ (l1 >>> 32)); }

    public final String toString() { return String.valueOf(value()); }
    
}
