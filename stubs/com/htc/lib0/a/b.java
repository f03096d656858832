package com.htc.lib0.a;

/**
 * Stand-in for a theme of the maker's theme library (see a): with no theme service, every key
 * reads as the default that the caller gives.
 */
public class b {
    public String a(String key, String defaultValue) {
        return defaultValue;
    }
}
