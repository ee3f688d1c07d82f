/*
 * Checks a packaged pose model against a pinned byte count and SHA-256 hex digest once, in the
 * background, and hands out streams only after that check passes. prepare starts the one shared
 * verification, open waits for it and then asks the same Source for a new stream, and matches
 * decides whether an HTTP request targets the model path on the station's own scheme, host and
 * port.
 */
package melvavo.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Serves the packaged RTMW model after checking its pinned size and SHA-256 hash.
 */
public final class PackagedPoseModel {
    /**
     * Pinned values used by the public constructor; the package-private constructor accepts
     * others.
     */
    public static final long BYTES = 229_320_930L;
    public static final String SHA256 =
            "bd033156e5104c4f5d2edfe0453e02661e30a2f3da453ec93c8764d561b83054";
    public static final String ASSET = "pose/rtmw.onnx";

    /** Opens one packaged model stream. */
    @FunctionalInterface
    public interface Source {
        /** Returns a fresh model stream. */
        InputStream open() throws IOException;
    }

    private final Source source;
    private final long bytes;
    private final String sha256;
    /**
     * Set once under the instance lock in prepare and never reset, so a failed check stays failed
     * for this instance.
     */
    private CompletableFuture<Void> verification;

    /** Creates the production packaged-model provider. */
    public PackagedPoseModel(final Source source) {
        this(source, BYTES, SHA256);
    }

    PackagedPoseModel(final Source source, final long bytes, final String sha256) {
        this.source = source;
        this.bytes = bytes;
        this.sha256 = sha256;
    }

    /** Verifies the bundled model once without storing its bytes. */
    public synchronized CompletableFuture<Void> prepare() {
        // Every caller after the first gets the same future, so the model is read and hashed once
        // at most.
        if (verification == null) {
            verification = CompletableFuture.runAsync(() -> {
                try (InputStream in = source.open()) {
                    final MessageDigest hash = MessageDigest.getInstance("SHA-256");
                    // The digest is fed in 64 KiB blocks, so the model is never held in memory as
                    // a whole.
                    final byte[] block = new byte[65_536];
                    long total = 0;
                    for (int n; (n = in.read(block)) != -1; ) {
                        total += n;
                        // Reading stops as soon as the stream passes the pinned size, so an
                        // oversized stream is not read to its end.
                        if (total > bytes) {
                            throw new IOException(
                                    "Packaged RTMW model exceeds pinned size");
                        }
                        hash.update(block, 0, n);
                    }
                    final StringBuilder actual = new StringBuilder();
                    // Builds lowercase hex, two digits per byte, so the byte -1 becomes ff; the
                    // comparison below is case-sensitive, so the pinned digest must be lowercase.
                    for (final byte b : hash.digest()) {
                        actual.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
                    }
                    // A stream shorter than the pinned size fails here, even before the hash is
                    // compared.
                    if (total != bytes || !sha256.equals(actual.toString())) {
                        throw new IOException("Packaged RTMW model integrity check failed");
                    }
                } catch (final Exception e) {
                    // Checked exceptions cannot leave the Runnable, so they travel out wrapped;
                    // open unwraps them again.
                    throw new CompletionException(e);
                }
            });
        }
        return verification;
    }

    /** Waits for integrity verification, then opens a fresh stream. */
    public InputStream open() throws IOException {
        try {
            // join rethrows a failed check as CompletionException, and its cause is the original
            // error passed on in the IOException.
            prepare().join();
        } catch (final CompletionException e) {
            throw new IOException("Bundled body recognition model unavailable", e.getCause());
        }
        // The stream returned is a new one, not the stream that was hashed, so the check holds
        // only while the Source keeps returning the same content.
        return source.open();
    }

    /** Returns whether {@code address} is this station's exact model endpoint. */
    public static boolean matches(final String selected, final String address,
                                  final String method) {
        // Only exactly GET or HEAD in upper case can match.
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            return false;
        }
        try {
            final URI station = URI.create(selected);
            final URI request = URI.create(address);
            return ("http".equalsIgnoreCase(station.getScheme())
                    || "https".equalsIgnoreCase(station.getScheme()))
                    && station.getHost() != null
                    && station.getHost().equalsIgnoreCase(request.getHost())
                    && station.getScheme().equalsIgnoreCase(request.getScheme())
                    && DeviceUrls.port(station) == DeviceUrls.port(request)
                    && request.getUserInfo() == null && request.getQuery() == null
                    && request.getFragment() == null
                    && "/models/rtmw.onnx".equals(request.getRawPath());
        } catch (final RuntimeException e) {
            return false;
        }
    }
}
