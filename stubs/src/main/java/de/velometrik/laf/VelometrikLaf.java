/*
 * Stand-in for the Velometrik look-and-feel library, which can't be had here: it installs
 * FlatLaf's light theme instead.
 */
package de.velometrik.laf;

import com.formdev.flatlaf.FlatLightLaf;

public final class VelometrikLaf {
    private VelometrikLaf() {
    }

    /** Returns whether the look and feel was installed. */
    public static boolean setup() {
        return FlatLightLaf.setup();
    }
}
