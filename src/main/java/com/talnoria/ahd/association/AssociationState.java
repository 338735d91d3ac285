package com.talnoria.ahd.association;

/**
 * Fixed set of association states. The constructor is private, so these nine instances are the
 * only ones and can be compared with ==.
 */
public final class AssociationState
{
    public static final AssociationState DISCONNECTED =
        new AssociationState(0, "DISCONNECTED");

    public static final AssociationState UNASSOCIATED =
        new AssociationState(1, "UNASSOCIATED");

    public static final AssociationState CONFIGURING =
        new AssociationState(2, "CONFIGURING");

    public static final AssociationState WAITING_BOTH =
        new AssociationState(3, "WAITING_BOTH");

    public static final AssociationState WAITING_CONFIG =
        new AssociationState(4, "WAITING_CONFIG");

    public static final AssociationState WAITING_MDS =
        new AssociationState(5, "WAITING_MDS");

    public static final AssociationState OPERATING =
        new AssociationState(6, "OPERATING");

    public static final AssociationState OPERATING_PEND =
        new AssociationState(7, "OPERATING_PEND");

    public static final AssociationState DISASSOCIATING =
            new AssociationState(8, "DISASSOCIATING");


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
