/*
 * Realm-persisted single reading for a patient: a human-readable text form, a list of measurement
 * items, an integer type code, two millisecond timestamps and a manual-entry flag. Public getters
 * and setters pass through realmGet$/realmSet$ accessors, which a managed Realm proxy overrides to
 * reach the database, while an unmanaged instance uses the fields directly.
 * RealmHelper.addObservation fills one in a single transaction and links it to a patient only by
 * storing the patient's uid string, not an object reference.
 */
package com.talnoria.ahd.material.model;

import io.realm.RealmList;
import io.realm.RealmMeasurementRealmProxyInterface;
import io.realm.RealmObject;

import java.util.List;

public class Observation2 extends RealmObject implements RealmMeasurementRealmProxyInterface {

    //Human readable representation
    private String string;

    private RealmList<MeasurementItem> measurements;

    /**
     * Integer type code; RealmHelper stores -1 here when it is given a null AsnTypes.Code.
     */
    private int type;

    //When the measurement was taken
    private long timeTaken;

    //When we received it (local phone time on reception)
    private long timeReceived;

    //The patient (match their Patient UID)
    private String patientUid;

    /**
     * True when the caller of RealmHelper.addObservation marked the reading as typed in; the
     * AsnTypes.Code overload always passes false.
     */
    private boolean manualEntry;

    /**
     * Returns the stored RealmList itself, typed as List, rather than a copy, so edits through it
     * change the stored measurements.
     */
    public List<MeasurementItem> getMeasurements() {
        return realmGet$measurements();
    }

    public String getPatientUid() {
        return realmGet$patientUid();
    }

    public String getString() {
        return realmGet$string();
    }

    public long getTimeReceived() {
        return realmGet$timeReceived();
    }

    /**
     * Epoch milliseconds, or 0 when RealmHelper was given no Calendar for the time taken.
     */
    public long getTimeTaken() {
        return realmGet$timeTaken();
    }

    public int getType() {
        return realmGet$type();
    }

    public boolean isManualEntry() {
        return realmGet$manualEntry();
    }

    public void setManualEntry(boolean manualEntry) {
        realmSet$manualEntry(manualEntry);
    }

    public void setMeasurements(RealmList<MeasurementItem> measurements) {
        realmSet$measurements(measurements);
    }

    public void setPatientUid(String patientUid) {
        realmSet$patientUid(patientUid);
    }

    public void setString(String string) {
        realmSet$string(string);
    }

    public void setTimeReceived(long timeReceived) {
        realmSet$timeReceived(timeReceived);
    }

    public void setTimeTaken(long timeTaken) {
        realmSet$timeTaken(timeTaken);
    }

    public void setType(int type) {
        realmSet$type(type);
    }

    /**
     * Shows the stored text form; returns null when setString was never called, since the field
     * starts out null.
     */
    @Override
    public String toString() {
        return getString();
    }

    @Override
    public boolean realmGet$manualEntry() {
        return manualEntry;
    }

    @Override
    public void realmSet$manualEntry(boolean value) {
        manualEntry = value;
    }

    @Override
    public RealmList realmGet$measurements() {
        return measurements;
    }

    @Override
    public void realmSet$measurements(RealmList value) {
        measurements = value;
    }

    @Override
    public String realmGet$patientUid() {
        return patientUid;
    }

    @Override
    public void realmSet$patientUid(String value) {
        patientUid = value;
    }

    @Override
    public String realmGet$string() {
        return string;
    }

    @Override
    public void realmSet$string(String value) {
        string = value;
    }

    @Override
    public long realmGet$timeReceived() {
        return timeReceived;
    }

    @Override
    public void realmSet$timeReceived(long value) {
        timeReceived = value;
    }

    @Override
    public long realmGet$timeTaken() {
        return timeTaken;
    }

    @Override
    public void realmSet$timeTaken(long value) {
        timeTaken = value;
    }

    @Override
    public int realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$type(int value) {
        type = value;
    }
}
