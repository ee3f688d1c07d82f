package melvavo.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.cef.handler.CefLoadHandler.ErrorCode;

/**
 * Netzwerkdiagnose des eingebetteten Browsers. Mit {@code -Dmelvavo.networkDiagnostics=true}
 * schreibt Chromium ein NetLog nach {@code ~/.melvavo/logs/netlog.json}; Ladefehler der
 * Hauptseite werden immer in {@code browser-network-errors.log} protokolliert.
 */
public final class BrowserNetworkDiagnostics {

    private static final String NET_LOG = "netlog.json";
    private static final String ERROR_LOG = "browser-network-errors.log";

    private BrowserNetworkDiagnostics() {
    }

    public static boolean enabled() {
        return Boolean.getBoolean("melvavo.networkDiagnostics");
    }

    /** Entfernt das NetLog der letzten Sitzung. */
    public static void prepareSession(Path logDir) throws IOException {
        Files.deleteIfExists(logDir.resolve(NET_LOG));
    }

    /** Chromium-Schalter für NetLog und direkte Verbindung ohne Proxy. */
    public static List<String> arguments(boolean diagnostics, boolean directNetwork, Path logDir) {
        List<String> arguments = new ArrayList<>();
        if (directNetwork) {
            arguments.add("--no-proxy-server");
        }
        if (diagnostics) {
            arguments.add("--log-net-log=" + logDir.resolve(NET_LOG));
            arguments.add("--net-log-capture-mode=Default");
        }
        return arguments;
    }

    /** Vermerkt den Beginn einer Diagnosesitzung im Fehlerprotokoll. */
    public static void recordSession(Path logDir, boolean directNetwork, boolean freshProfile) {
        append(logDir.resolve(ERROR_LOG), "Diagnosesitzung netlog=" + logDir.resolve(NET_LOG)
                + " directNetwork=" + directNetwork + " freshProfile=" + freshProfile);
    }

    /**
     * Nur Fehler der Hauptseite werden gemeldet; ERR_ABORTED entsteht bei abgebrochenen
     * Navigationen und Downloads und ist kein Netzwerkfehler.
     */
    public static boolean shouldReport(boolean mainFrame, ErrorCode errorCode) {
        return mainFrame && errorCode != null && errorCode != ErrorCode.ERR_NONE
                && errorCode != ErrorCode.ERR_ABORTED;
    }

    public static void record(Path file, ErrorCode errorCode, String url) {
        append(file, errorCode + " " + url);
    }

    private static void append(Path file, String line) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, LocalDateTime.now() + " " + line + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            System.err.println("Netzwerkprotokoll konnte nicht geschrieben werden: " + exception.getMessage());
        }
    }
}
