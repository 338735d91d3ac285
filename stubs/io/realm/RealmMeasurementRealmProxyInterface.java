/* Stand-in for the accessor interface that Realm's annotation processor writes for Observation2 (see Realm.java). */
package io.realm;

public interface RealmMeasurementRealmProxyInterface {
    boolean realmGet$manualEntry();
    void realmSet$manualEntry(boolean value);
    RealmList realmGet$measurements();
    void realmSet$measurements(RealmList value);
    String realmGet$patientUid();
    void realmSet$patientUid(String value);
    String realmGet$string();
    void realmSet$string(String value);
    long realmGet$timeReceived();
    void realmSet$timeReceived(long value);
    long realmGet$timeTaken();
    void realmSet$timeTaken(long value);
    int realmGet$type();
    void realmSet$type(int value);
}
