/*
 * Finds a head host program, starts it as a child Node process and relays HTTP requests to the
 * loopback endpoint it reports. prepare runs start once on a daemon thread. start builds a Layout
 * from either a development root property or a hash-checked bundle, spawns node, writes one JSON
 * binding line to its stdin and reads one JSON capability line back. It stores the endpoint only
 * if that line passes loopback checks. request then sends through exchange, a small HTTP/1.0
 * client with size and time limits, and close can run from any thread, including the startup
 * timer.
 */
package melvavo.compute;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONObject;

/** Lifecycle owner for the verified bundled Head child process. */
final class NativeHeadRuntime implements AutoCloseable {
    /**
     * When this property is set, layout skips bundle verification and uses the given absolute
     * directory as the script root.
     */
    static final String ROOT_PROPERTY = "melvavo.head.root";
    private static final Map<String, Layout> VERIFIED = new ConcurrentHashMap<>();
    /**
     * root is the measurement directory holding the scripts; python and engine are null for the
     * development override, and start uses that null to skip environment scrubbing and the engine
     * hash check.
     */
    record Layout(Path root, Path node, Path python, String engine) {}
    /**
     * Volatile because close, awaitClosed and request read these fields from threads other than
     * the one running start.
     */
    private volatile Process process;
    private volatile URI endpoint;
    private volatile boolean closed;
    /**
     * Guarded by the instance monitor in prepare; holds the single shared startup result.
     */
    private CompletableFuture<JSONObject> preparation;

    /**
     * Example: "Windows 11" lowercases to "windows 11" and matches by prefix, "Mac OS X" matches
     * neither; a null or blank model also gives false.
     */
    static boolean supported(String operatingSystem, String configuredModel) {
        return (operatingSystem.toLowerCase(Locale.ROOT).equals("linux") || operatingSystem.toLowerCase(Locale.ROOT).startsWith("windows")) && configuredModel != null && !configuredModel.isBlank();
    }

    /**
     * The architecture is checked first, so ("Linux", "aarch64") gives "unsupported" before the OS
     * is looked at, while ("Linux", "amd64") gives "linux-x86_64"; the result must equal the
     * manifest's platform field.
     */
    static String platform(String operatingSystem, String architecture) {
        if (!Set.of("amd64", "x86_64").contains(architecture.toLowerCase(Locale.ROOT))) return "unsupported";
        if (operatingSystem.toLowerCase(Locale.ROOT).equals("linux")) return "linux-x86_64";
        return operatingSystem.toLowerCase(Locale.ROOT).startsWith("windows") ? "windows-x86_64" : "unsupported";
    }

