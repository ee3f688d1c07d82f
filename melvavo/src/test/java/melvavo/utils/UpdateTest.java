/*
 * Covers update support: numeric version comparison, choosing the newest usable entry from the
 * release list, and AtomicDownload, which either writes a complete file or leaves nothing behind.
 */
package melvavo.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateTest {
    @TempDir Path dir;

    /**
     * Components compare as numbers, so 10 beats 9. A missing component ranks lower, so 1.0 comes
     * before 1.0.1. "development" compares equal to 9.0, so no release counts as newer than it.
     */
    @Test void versionsCompareNumericallyAndDevelopmentNeverUpdates() {
        assertTrue(UpdateManager.compareVersions("2.10.1", "2.9.0") > 0);
        assertTrue(UpdateManager.compareVersions("1.0", "1.0.1") < 0);
        assertEquals(0, UpdateManager.compareVersions("9.0", "development"));
    }

    @Test void newestEntryForThisOsIsChosenAndUnsafeNamesSkipped() {
        // The release list is a JSON object with a "versionen" array whose entries give version,
        // name and os.
        String json = "{\"versionen\":["
                + "{\"version\":\"1.2.0\",\"name\":\"melvavo-1.2.0.deb\",\"os\":\"linux\"},"
                + "{\"version\":\"1.10.0\",\"name\":\"melvavo-1.10.0.deb\",\"os\":\"linux\"},"
                + "{\"version\":\"9.0.0\",\"name\":\"../boese.deb\",\"os\":\"linux\"},"
                + "{\"version\":\"5.0.0\",\"name\":\"melvavo-5.0.0.msi\",\"os\":\"windows\"}]}";
        // 1.10.0 beats 1.2.0 numerically, and 9.0.0 is skipped for its "../" name. The windows
        // entry is left out, so this expectation holds only when the tests run on an OS matched by
        // "linux".
        assertEquals("melvavo-1.10.0.deb", UpdateManager.findNewestVersion(json).fileName());
    }

    @Test void atomicDownloadCompletesOrLeavesNothing() throws Exception {
        byte[] data = new byte[200_000];
        Path target = dir.resolve("setup.deb");
        AtomicLong progress = new AtomicLong();
        // The copy is given the expected length, a cancel check that never fires, and a progress
        // callback that ends at the full byte count.
        AtomicDownload.copy(new ByteArrayInputStream(data), target, data.length, () -> false, progress::set);
        assertEquals(data.length, Files.size(target));
        assertEquals(data.length, progress.get());

        Path shortTarget = dir.resolve("short.deb");
        // An expected length one byte above what the stream supplies makes the copy throw.
        assertThrows(IOException.class, () -> AtomicDownload.copy(new ByteArrayInputStream(data), shortTarget, data.length + 1, () -> false, b -> {}));
        Path cancelled = dir.resolve("cancelled.deb");
        // A length of -1 is passed here; because the cancel check returns true, the copy stops
        // with CancellationException.
        assertThrows(CancellationException.class, () -> AtomicDownload.copy(new ByteArrayInputStream(data), cancelled, -1, () -> true, b -> {}));
        try (var files = Files.list(dir)) {
            // Only setup.deb remains, so neither failed copy left its target or any other file in
            // the directory.
            assertEquals(1, files.count());
        }
    }
}
