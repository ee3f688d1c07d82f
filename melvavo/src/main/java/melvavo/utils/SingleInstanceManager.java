package melvavo.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Lässt nur eine laufende Instanz zu. Die erste Instanz hält eine Dateisperre unter
 * {@code ~/.melvavo/instance.lock} und wartet auf 127.0.0.1 auf Aktivierungsanfragen; der Port
 * steht in {@code ~/.melvavo/instance.port}. Eine weitere Instanz bittet die erste, ihr Fenster
 * nach vorne zu holen.
 */
public final class SingleInstanceManager {

    public enum AcquireResult {
        /** Diese Instanz hält jetzt die Sperre. */
        ACQUIRED,
        /** Eine laufende Instanz wurde aktiviert. */
        EXISTING_INSTANCE_ACTIVATED,
        /** Eine Instanz hält die Sperre, antwortet aber nicht. */
        EXISTING_INSTANCE_NOT_REACHABLE
    }

    private static final String ACTIVATE = "activate";
    private static final int CONNECT_TIMEOUT_MILLIS = 2000;

    private static FileChannel lockChannel;
    private static FileLock lock;
    private static ServerSocket server;
    private static volatile Runnable activationHandler = () -> { };

    private SingleInstanceManager() {
    }

    /** Erwirbt die Sperre oder aktiviert die bereits laufende Instanz. */
    public static synchronized AcquireResult acquire() throws IOException {
        Path dir = Paths.get(System.getProperty("user.home", "."), ".melvavo");
        Files.createDirectories(dir);
        Path portFile = dir.resolve("instance.port");
        FileChannel channel = FileChannel.open(dir.resolve("instance.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock acquired;
        try {
            acquired = channel.tryLock();
        } catch (OverlappingFileLockException exception) {
            // Die Sperre hält bereits diese JVM.
            acquired = null;
        }
        if (acquired == null) {
            channel.close();
            return activateExisting(portFile) ? AcquireResult.EXISTING_INSTANCE_ACTIVATED
                    : AcquireResult.EXISTING_INSTANCE_NOT_REACHABLE;
        }
        // Eine zurückgebliebene Portdatei ohne Sperre stammt von einem beendeten Prozess und
        // wird überschrieben.
        ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Files.writeString(portFile, Integer.toString(socket.getLocalPort()), StandardCharsets.UTF_8);
        lockChannel = channel;
        lock = acquired;
        server = socket;
        Thread listener = new Thread(() -> listen(socket), "single-instance");
        listener.setDaemon(true);
        listener.start();
        return AcquireResult.ACQUIRED;
    }

    /** Wird aufgerufen, wenn eine weitere Instanz gestartet wurde. */
    public static void setActivationHandler(Runnable handler) {
        activationHandler = handler == null ? () -> { } : handler;
    }

    /** Gibt Sperre und Aktivierungsport frei. */
    public static synchronized void release() {
        try {
            if (server != null) {
                server.close();
            }
            if (lock != null) {
                lock.release();
            }
            if (lockChannel != null) {
                lockChannel.close();
            }
        } catch (IOException exception) {
            System.err.println("Instanzsperre konnte nicht freigegeben werden: " + exception.getMessage());
        } finally {
            server = null;
            lock = null;
            lockChannel = null;
        }
    }

    private static boolean activateExisting(Path portFile) {
        try (Socket socket = new Socket()) {
            int port = Integer.parseInt(Files.readString(portFile, StandardCharsets.UTF_8).trim());
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), CONNECT_TIMEOUT_MILLIS);
            socket.setSoTimeout(CONNECT_TIMEOUT_MILLIS);
            OutputStream out = socket.getOutputStream();
            out.write((ACTIVATE + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            return "ok".equals(in.readLine());
        } catch (IOException | RuntimeException exception) {
            return false;
        }
    }

    private static void listen(ServerSocket socket) {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                client.setSoTimeout(CONNECT_TIMEOUT_MILLIS);
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                if (ACTIVATE.equals(in.readLine())) {
                    activationHandler.run();
                    client.getOutputStream().write("ok\n".getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException exception) {
                // Geschlossener Server oder abgebrochene Anfrage: weiter mit der nächsten.
            }
        }
    }
}
