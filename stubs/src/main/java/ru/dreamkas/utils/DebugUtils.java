/*
 * Stand-in for an outside helper library, which can't be had here: the debug flag is the
 * system property "debug".
 */
package ru.dreamkas.utils;

public final class DebugUtils {
    private DebugUtils() {
    }

    public static boolean hasDebugFlag() {
        return Boolean.getBoolean("debug");
    }
}
