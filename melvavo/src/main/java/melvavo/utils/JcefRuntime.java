/*
 * Keeps one process-wide JCEF application, built lazily by getApp with install, cache, profile and
 * log directories under the user's home and Chromium switches chosen from system properties.
 * createClient is the usual entry: it builds the app if needed, turns any startup failure into a
 * ChromiumInitializationException naming the log file, and remembers that failure so later calls
 * fail at once. preloadAsync runs createClient on a daemon thread to warm Chromium up early.
 * shutdown, or a TERMINATED state callback, clears the cached app so that a later call builds a
 * new one.
 */
package melvavo.utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import me.friwi.jcefmaven.CefAppBuilder;
import me.friwi.jcefmaven.MavenCefAppHandlerAdapter;

import org.cef.CefApp;
import org.cef.CefClient;

/**
 * Gemeinsame JCEF-Runtime für alle Chromium-Anfragen innerhalb der Anwendung.
 *
 * <p>Die App wird lazy initialisiert, damit die UI auch startet, wenn
 * Chromium noch nicht bereitsteht.</p>
 */
public final class JcefRuntime {
    /**
     * Guards building and clearing of app and preloadClient; the state handler installed in getApp
     * takes it too.
     */
    private static final Object LOCK = new Object();

    /** Cache für den einzigen CefApp-Prozess. */
    private static volatile CefApp app;

    /** Vorgewärmter Browser-Client. */
    private static volatile CefClient preloadClient;

    /** Beim JCEF-Start entdeckter Initialisierungsfehler. */
    private static volatile Throwable initializationFailure;

    /** Deaktiviert die Chromium-GPU-Nutzung. */
    private static final boolean SAFE_GPU_MODE = Boolean.getBoolean("melvavo.safeGpu");

    private JcefRuntime() {
    }

    /** Liefert oder erstellt die gemeinsame CefApp-Instanz. */
    public static CefApp getApp() throws Exception {
        // Fast path reads the volatile field without locking; the check is repeated inside the
        // lock because another thread may have built the app while this one waited.
        CefApp current = app;
        if (current != null) {
            return current;
        }

        synchronized (LOCK) {
            if (app == null) {
                // Runs before any directory is created and before Chromium is built.
                BrowserDataManager.deleteRequestedData();

                final Path installDir = getInstallDir();
                final boolean freshProfile = Boolean.getBoolean("melvavo.freshBrowserProfile");
                final boolean directNetwork =
                        Boolean.getBoolean("melvavo.directBrowserNetwork");
                final boolean networkDiagnostics =
                        BrowserNetworkDiagnostics.enabled();
                // A fresh profile uses a new temporary directory on every start, leaving the
                // regular cache directory untouched.
                final Path cacheDir = freshProfile
                        ? Files.createTempDirectory("melvavo-cef-diagnostic-")
                        : getCacheDir();
                // For a regular profile this is the same path getProfileDir returns.
                final Path profileDir = cacheDir.resolve("Default");
                final Path logDir = getLogDir();

                // The directories exist before their paths are handed to the builder and to the
                // diagnostics calls below.
                Files.createDirectories(installDir);
                Files.createDirectories(cacheDir);
                Files.createDirectories(profileDir);
                Files.createDirectories(logDir);
                // The diagnostics session is prepared before its arguments are collected and
                // before it is recorded.
                if (networkDiagnostics) {
                    BrowserNetworkDiagnostics.prepareSession(logDir);
                }

                final CefAppBuilder builder = new CefAppBuilder();
                builder.setInstallDir(installDir.toFile());
                builder.getCefSettings().windowless_rendering_enabled = false;

                builder.getCefSettings().root_cache_path = cacheDir.toString();
                builder.getCefSettings().cache_path = profileDir.toString();

                // The default of 0 leaves remote debugging off, and values outside 1 to 65535 are
                // ignored.
                final int remoteDebuggingPort =
                        Integer.getInteger("melvavo.remoteDebuggingPort", 0);
                if (remoteDebuggingPort > 0 && remoteDebuggingPort <= 65535) {
                    builder.getCefSettings().remote_debugging_port = remoteDebuggingPort;
                }

                builder.getCefSettings().locale = I18n.chromiumLocale();
                builder.addJcefArgs("--accept-lang=" + I18n.locale().toLanguageTag());

                builder.getCefSettings().log_file = logDir.resolve("jcef.log").toString();

                // On macOS the GPU switches are always added; elsewhere only when the
                // melvavo.safeGpu system property is true.
                if (SAFE_GPU_MODE || isMac()) {
                    builder.addJcefArgs("--disable-gpu");
                    builder.addJcefArgs("--disable-gpu-compositing");
                    builder.addJcefArgs("--disable-accelerated-2d-canvas");
                    builder.addJcefArgs("--disable-accelerated-video-decode");
                    builder.addJcefArgs("--disable-accelerated-video-encode");
                    builder.addJcefArgs("--disable-gpu-sandbox");

                    if (isMac()) {
                        builder.addJcefArgs(
                                "--disable-features=UseSkiaRenderer,Metal,CanvasOopRasterization,Vulkan");
                    }
                }

                // These switches are added on every platform and in every mode.
                builder.addJcefArgs("--disable-background-networking");
                builder.addJcefArgs("--disable-component-update");
                builder.addJcefArgs("--disable-default-apps");
                builder.addJcefArgs("--disable-extensions");
                // Diagnostic arguments are added after the fixed switches.
                BrowserNetworkDiagnostics
                        .arguments(networkDiagnostics, directNetwork, logDir)
                        .forEach(argument -> builder.addJcefArgs(argument));
                if (networkDiagnostics) {
                    BrowserNetworkDiagnostics.recordSession(
                            logDir, directNetwork, freshProfile);
                }

                // Runs on state changes: TERMINATED clears the cache under LOCK so the next getApp
                // builds anew, and INITIALIZATION_FAILED is stored so createClient fails fast from
                // then on.
                builder.setAppHandler(new MavenCefAppHandlerAdapter() {
                    @Override
                    public void stateHasChanged(final CefApp.CefAppState state) {
                        if (state == CefApp.CefAppState.TERMINATED) {
                            synchronized (LOCK) {
                                preloadClient = null;
                                app = null;
                            }
                        } else if (state == CefApp.CefAppState.INITIALIZATION_FAILED) {
                            initializationFailure = new IllegalStateException(
                                    "JCEF initialization failed; log: " + getLogFile());
                        }
                    }
                });

                // If build throws, app stays null and the exception leaves getApp.
                app = builder.build();
            }
            return app;
        }
    }

