/* Stand-in for the accessor interface that Realm's annotation processor writes for Patient2 (see Realm.java). */
package io.realm;

import java.util.Date;

public interface PatientRealmProxyInterface {
    Date realmGet$dateOfBirth();
    void realmSet$dateOfBirth(Date value);
    byte[] realmGet$face();
    void realmSet$face(byte[] value);
    String realmGet$firstName();
    void realmSet$firstName(String value);
    String realmGet$idNumber();
    void realmSet$idNumber(String value);
    int realmGet$index();
    void realmSet$index(int value);
    String realmGet$lastName();
    void realmSet$lastName(String value);
    String realmGet$middleName();
    void realmSet$middleName(String value);
    String realmGet$password();
    void realmSet$password(String value);
    String realmGet$prefix();
    void realmSet$prefix(String value);
    String realmGet$suffix();
    void realmSet$suffix(String value);
    String realmGet$assigningAuthorityId();
    void realmSet$assigningAuthorityId(String value);
    String realmGet$assigningAuthorityType();
    void realmSet$assigningAuthorityType(String value);
    String realmGet$uid();
    void realmSet$uid(String value);
}