    /**
     * Streams the file through SHA-256 in 1 MiB chunks so large binaries are never held whole,
     * returning lowercase hex, the form the manifest regex expects.
     */
    static String hash(Path path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(path)) { byte[] buffer = new byte[1 << 20]; for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read); }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Rejects empty names, backslashes, leading slashes and colons before resolving under root.
     * The result must stay under root after normalization, be a regular file without following a
     * final link, and equal its own real path, so a link in any parent directory also fails. root
     * must already be a real path for that last comparison to succeed.
     */
    static Path safe(Path root, String name) throws Exception {
        if (name.isEmpty() || name.indexOf('\\') >= 0 || name.startsWith("/") || name.contains(":")) throw new IOException("Invalid bundle path");
        Path path = root.resolve(name).normalize();
        if (!path.startsWith(root) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || !path.toRealPath().equals(path)) throw new IOException("Unsafe bundle path");
        return path;
    }

    /**
     * Order: manifest fields, then every listed file hashed, then a full walk proving no symlinks
     * and no unlisted files, then the executables and host script confirmed; any failure throws
     * IOException.
     */
    static Layout verifyBundle(Path source, String platform) throws Exception {
        Path root = source.toRealPath(), manifestPath = root.resolve("manifest.json");
        // The manifest may not be a link and is capped at 16 MiB before it is parsed.
        if (Files.isSymbolicLink(manifestPath) || Files.size(manifestPath) > 16_777_216) throw new IOException("Invalid head manifest");
        JSONObject manifest = new JSONObject(Files.readString(manifestPath));
        if (manifest.getInt("formatVersion") != 1 || !platform.equals(manifest.getString("platform")) || !manifest.getString("engineSha256").matches("[a-f0-9]{64}")) throw new IOException("Incompatible head bundle");
        // The file table must hold between 5 and 50,000 entries.
        JSONObject files = manifest.getJSONObject("files"); if (files.length() < 5 || files.length() > 50_000) throw new IOException("Invalid head manifest size");
        for (String name : files.keySet()) if (!files.getString(name).matches("[a-f0-9]{64}") || !hash(safe(root, name)).equals(files.getString(name))) throw new IOException("Head bundle changed");
        // Walk paths are converted to forward slashes so Windows results match manifest keys;
        // manifest.json is the only regular file allowed to be absent from the table.
        try (Stream<Path> traversal = Files.walk(root)) { for (Path path : traversal.toList()) { if (Files.isSymbolicLink(path)) throw new IOException("Head bundle symlink"); if (Files.isRegularFile(path) && !path.equals(manifestPath) && !files.has(root.relativize(path).toString().replace('\\', '/'))) throw new IOException("Unlisted head file"); } }
        // After the walk every regular file is listed and hashed, so the node and python
        // executables resolved here are among the checked files.
        Layout layout = new Layout(root.resolve("measurement"), safe(root, manifest.getString("nodeExecutable")), safe(root, manifest.getString("pythonExecutable")), manifest.getString("engineSha256"));
        // Confirms the entrypoint that start launches from layout.root exists under the same path
        // rules.
        safe(root, "measurement/scripts/measurements/client-head-host.mjs"); return layout;
    }

    private static Layout layout() throws Exception {
        // The platform check runs first, so the development override also needs a supported OS and
        // architecture.
        String platform = platform(System.getProperty("os.name", ""), System.getProperty("os.arch", "")); if (platform.equals("unsupported")) throw new IOException("Unsupported head platform");
        String override = System.getProperty(ROOT_PROPERTY);
        if (override != null) {
            Path root = Path.of(override); if (!root.isAbsolute()) throw new IOException("Absolute development root required");
            // With the override, node comes from another property or defaults to a bare "node"
            // looked up by the process launcher, and nothing is hashed.
            return new Layout(root.toRealPath(), Path.of(System.getProperty("melvavo.head.node", "node")), null, null);
        }
        String supplied = System.getProperty("melvavo.head.bundle");
        Path jar = Path.of(NativeHeadRuntime.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Without an explicit bundle property, the bundle is expected beside the code location
        // under head/<platform>.
        return verifyBundle(supplied == null ? jar.getParent().resolve("head").resolve(platform) : Path.of(supplied), platform);
    }

    /**
     * The first call creates the future and worker; later calls return that same future even with
     * a different origin or token. The future always completes normally: a failure is logged, the
     * runtime is closed and the result becomes {"available": false, "reason": ...}.
     */
    synchronized CompletableFuture<JSONObject> prepare(String origin, String token) {
        if (preparation != null) return preparation;
        preparation = new CompletableFuture<>();
        Thread worker = new Thread(() -> { try { preparation.complete(start(origin, token)); } catch (Exception error) { Logger.getLogger(NativeHeadRuntime.class.getName()).log(Level.WARNING, "Local head startup failed", error); close(); preparation.complete(new JSONObject().put("available", false).put("reason", "Head bundle unavailable")); } }, "velobox-head-init");
        worker.setDaemon(true); worker.start(); return preparation;
    }

    private JSONObject start(String origin, String token) throws Exception {
        // Fails before any process starts when already closed, when the origin differs from its
        // canonical originOf form, or when the token is not 64 lowercase hex digits.
        if (closed || !NativePoseBridge.originOf(origin).toString().equals(origin) || !token.matches("[a-f0-9]{64}")) throw new IOException("Head binding invalid");
        Layout layout = layout(); Path entrypoint = layout.root.resolve("scripts/measurements/client-head-host.mjs");
        // stderr is discarded so an unread pipe cannot fill and stall the child; stdout carries
        // the readiness line.
        ProcessBuilder builder = new ProcessBuilder(layout.node.toString(), entrypoint.toString()).redirectError(ProcessBuilder.Redirect.DISCARD);
        // For bundled runs only, removes variables that could redirect Python or Node module
        // loading, points the host at the bundled Python and limits BLAS and OpenMP to one thread.
        if (layout.python != null) { Map<String, String> env = builder.environment(); for (String key : List.of("PYTHONHOME", "PYTHONPATH", "NODE_OPTIONS", "NODE_PATH")) env.remove(key); env.put("VELOBOX_HEAD_PYTHON", layout.python.toString()); env.put("VELOBOX_HEAD_BUNDLED", "1"); env.put("OPENBLAS_NUM_THREADS", "1"); env.put("OMP_NUM_THREADS", "1"); }
        // Publishing the child under the monitor before rechecking closed means a concurrent close
        // either sees this process or is caught here, so the child is stopped either way.
        Process child = builder.start(); synchronized (this) { this.process = child; if (closed) { close(); throw new IOException("Closed"); } }
        JSONObject caps; ScheduledExecutorService supervisor = Executors.newSingleThreadScheduledExecutor(task -> { Thread thread = new Thread(task, "head-start-timeout"); thread.setDaemon(true); return thread; });
        // If no readiness line arrives within 25 seconds, close stops the child, which ends the
        // blocking readLine.
        ScheduledFuture<?> startupLimit = supervisor.schedule(this::close, 25, TimeUnit.SECONDS);
        try {
            child.getOutputStream().write((new JSONObject().put("origin", origin).put("token", token).put("workers", 4) + "\n").getBytes(StandardCharsets.UTF_8)); child.getOutputStream().flush(); BufferedReader reader = new BufferedReader(new InputStreamReader(child.getInputStream(), StandardCharsets.UTF_8)); String line = reader.readLine(); if (closed || line == null || line.length() > 4096) throw new IOException("Head readiness missing"); caps = new JSONObject(line); if (layout.engine != null && !layout.engine.equals(caps.optString("engineSha256"))) throw new IOException("Head engine mismatch"); if (caps.optBoolean("available")) { URI parsed = URI.create(caps.getString("endpoint")); if (!parsed.getScheme().equals("http") || !parsed.getHost().equals("127.0.0.1") || !parsed.getPath().equals("/") || parsed.getUserInfo() != null) throw new IOException("Invalid head endpoint"); endpoint = parsed; }
        } finally { startupLimit.cancel(false); supervisor.shutdownNow(); }
        return caps;
    }

    /**
     * Copies endpoint once so the check and the exchange use the same value even if it changes
     * concurrently.
     */
    JSONObject request(String method, String path, byte[] body, String origin, String token) throws Exception {
        URI target = endpoint; if (closed || target == null) throw new IOException("Head unavailable"); return exchange(target, method, path, body, origin, token);
    }

    static JSONObject exchange(URI target, String method, String path, byte[] body, String origin, String token) throws Exception {
        // The target is rechecked here as well as in start, together with the method and path
        // rule, origin form and token format.
        if (!"http".equals(target.getScheme()) || !"127.0.0.1".equals(target.getHost()) || !"/".equals(target.getPath()) || target.getUserInfo() != null || target.getRawQuery() != null || target.getRawFragment() != null || !NativeHeadBridge.allowedRequest(method, path) || !NativePoseBridge.originOf(origin).toString().equals(origin) || !token.matches("[a-f0-9]{64}")) throw new IOException("Invalid head request");
        try (Socket socket = new Socket()) {
            ScheduledExecutorService supervisor = Executors.newSingleThreadScheduledExecutor(task -> { Thread thread = new Thread(task, "head-request-timeout"); thread.setDaemon(true); return thread; });
            // A 40-second overall deadline closes the socket, ending the exchange even if data
            // keeps trickling in under the per-read timeout.
            ScheduledFuture<?> limit = supervisor.schedule(() -> { try { socket.close(); } catch (IOException ignored) {} }, 40, TimeUnit.SECONDS);
            try {
                // Connect waits up to 3 seconds; each read up to 40 seconds; a URI without a port
                // uses 80.
                socket.connect(new InetSocketAddress("127.0.0.1", target.getPort() < 0 ? 80 : target.getPort()), 3000); socket.setSoTimeout(40000); OutputStream output = socket.getOutputStream();
                // HTTP/1.0 with Connection: close lets the body be read to end of stream; PUT
                // bodies are sent as raw octets, others as JSON, and Content-Length is always
                // sent, 0 for an empty body.
                String request = method + " " + path + " HTTP/1.0\r\nHost: " + target.getRawAuthority() + "\r\nOrigin: " + origin + "\r\nX-Velometrik-Head-Token: " + token + "\r\nContent-Type: " + (method.equals("PUT") ? "application/octet-stream" : "application/json") + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
                output.write(request.getBytes(StandardCharsets.US_ASCII)); output.write(body); output.flush(); BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
                // Only HTTP/1.0 or 1.1 with a 200–599 code passes; for "HTTP/1.1 204 No Content",
                // characters 9–12 give 204.
                String status = httpLine(input); if (!status.matches("HTTP/1\\.[01] [2-5][0-9]{2}( .*)?")) throw new IOException("Invalid head response status");
                int code = Integer.parseInt(status.substring(9, 12)); long declared = -1; int totalHeaders = status.length(); String line;
                while (!(line = httpLine(input)).isEmpty()) { totalHeaders += line.length() + 2; if (totalHeaders > 65_536) throw new IOException("Head headers too large"); int colon = line.indexOf(':'); if (colon < 1) throw new IOException("Invalid head response header"); String name = line.substring(0, colon).toLowerCase(Locale.ROOT), value = line.substring(colon + 1).trim();
                    if (name.equals("transfer-encoding")) throw new IOException("Unexpected head transfer encoding");
                    // Only one Content-Length of at most 9 digits and 16 MiB is accepted;
                    // transfer-encoding is refused because the body is read until close.
                    if (name.equals("content-length")) { if (declared != -1 || !value.matches("[0-9]{1,9}")) throw new IOException("Invalid head response length"); declared = Long.parseLong(value); if (declared > 16_777_216) throw new IOException("Head response too large"); } }
                // Reading one byte past the 16 MiB cap detects an oversized body; a declared
                // length must match the received count exactly.
                byte[] received = input.readNBytes(16_777_217); if (received.length > 16_777_216) throw new IOException("Head response too large"); if (declared != -1 && received.length != declared) throw new IOException("Incomplete head response");
                // Base64 lets a binary body travel inside the JSON result.
                return new JSONObject().put("status", code).put("body", Base64.getEncoder().encodeToString(received));
            } finally { limit.cancel(false); supervisor.shutdownNow(); }
        }
    }

    /**
     * Returns one CRLF-terminated line as ASCII, or "" for the blank line ending headers. A bare
     * LF, a CR without LF, or more than 8192 bytes throws, and end of stream before CR throws
     * EOFException.
     */
    private static String httpLine(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int value; (value = input.read()) != -1; ) { if (value == '\r') { if (input.read() != '\n') throw new IOException("Invalid head response line"); return out.toString(StandardCharsets.US_ASCII); } if (value == '\n' || out.size() >= 8192) throw new IOException("Invalid head response line"); out.write(value); }
        throw new EOFException("Incomplete head response headers");
    }

    /**
     * True when no process was ever started or it exits within the given seconds.
     */
    boolean awaitClosed(long seconds) throws InterruptedException { Process current = process; return current == null || current.waitFor(seconds, TimeUnit.SECONDS); }

    /**
     * Sets closed first so start and request stop using the runtime, then stops the child on a
     * daemon thread so close never blocks its caller. Closing stdin asks the host to exit; after 4
     * seconds its descendants and then the child are killed forcibly, and any error also forces
     * the kill. Repeated calls start further cleanup threads for the same process.
     */
    @Override public void close() {
        closed = true; Process current = process; if (current == null) return;
        Thread cleanup = new Thread(() -> { try { current.getOutputStream().close(); if (!current.waitFor(4, TimeUnit.SECONDS)) { current.descendants().forEach(ProcessHandle::destroyForcibly); current.destroyForcibly(); } } catch (Exception ignored) { current.destroyForcibly(); } }, "head-close");
        cleanup.setDaemon(true); cleanup.start();
    }
}
