package melvavo.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

/**
 * Schreibt einen Download zuerst in eine temporäre Datei neben dem Ziel und verschiebt sie erst
 * nach vollständigem Empfang; abgebrochene oder unvollständige Downloads hinterlassen nichts.
 */
public final class AtomicDownload {

    private AtomicDownload() {
    }

    /**
     * @param expectedSize erwartete Größe in Bytes oder -1, wenn unbekannt
     * @param cancelled    wird vor jedem Block geprüft
     * @param progress     erhält die bisher geschriebenen Bytes
     */
    public static void copy(InputStream input, Path target, long expectedSize,
            BooleanSupplier cancelled, LongConsumer progress) throws IOException {
        Path directory = target.toAbsolutePath().getParent();
        Files.createDirectories(directory);
        Path temp = Files.createTempFile(directory, target.getFileName().toString(), ".part");
        try {
            long written = 0;
            try (OutputStream output = Files.newOutputStream(temp)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while (!cancelled.getAsBoolean() && (read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    written += read;
                    progress.accept(written);
                }
            }
            if (cancelled.getAsBoolean()) {
                throw new CancellationException("Download abgebrochen");
            }
            if (expectedSize >= 0 && written != expectedSize) {
                throw new IOException("Download unvollständig: " + written + " von " + expectedSize + " Bytes");
            }
            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException exception) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
    }
}
