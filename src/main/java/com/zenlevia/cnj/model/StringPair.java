/*
 * Both strings are set once in the constructor. There are no setters, so a pair cannot change
 * afterwards.
 */
package com.zenlevia.cnj.model;

/**
 * POJO to hold a pair of strings.
 */

public class StringPair {

    private String first;
    private String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getSecond() {
        return this.second;
    }

    public String getFirst() {
        return this.first;
    }
}
