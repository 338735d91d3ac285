/*
 * Realm-persisted record for one system, keyed by a numeric id, holding two lists of string
 * records (PCD documents and FHIR bundles) plus a clear flag. Every public getter and setter goes
 * through a realmGet$/realmSet$ accessor, which a managed Realm proxy overrides to read or write
 * the database, while an unmanaged instance just uses the plain fields. The two ...Strings methods
 * flatten a list into plain Java strings for callers that should not depend on Realm types.
 */
package com.talnoria.ahd.material.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmRawRealmProxyInterface;

import com.talnoria.ahd.material.boilerplate.StringRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the PCD documents and FHIR bundles for a single MDS system.
 */
public class MdsSystem extends RealmObject implements RealmRawRealmProxyInterface {

    private long systemId;

    public RealmList<StringRecord> pcdDocuments;

    public RealmList<StringRecord> fhirBundles;

    private boolean clearMds;

    public RealmList<StringRecord> getFhirBundles() {
        return realmGet$fhirBundles();
    }

    /**
     * Builds a new list holding each record's getS() value in list order, so changing the returned
     * list does not touch the stored bundles. The stored list must be non-null, because the loop
     * iterates it directly and would throw NullPointerException otherwise.
     */
    public List<String> getFhirBundlesStrings() {
        List<String> lst = new ArrayList<>();

        for (StringRecord sr : getFhirBundles())
            lst.add(sr.getS());

        return lst;
    }

    public RealmList<StringRecord> getPcdDocuments() {
        return realmGet$pcdDocuments();
    }

    /**
     * Same flattening as getFhirBundlesStrings, applied to the PCD documents, with the same
     * non-null requirement on the stored list.
     */
    public List<String> getPcdDocumentsStrings() {
        List<String> lst = new ArrayList<>();

        for (StringRecord sr : getPcdDocuments())
            lst.add(sr.getS());

        return lst;
    }

    public long getSystemId() {
        return realmGet$systemId();
    }

    public boolean isClearMds() {
        return realmGet$clearMds();
    }

    public void setClearMds(boolean clearMds) {
        realmSet$clearMds(clearMds);
    }

    public void setFhirBundles(RealmList<StringRecord> fhirBundles) {
        realmSet$fhirBundles(fhirBundles);
    }

    public void setPcdDocuments(RealmList<StringRecord> pcdDocuments) {
        realmSet$pcdDocuments(pcdDocuments);
    }

    public void setSystemId(long systemId) {
        realmSet$systemId(systemId);
    }

    @Override
    public boolean realmGet$clearMds() {
        return clearMds;
    }

    @Override
    public void realmSet$clearMds(boolean value) {
        clearMds = value;
    }

    @Override
    public RealmList realmGet$fhirBundles() {
        return fhirBundles;
    }

    @Override
    public void realmSet$fhirBundles(RealmList value) {
        fhirBundles = value;
    }

    @Override
    public RealmList realmGet$pcdDocuments() {
        return pcdDocuments;
    }

    @Override
    public void realmSet$pcdDocuments(RealmList value) {
        pcdDocuments = value;
    }

    @Override
    public long realmGet$systemId() {
        return systemId;
    }

    @Override
    public void realmSet$systemId(long value) {
        systemId = value;
    }
}
