/*
 * Tests startup helpers with user.home redirected to a temp directory, so every .melvavo file
 * lands there. Covered are German message formatting, the single-instance guard (activating a
 * running instance and taking over a stale lock), one-shot browser-data deletion, and waiting for
 * a previous process by pid.
 */
package melvavo.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {
    @TempDir Path home;
    private String savedHome;

    /**
     * The home directory is swapped before each test and restored after it. release runs first so
     * the instance lock in the temp home is freed before the next test.
     */
    @BeforeEach void useTempHome() { savedHome = System.getProperty("user.home"); System.setProperty("user.home", home.toString()); }
    @AfterEach void restoreHome() { SingleInstanceManager.release(); System.setProperty("user.home", savedHome); }

    @Test void i18nFormatsArgumentsAndMarksMissingKeys() {
        I18n.initialize();
        // The 404 argument is formatted into the German message text.
        assertEquals("Der Server antwortete mit HTTP 404.", I18n.text("Update.download.httpError", 404));
        // Missing keys come back wrapped in exclamation marks instead of throwing.
        assertEquals("!Gibt.es.nicht!", I18n.text("Gibt.es.nicht"));
        assertEquals("de", I18n.chromiumLocale());
    }

    @Test void secondAcquireActivatesTheFirstInstance() throws Exception {
        AtomicInteger activations = new AtomicInteger();
        assertEquals(SingleInstanceManager.AcquireResult.ACQUIRED, SingleInstanceManager.acquire());
        SingleInstanceManager.setActivationHandler(activations::incrementAndGet);
        // The second acquire in the same JVM finds the guard held and activates the first instance
        // through the handler exactly once.
        assertEquals(SingleInstanceManager.AcquireResult.EXISTING_INSTANCE_ACTIVATED, SingleInstanceManager.acquire());
        assertEquals(1, activations.get());
    }

    /**
     * The port file names port 1, where no listener runs. While another channel holds the lock,
     * acquire reports the instance as unreachable. Once the lock is released, the stale guard is
     * taken over and a new port is written.
     */
    @Test void staleGuardIsTakenOverAndAHeldGuardWithoutListenerIsUnreachable() throws Exception {
        Path dir = Files.createDirectories(home.resolve(".melvavo"));
        Files.writeString(dir.resolve("instance.port"), "1");
        Files.writeString(dir.resolve("instance.lock"), "");
        try (FileChannel channel = FileChannel.open(dir.resolve("instance.lock"), StandardOpenOption.WRITE);
             FileLock held = channel.lock()) {
            assertEquals(SingleInstanceManager.AcquireResult.EXISTING_INSTANCE_NOT_REACHABLE, SingleInstanceManager.acquire());
        }
        assertEquals(SingleInstanceManager.AcquireResult.ACQUIRED, SingleInstanceManager.acquire());
        assertNotEquals("1", Files.readString(dir.resolve("instance.port")));
    }

    @Test void requestedBrowserDataIsDeletedOnce() throws Exception {
        Path cache = Files.createDirectories(home.resolve(".melvavo/cef-cache/Default"));
        Files.writeString(cache.resolve("Cookies"), "x");
        // Without a prior request, deletion leaves the cache in place.
        BrowserDataManager.deleteRequestedData();
        assertTrue(Files.exists(cache.resolve("Cookies")));
        BrowserDataManager.requestDeletion();
        BrowserDataManager.deleteRequestedData();
        assertFalse(Files.exists(home.resolve(".melvavo/cef-cache")));
        // The deletion marker is removed as well, so a later run does not delete the cache again.
        assertFalse(Files.exists(home.resolve(".melvavo/delete-browser-data")));
    }

    @Test void restartWaitsForTheNamedProcess() throws Exception {
        // Needs a sleep command on the PATH. The child process runs for about one second.
        Process sleeper = new ProcessBuilder("sleep", "1").start();
        long start = System.nanoTime();
        RestartManager.waitForPreviousProcess(new String[] {"--wait-for-pid=" + sleeper.pid()});
        assertFalse(sleeper.isAlive());
        // Over half a second elapsed, which shows the call blocked until the pid had ended and did
        // not return at once.
        assertTrue(System.nanoTime() - start > 500_000_000L);
    }
}
