package melvavo.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Löscht Cache und Profil von Chromium beim nächsten Start, bevor Chromium sie lädt.
 */
public final class BrowserDataManager {

    private BrowserDataManager() {
    }

    /** Merkt die Löschung für den nächsten Start vor. */
    public static void requestDeletion() throws IOException {
        Files.createDirectories(requestFile().getParent());
        Files.writeString(requestFile(), "");
    }

    /** Löscht den Browserordner, falls eine Löschung vorgemerkt ist. */
    public static void deleteRequestedData() throws IOException {
        if (!Files.exists(requestFile())) {
            return;
        }
        Path cacheDir = JcefRuntime.getCacheDir();
        if (Files.exists(cacheDir)) {
            try (Stream<Path> paths = Files.walk(cacheDir)) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
        Files.delete(requestFile());
    }

    private static Path requestFile() {
        return Paths.get(System.getProperty("user.home", "."), ".melvavo", "delete-browser-data");
    }
}
