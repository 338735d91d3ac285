/*
 * Holds a person's identifier, name, extra data (empty by default) and flag (false by default),
 * with equality based on their string forms.
 */
package com.talnoria.ahd.observation;

/**
 * Represents person information
 */
public class PersonRecord {
    private CompositeIdentifier identifier;
    private DeviceIdentity personName;
    private String extraData = "";
    private boolean flagged = false;

    public PersonRecord (CompositeIdentifier personId,
            DeviceIdentity name) {
        this.identifier = personId;
        this.personName = name;
    }

    
    public CompositeIdentifier getIdentifier() {
        return this.identifier;
    }

    public DeviceIdentity getPersonName() {
        return this.personName;
    }

    public String getExtraData() {
        return this.extraData;
    }

    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof PersonRecord) {
            PersonRecord compare = (PersonRecord)o;
            // Identifier and name are compared through toString, so both records need them
            // non-null or this throws NullPointerException; extraData and flagged must match too.
            if (this.identifier.toString().equals(
                        compare.identifier.toString())) {
                if (this.personName.toString().equals(
                            compare.personName.toString())) {
                    if (this.extraData.equals(
                                compare.extraData)) {
                        if (this.flagged == compare.flagged) {
                            result = true;
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Uses only identifier and name strings, so records equal under equals share a hash code.
        return identifier.toString().hashCode() +
            personName.toString().hashCode();
    }
}
