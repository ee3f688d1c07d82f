/*
 * Checks that the dark-mode flag is written where it is read, and how DeviceUrls normalizes,
 * refuses and derives station addresses.
 */
package melvavo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

import melvavo.utils.DeviceInfo;
import melvavo.utils.DeviceUrls;

class NavigatorTest {

    /**
     * The previous value is restored in finally, so the user's real preference survives the test.
     */
    @Test void darkModeIsWrittenWhereMainReadsIt() {
        boolean saved = FrmNavigator.isDarkMode();
        try {
            FrmNavigator.setDarkMode(true);
            // Reads the node directly rather than through isDarkMode, so the storage location
            // itself is tested.
            assertTrue(Preferences.userNodeForPackage(FrmNavigator.class).node("window").getBoolean("darkMode", false));
            FrmNavigator.setDarkMode(false);
            assertFalse(FrmNavigator.isDarkMode());
        } finally {
            FrmNavigator.setDarkMode(saved);
        }
    }

    @Test void stationAddressesAreNormalizedOrRefused() {
        // Surrounding spaces are trimmed and the default HTTP port 80 is dropped.
        assertEquals("http://192.168.0.10", DeviceUrls.normalize(" 192.168.0.10:80 ", null));
        assertEquals("https://station.local:8443/", DeviceUrls.normalize("https://station.local:8443/", null));
        assertEquals("http://fallback", DeviceUrls.normalize("", "fallback"));
        // Refused: a non-HTTP scheme, user info, a port above 65535, and blank input without a
        // fallback.
        for (String invalid : new String[] {"ftp://station", "http://user@station", "http://station:70000", "  "}) {
            assertThrows(IllegalArgumentException.class, () -> DeviceUrls.normalize(invalid, null), invalid);
        }
        assertEquals(443, DeviceUrls.port(java.net.URI.create("https://station")));
        assertEquals("http://127.0.0.1:8000/development/index.tcls",
                DeviceUrls.demo(new DeviceInfo("127.0.0.1", "http://127.0.0.1:8000/acidfit/")));
    }
}
