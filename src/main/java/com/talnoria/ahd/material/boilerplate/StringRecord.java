/*
 * A Realm-persisted object holding a single string field s, accessed through its getter and
 * setter.
 */
package com.talnoria.ahd.material.boilerplate;

import io.realm.RealmObject;

public class StringRecord extends RealmObject {

    private String s;

    public String getS() {
        return s;
    }

    public void setS(String s) {
        this.s = s;
    }
}
