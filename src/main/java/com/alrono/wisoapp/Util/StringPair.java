/*
 * Mutable pair of strings exposed as public fields.
 */
package com.alrono.wisoapp.Util;

public class StringPair {
    public String key;
    public String value;

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
