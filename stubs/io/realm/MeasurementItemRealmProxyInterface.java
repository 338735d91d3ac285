/* Stand-in for the accessor interface that Realm's annotation processor writes for MeasurementItem (see Realm.java). */
package io.realm;

public interface MeasurementItemRealmProxyInterface {
    boolean realmGet$glanceable();
    String realmGet$key();
    String realmGet$unit();
    int realmGet$value();
    void realmSet$glanceable(boolean glanceable);
    void realmSet$key(String key);
    void realmSet$unit(String unit);
    void realmSet$value(int value);
}
