package com.talnoria.ahd.association;

/**
 * Fixed set of association states. These nine constants are the only
 * instances and can be compared with ==.
 */
public enum AssociationState
{
    DISCONNECTED(0, "DISCONNECTED"),
    UNASSOCIATED(1, "UNASSOCIATED"),
    CONFIGURING(2, "CONFIGURING"),
    WAITING_BOTH(3, "WAITING_BOTH"),
    WAITING_CONFIG(4, "WAITING_CONFIG"),
    WAITING_MDS(5, "WAITING_MDS"),
    OPERATING(6, "OPERATING"),
    OPERATING_PEND(7, "OPERATING_PEND"),
    DISASSOCIATING(8, "DISASSOCIATING");


    /**
     * Codes run from 0 to 8 in declaration order, and each is unique.
     */
    final int code;
    private final String label;
    private AssociationState(int code, String label) {
        this.code = code;
        this.label = label;
    }
    @Override
    public String toString() {
        return label;
    }
}
