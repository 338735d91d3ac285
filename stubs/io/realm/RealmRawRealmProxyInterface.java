/* Stand-in for the accessor interface that Realm's annotation processor writes for MdsSystem (see Realm.java). */
package io.realm;

public interface RealmRawRealmProxyInterface {
    boolean realmGet$clearMds();
    void realmSet$clearMds(boolean value);
    RealmList realmGet$fhirBundles();
    void realmSet$fhirBundles(RealmList value);
    RealmList realmGet$pcdDocuments();
    void realmSet$pcdDocuments(RealmList value);
    long realmGet$systemId();
    void realmSet$systemId(long value);
}
