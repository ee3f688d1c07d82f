/*
 * Stand-in for the Velometrik look-and-feel library, which can't be had here: it brings the
 * window's component tree onto the installed look and feel.
 */
package de.velometrik.laf;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class VelometrikApplication {
    private VelometrikApplication() {
    }

    public static void install(JFrame window) {
        SwingUtilities.updateComponentTreeUI(window);
    }
}
