/*
 * Stand-in for the Velometrik look-and-feel library, which can't be had here: it installs
 * FlatLaf's dark theme instead.
 */
package de.velometrik.laf;

import com.formdev.flatlaf.FlatDarkLaf;

public final class VelometrikDarkLaf {
    private VelometrikDarkLaf() {
    }

    /** Returns whether the look and feel was installed. */
    public static boolean setup() {
        return FlatDarkLaf.setup();
    }
}
