package com.valnetra.server.utils;

public class Utils {
    /**
     * True for null or the empty string.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
