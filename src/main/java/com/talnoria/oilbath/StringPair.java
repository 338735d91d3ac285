/*
 * A mutable pair of two strings whose setters return this, so calls can be chained, as in new
 * StringPair().setFirst(a).setSecond(b).
 */
package com.talnoria.oilbath;

public class StringPair {

    private String first, second;

    /**
     * Leaves both values null.
     */
    public StringPair(){}

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public StringPair setFirst(String first) {
        this.first = first;
        return this;
    }

    public String getFirst(){ return first; }

    public StringPair setSecond(String second) {
        this.second = second;
        return this;
    }

    public String getSecond(){ return second; }


}
