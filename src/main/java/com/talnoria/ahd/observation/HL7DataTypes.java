package com.talnoria.ahd.observation;

/**
 * Defines a set of messaging related enumerations
 */
public class HL7DataTypes {

    /**
     * Defines the HL7 value types
     */
    public static enum ValueType {
        /**
         * Passed to the ObxSegment constructor. None is used for the sender segment, which carries
         * no value.
         */
        Error, None, NM, CWE, ST, DTM, EI, NA;
    }

}