    /** Erstellt eine JCEF-Fehlermeldung mit Verweis auf die Logdatei. */
    private static ChromiumInitializationException createInitializationException(
            final Throwable cause) {
        // Joins two localized texts with the log file path, separated by blank lines and a colon.
        final String message = I18n.text("Browser.initializationError.message")
                + "\n\n"
                + I18n.text("Browser.errorLog.label")
                + ":\n"
                + getLogFile();
        return new ChromiumInitializationException(message, cause);
    }

    /** Erstellt einen neuen Browser-Client für ein Fenster. */
    public static CefClient createClient() throws ChromiumInitializationException {
        // Once any failure has been stored, every later call fails here without touching Chromium
        // again.
        final Throwable previousFailure = initializationFailure;
        if (previousFailure != null) {
            throw createInitializationException(previousFailure);
        }
        try {
            final CefApp current = getApp();
            // The state is checked both before and after creating the client, because native
            // initialization can fail after the app object exists; in the second case the unused
            // client is disposed and any dispose error is attached as suppressed.
            if (CefApp.getState() == CefApp.CefAppState.INITIALIZATION_FAILED) {
                final IllegalStateException failure = new IllegalStateException(
                        "JCEF befindet sich im Zustand INITIALIZATION_FAILED");
                initializationFailure = failure;
                throw createInitializationException(failure);
            }
            final CefClient newClient = current.createClient();
            if (CefApp.getState() == CefApp.CefAppState.INITIALIZATION_FAILED) {
                final IllegalStateException failure = new IllegalStateException(
                        "Die native Chromium-Initialisierung ist fehlgeschlagen");
                initializationFailure = failure;
                try {
                    newClient.dispose();
                } catch (final Exception disposeException) {
                    failure.addSuppressed(disposeException);
                }
                throw createInitializationException(failure);
            }
            return newClient;
        } catch (final ChromiumInitializationException exception) {
            throw exception;
        } catch (final Exception | LinkageError exception) {
            initializationFailure = exception;
            throw createInitializationException(exception);
        }
    }

    /** Startet Chromium vorbereitend im Hintergrund. */
    public static void preloadAsync() {
        preloadAsync(null);
    }

    /**
     * Startet Chromium im Hintergrund und meldet Fehler an {@code failureHandler}.
     */
    public static void preloadAsync(
            final Consumer<ChromiumInitializationException> failureHandler) {
        // On success the client is kept in preloadClient; on failure the handler, if any, is
        // called on this background thread.
        final Thread thread = new Thread(() -> {
            try {
                preloadClient = createClient();
                System.out.println("Chromium initialized and preloaded");
            } catch (final ChromiumInitializationException exception) {
                System.err.println("Chromium konnte nicht initialisiert werden:");
                exception.printStackTrace();
                if (failureHandler != null) {
                    failureHandler.accept(exception);
                }
            }
        }, "CEF-Preload");
        // Daemon, so an unfinished preload does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /** Beendet die gemeinsame CEF-Instanz. */
    public static void shutdown() {
        // The finally block clears both fields even when dispose throws, so the next getApp builds
        // a new app.
        synchronized (LOCK) {
            if (app == null) {
                return;
            }
            try {
                app.dispose();
            } catch (final Exception exception) {
                System.err.println("Fehler beim Beenden von Chromium: " + exception.getMessage());
            } finally {
                preloadClient = null;
                app = null;
            }
        }
    }

    /** Pfad zur JCEF-Logdatei für Diagnosehinweise. */
    public static Path getLogFile() {
        return getLogDir().resolve("jcef.log");
    }

    /** Pfad der ergänzenden Browser-Netzwerkfehlerdatei. */
    public static Path getBrowserNetworkErrorFile() {
        return getLogDir().resolve("browser-network-errors.log");
    }

    /** Fehler bei der Erstellung der nativen Chromium-Instanz. */
    public static final class ChromiumInitializationException extends Exception {
        private ChromiumInitializationException(
                final String message,
                final Throwable cause
        ) {
            super(message, cause);
        }
    }

    /**
     * Falls back to the working directory when user.home is not set.
     */
    private static Path getBaseDir() {
        final String home = System.getProperty("user.home", ".");
        return Paths.get(home, ".melvavo");
    }

    private static Path getInstallDir() {
        return getBaseDir().resolve("jcef");
    }

    static Path getCacheDir() {
        return getBaseDir().resolve("cef-cache");
    }

    private static Path getProfileDir() {
        return getCacheDir().resolve("Default");
    }

    public static Path getLogDir() {
        return getBaseDir().resolve("logs");
    }

    private static boolean isMac() {
        // Matches any operating system name containing mac, case-insensitively.
        final String operatingSystem = System.getProperty("os.name", "").toLowerCase();
        return operatingSystem.contains("mac");
    }
}
