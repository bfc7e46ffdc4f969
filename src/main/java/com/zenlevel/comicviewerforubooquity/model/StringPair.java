/*
 * Mutable pair of two strings; it has no constructor of its own, so both start null until set.
 */
package com.zenlevel.comicviewerforubooquity.model;

public class StringPair {

    private String first;
    private String second;

    //getters
    public String getFirst() {
        return this.first;
    }

    public String getSecond() {
        return this.second;
    }

    //setters
    public void setFirst(String first) {
        this.first = first;
    }

    public void setSecond(String second) {
        this.second = second;
    }
}
