/*
 * Loads a native pose-inference backend once, off the calling thread, and serves inference through
 * a single session. prepare schedules initialize on a dedicated daemon executor and caches the
 * future, so callers share one attempt; initialize checks the platform, verifies the on-disk
 * bundle against its manifest and SHA-256 hashes, loads the libraries, creates the session and
 * validates its two outputs. Failures become a Capabilities value with available false and a
 * reason tag rather than an exception. infer waits on that future and then runs under sessionLock;
 * close marks the runtime closed and queues session release on the same executor, behind any
 * pending initialization.
 */
package melvavo.compute;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.json.JSONObject;

public final class NativeRuntime implements AutoCloseable {
    /**
     * Hash the manifest must declare for the model file; verifyBundle also compares it with the
     * SHA-256 it computes over that file.
     */
    public static final String MODEL_SHA256 =
            "bd033156e5104c4f5d2edfe0453e02661e30a2f3da453ec93c8764d561b83054";
    /**
     * Must equal the manifest's runtime field, and is reported by toJson.
     */
    public static final String RUNTIME_VERSION = "1.27.0";
    /**
     * 3 × 384 × 288 floats of 4 bytes each is 1,327,104 bytes; infer rejects any other length.
     */
    public static final int INPUT_BYTES = 3 * 384 * 288 * Float.BYTES;
    private static final String LINUX = "linux-x86_64";
    private static final String WINDOWS = "windows-x86_64";
    /**
     * Allow-list for Windows bundles: every key in the manifest's files object must appear here,
     * on top of the required libraries and model.
     */
    private static final Set<String> WINDOWS_FILES = Set.of(
            "rtmw.onnx", "onnxruntime.dll", "onnxruntime_providers_shared.dll",
            "velobox_pose_jni.dll", "msvcp140.dll", "msvcp140_1.dll",
            "vcruntime140.dll", "vcruntime140_1.dll", "LICENSES/ONNXRUNTIME-LICENSE.txt",
            "LICENSES/ONNXRUNTIME-ThirdPartyNotices.txt", "LICENSES/RTMW-Apache-2.0.txt",
            "LICENSES/RTMW-NOTICE.txt", "LICENSES/MSVC-REDIST-NOTICE.txt",
            "LICENSES/MSVC-REDIST.txt");
    /**
     * Process-wide instance: a null directory makes initialize resolve the bundle location, and
     * configuredThreads 0 makes it read the thread budget from system properties.
     */
    private static final NativeRuntime SHARED = new NativeRuntime(null, detectedPlatform(), MODEL_SHA256,
            NativePose::new, NativeRuntime::loadLibraries, 0);
    private final Path configuredDirectory;
    private final String platform;
    private final String expectedModelHash;
    private final SessionFactory sessions;
    private final LibraryLoader libraries;
    private final int configuredThreads;
    /**
     * Guards the preparation future and the closed transition, so prepare and close cannot
     * interleave.
     */
    private final Object preparationLock = new Object();
    /**
     * Guards session creation, use and disposal, so inference calls run one at a time.
     */
    private final Object sessionLock = new Object();
    /**
     * A single worker runs initialization and, after close, session disposal, so the two never
     * overlap; the daemon flag keeps it from holding the JVM open.
     */
    private final ExecutorService initializer = Executors.newSingleThreadExecutor(task -> {
        Thread worker = new Thread(task, "velobox-native-prepare");
        worker.setDaemon(true);
        return worker;
    });
    /**
     * Created once by prepare and handed to every later caller, even when it completed as
     * unavailable.
     */
    private CompletableFuture<Capabilities> preparation;
    private Session session;
    private volatile boolean closed;
    /**
     * Defensive copies of the validated output metadata, published by initialize and read by
     * outputNames and outputShapes.
     */
    private volatile String[] names = new String[0];
    private volatile long[][] shapes = new long[0][];
    /**
     * Latest outcome; starts as not-prepared and is replaced by initialize, unavailable or close.
     */
    private volatile Capabilities capabilities;

    /**
     * reason is a short tag such as ready, closed or bundle-missing; threads is 0 whenever
     * available is false.
     */
    public record Capabilities(boolean available, String reason, String modelSha256, int threads) {
        /**
         * Combines the prepared state with the fixed input contract: one 1×3×384×288 little-endian
         * float32 tensor of INPUT_BYTES bytes.
         */
        public JSONObject toJson() {
            return new JSONObject()
                    .put("protocolVersion", 1)
                    .put("available", available)
                    .put("reason", reason)
                    .put("modelSha256", modelSha256)
                    .put("backend", "native-cpu")
                    .put("runtime", RUNTIME_VERSION)
                    .put("threads", threads)
                    .put("spinPolicy", "force-stop")
                    .put("inputBytes", INPUT_BYTES)
                    .put("inputType", "float32-le")
                    .put("inputShape", new int[]{1, 3, 384, 288})
                    .put("outputType", "float32-le");
        }
    }

    /**
     * infer returns one byte array per output.
     */
    interface Session extends AutoCloseable {
        byte[][] infer(byte[] preprocessedBgr);
        String[] outputNames();
        long[][] outputShapes();
        @Override void close();
    }

    @FunctionalInterface interface SessionFactory {
        /**
         * Receives the model file path as a string and the thread budget.
         */
        Session create(String model, int threads) throws Exception;
    }

    @FunctionalInterface interface LibraryLoader {
        void load(Path directory) throws Exception;
    }

    /**
     * Real path of the bundle root and the model inside it, produced only after every check in
     * verifyBundle passes.
     */
    record VerifiedBundle(Path directory, Path model) {}

    /**
     * Package-private so tests can inject the directory, platform, hash, factories and a fixed
     * thread count.
     */
    NativeRuntime(Path configuredDirectory, String platform, String expectedModelHash,
                  SessionFactory sessions, LibraryLoader libraries, int configuredThreads) {
        this.configuredDirectory = configuredDirectory;
        this.platform = platform;
        this.expectedModelHash = expectedModelHash;
        this.sessions = sessions;
        this.libraries = libraries;
        this.configuredThreads = configuredThreads;
        capabilities = new Capabilities(false, "not-prepared", expectedModelHash, 0);
    }

    public static NativeRuntime shared() {
        return SHARED;
    }

    /**
     * Idempotent: the first call schedules initialize and later calls get the same future; after
     * close it returns an already-completed future holding the closed capabilities.
     */
    public CompletableFuture<Capabilities> prepare() {
        synchronized (preparationLock) {
            if (closed) {
                return CompletableFuture.completedFuture(capabilities);
            }
            if (preparation == null) {
                preparation = CompletableFuture.supplyAsync(this::initialize, initializer);
            }
            return preparation;
        }
    }

    /**
     * Runs on the initializer thread. Checks go in a fixed order: platform, directory, bundle
     * integrity, thread budget, then library load and session creation. A LinkageError from
     * loading maps to native-load-failed; any other exception maps to bundle-or-runtime-invalid.
     */
    private Capabilities initialize() {
        if (!Set.of(LINUX, WINDOWS).contains(platform)) {
            return unavailable("unsupported-platform");
        }
        try {
            Path directory = configuredDirectory == null ? resolveDirectory(platform) : configuredDirectory;
            // With NOFOLLOW_LINKS a symlinked bundle root counts as missing here.
            if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
                return unavailable("bundle-missing");
            }
            VerifiedBundle bundle = verifyBundle(directory, expectedModelHash, platform);
            // 0 means ask requestedThreads; an explicit value must still lie in 1..8 or the
            // attempt reports bundle-or-runtime-invalid.
            int threads = configuredThreads == 0 ? requestedThreads() : configuredThreads;
            if (threads < 1 || threads > 8) {
                throw new IllegalArgumentException("Invalid native thread budget");
            }
            synchronized (sessionLock) {
                // Checked again under sessionLock because close may have run after prepare
                // scheduled this task.
                if (closed) {
                    return unavailable("closed");
                }
                libraries.load(bundle.directory());
                Session candidate = sessions.create(bundle.model().toString(), threads);
                try {
                    String[] candidateNames = candidate.outputNames();
                    long[][] candidateShapes = candidate.outputShapes();
                    if (candidateNames == null || candidateShapes == null
                            || candidateNames.length != 2 || candidateShapes.length != 2) {
                        throw new IllegalStateException("Invalid native metadata");
                    }
                    // Each output must be simcc_x with shape [1, 133, 576] or simcc_y with shape
                    // [1, 133, 768]; any other name yields bins 0 and fails.
                    for (int i = 0; i < 2; i++) {
                        long bins = "simcc_x".equals(candidateNames[i]) ? 576L
                                : "simcc_y".equals(candidateNames[i]) ? 768L : 0L;
                        if (bins == 0 || !Arrays.equals(candidateShapes[i], new long[]{1, 133, bins})) {
                            throw new IllegalStateException("Unexpected native metadata");
                        }
                    }
                    // Two outputs both named simcc_x would pass the loop, so duplicates are
                    // rejected separately.
                    if (candidateNames[0].equals(candidateNames[1])) {
                        throw new IllegalStateException("Duplicate native outputs");
                    }
                    // close may have set the flag while the session was being built; the new
                    // session is released instead of published. preparationLock keeps close from
                    // running between this check and the publication.
                    synchronized (preparationLock) {
                        if (closed) {
                            candidate.close();
                            return unavailable("closed");
                        }
                        // Copies keep later changes to the session's own arrays from reaching callers.
                        names = candidateNames.clone();
                        shapes = copyShapes(candidateShapes);
                        session = candidate;
                        capabilities = new Capabilities(true, "ready", expectedModelHash, threads);
                        return capabilities;
                    }
                } catch (Exception | LinkageError error) {
                    candidate.close();
                    throw error;
                }
            }
        } catch (LinkageError error) {
            return unavailable("native-load-failed");
        } catch (Exception error) {
            return unavailable("bundle-or-runtime-invalid");
        }
    }

    private Capabilities unavailable(String reason) {
        // Once closed, every failure reports closed, so a close racing initialization is not
        // masked by another reason.
        capabilities = new Capabilities(false, closed ? "closed" : reason, expectedModelHash, 0);
        return capabilities;
    }

    /**
     * Blocks until preparation completes, so it refuses to run on the Swing event thread; the
     * session call holds sessionLock, so concurrent callers run one at a time.
     */
    public byte[][] infer(byte[] preprocessedBgr) throws Exception {
        if (EventQueue.isDispatchThread()) {
            throw new IllegalStateException("Native inference is forbidden on the Swing UI thread");
        }
        if (preprocessedBgr == null || preprocessedBgr.length != INPUT_BYTES) {
            throw new IllegalArgumentException("Invalid float32 input byte count");
        }
        // get rethrows as ExecutionException only if initialize itself threw; otherwise it yields
        // a Capabilities.
        Capabilities capability = prepare().get();
        if (!capability.available()) {
            throw new IllegalStateException("Native backend unavailable: " + capability.reason());
        }
        synchronized (sessionLock) {
            // session is null once close's disposal task has run, even though preparation
            // succeeded.
            if (closed || session == null) {
                throw new IllegalStateException("Native backend closed");
            }
            return session.infer(preprocessedBgr);
        }
    }

    public String[] outputNames() {
        requireReady();
        return names.clone();
    }

    public long[][] outputShapes() {
        requireReady();
        return copyShapes(shapes);
    }

    private void requireReady() {
        // Reads the volatile fields, so a close is seen at once.
        if (!capabilities.available() || closed) {
            throw new IllegalStateException("Native backend is not ready");
        }
    }

    private static long[][] copyShapes(long[][] source) {
        return Arrays.stream(source).map(long[]::clone).toArray(long[][]::new);
    }

    /**
     * Flags closed and publishes closed capabilities under preparationLock, then queues disposal
     * on the initializer so it runs after any in-flight initialize; shutdown still lets that
     * queued task run. A second call returns immediately.
     */
    @Override
    public void close() {
        synchronized (preparationLock) {
            if (closed) {
                return;
            }
            closed = true;
            unavailable("closed");
            initializer.execute(() -> {
                synchronized (sessionLock) {
                    if (session != null) {
                        session.close();
                        session = null;
                    }
                }
            });
            initializer.shutdown();
        }
    }

    private static String detectedPlatform() {
        return detectedPlatform(System.getProperty("os.name", ""), System.getProperty("os.arch", ""));
    }

    /**
     * Only amd64 or x86_64 is accepted; for example ("Windows 11", "AMD64") gives windows-x86_64,
     * while ("Linux", "aarch64") gives unsupported. Linux needs the exact name, Windows only the
     * prefix.
     */
    static String detectedPlatform(String osName, String architecture) {
        String os = osName.toLowerCase(Locale.ROOT);
        String arch = architecture.toLowerCase(Locale.ROOT);
        if (!Set.of("amd64", "x86_64").contains(arch)) {
            return "unsupported";
        }
        if (os.equals("linux")) {
            return LINUX;
        }
        return os.startsWith("windows") ? WINDOWS : "unsupported";
    }

    /**
     * Property melvavo.native.threads, default 8, must lie in 1..8 and is then capped at
     * the processor count, so 8 on a 4-core machine yields 4. A non-numeric value throws
     * NumberFormatException.
     */
    private static int requestedThreads() {
        String configured = System.getProperty("melvavo.native.threads");
        int requested = configured == null ? 8 : Integer.parseInt(configured);
        if (requested < 1 || requested > 8) {
            throw new IllegalArgumentException("Native threads must be 1..8");
        }
        return Math.max(1, Math.min(requested, Runtime.getRuntime().availableProcessors()));
    }

    /**
     * Prefers the model inside the platform bundle; otherwise it looks for models/rtmw.onnx beside
     * the jar, or inside the classes directory when running unpacked. Nothing is verified here.
     */
    static Path packagedModelPath() throws Exception {
        Path nativeModel = resolveDirectory(detectedPlatform()).resolve("rtmw.onnx");
        if (Files.isRegularFile(nativeModel)) {
            return nativeModel;
        }
        Path code = Path.of(NativeRuntime.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return (Files.isRegularFile(code) ? code.getParent() : code).resolve("models/rtmw.onnx");
    }

    /**
     * An explicit directory property must be absolute; otherwise the bundle is native/<platform>
     * next to the jar, or inside the code-source directory when that is not a regular file.
     */
    private static Path resolveDirectory(String platform) throws Exception {
        String configured = System.getProperty("melvavo.native.directory");
        if (configured != null) {
            Path path = Path.of(configured);
            if (!path.isAbsolute()) {
                throw new IllegalArgumentException("Native bundle directory must be absolute");
            }
            return path.normalize();
        }
        Path code = Path.of(NativeRuntime.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (!Files.isRegularFile(code)) {
            return code.resolve("native").resolve(platform);
        }
        return code.getParent().resolve("native").resolve(platform);
    }

    /**
     * loadLibraries follows this order, so on Windows the C++ runtime DLLs load first and the JNI
     * library last. The same names form the required core of each manifest's files object.
     */
    static List<String> libraryFiles(String platform) {
        if (LINUX.equals(platform)) {
            return List.of("libonnxruntime.so.1", "libvelobox_pose_jni.so");
        }
        if (WINDOWS.equals(platform)) {
            return List.of("vcruntime140.dll", "vcruntime140_1.dll",
                    "msvcp140.dll", "msvcp140_1.dll", "onnxruntime.dll", "velobox_pose_jni.dll");
        }
        throw new IllegalArgumentException("Unsupported native platform");
    }

    /**
     * Uses the detected platform, which for SHARED is also the platform initialize verified.
     */
    private static void loadLibraries(Path directory) {
        for (String library : libraryFiles(detectedPlatform())) {
            System.load(directory.resolve(library).toString());
        }
    }

    /**
     * Defaults to the Linux platform.
     */
    static VerifiedBundle verifyBundle(Path directory, String expectedModelHash) throws Exception {
        return verifyBundle(directory, expectedModelHash, LINUX);
    }

    /**
     * Validates in stages: absolute non-symlinked root; a manifest.json of at most 64 KiB whose
     * fields match the pinned format, runtime, backend, model name and hash; a files object
     * listing every library plus the model, at most 64 entries; each listed file regular, inside
     * the root, within its size limit and matching its SHA-256; and finally a walk rejecting
     * symlinks, unlisted files and too many entries. Missing or mistyped manifest fields throw
     * from JSONObject.
     */
    static VerifiedBundle verifyBundle(Path directory, String expectedModelHash, String platform)
            throws Exception {
        if (!Set.of(LINUX, WINDOWS).contains(platform)) {
            throw new IOException("Unsupported native platform");
        }
        if (!directory.isAbsolute() || Files.isSymbolicLink(directory)) {
            throw new IOException("Invalid bundle directory");
        }
        // Later containment and real-path checks compare against this resolved root.
        Path root = directory.toRealPath();
        Path manifestPath = root.resolve("manifest.json");
        if (!Files.isRegularFile(manifestPath, LinkOption.NOFOLLOW_LINKS)
                || Files.size(manifestPath) > 65_536) {
            throw new IOException("Invalid manifest");
        }
        JSONObject manifest = new JSONObject(Files.readString(manifestPath));
        if (manifest.getInt("formatVersion") != 1
                || manifest.getInt("protocolVersion") != 1
                || !platform.equals(manifest.getString("platform"))
                || !RUNTIME_VERSION.equals(manifest.getString("runtime"))
                || !"CPUExecutionProvider".equals(manifest.getString("backend"))
                || !"rtmw.onnx".equals(manifest.getString("model"))
                || !expectedModelHash.equals(manifest.getString("modelSha256"))) {
            throw new IOException("Incompatible manifest");
        }
        JSONObject files = manifest.getJSONObject("files");
        ArrayList<String> expected = new ArrayList<>(libraryFiles(platform));
        expected.add("rtmw.onnx");
        // On Linux at least three names are required: the two libraries plus rtmw.onnx.
        if (files.length() < expected.size() || files.length() > 64 || !files.keySet().containsAll(expected)
                || !expectedModelHash.equals(files.getString("rtmw.onnx"))) {
            throw new IOException("Missing pinned file");
        }
        // Windows bundles may hold only allow-listed names; Linux has no such list beyond the
        // 64-entry cap.
        if (WINDOWS.equals(platform) && !WINDOWS_FILES.containsAll(files.keySet())) {
            throw new IOException("Unknown Windows bundle file");
        }
        for (String name : files.keySet()) {
            // Allowing only letters, digits, dot, underscore, slash and hyphen excludes
            // backslashes and other separators before the path checks.
            if (!name.matches("[A-Za-z0-9._/-]+")) {
                throw new IOException("Invalid bundle file name");
            }
            Path relative = Path.of(name);
            Path path = root.resolve(relative).normalize();
            // Rejects names that escape the root or carry redundant segments (a/../b differs from
            // its normal form), the bare '.', non-regular files, and any path whose real location
            // differs, which catches symlinked parent directories.
            if (relative.isAbsolute() || !path.startsWith(root) || !relative.equals(relative.normalize())
                    || relative.toString().equals(".") || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                    || !path.equals(path.toRealPath())) {
                throw new IOException("Unsafe bundle file");
            }
            // 1 GiB for the model, 512 MiB for any other file.
            long limit = name.equals("rtmw.onnx") ? 1_073_741_824L : 536_870_912L;
            if (Files.size(path) > limit) {
                throw new IOException("Bundle file is too large");
            }
            String expectedHash = files.getString(name);
            // The manifest hash must be 64 lowercase hex digits, the form sha256 returns, before
            // it is compared.
            if (!expectedHash.matches("[0-9a-f]{64}") || !expectedHash.equals(sha256(path))) {
                throw new IOException("Bundle file checksum mismatch");
            }
        }
        try (Stream<Path> paths = Files.walk(root)) {
            Iterator<Path> entries = paths.iterator();
            int entryCount = 0;
            while (entries.hasNext()) {
                Path path = entries.next();
                // The walk includes the root itself, so the limit allows the root plus 128 files
                // and directories.
                if (++entryCount > 129) {
                    throw new IOException("Too many bundle entries");
                }
                if (Files.isSymbolicLink(path)) {
                    throw new IOException("Symlink in bundle");
                }
                if (Files.isRegularFile(path) && !path.equals(manifestPath)
                        && !files.has(root.relativize(path).toString().replace('\\', '/'))) {
                    throw new IOException("Unlisted bundle file");
                }
            }
        }
        return new VerifiedBundle(root, root.resolve("rtmw.onnx"));
    }

    /**
     * Streams the file in 128 KiB chunks and returns the digest as lowercase hex.
     */
    static String sha256(Path path) throws Exception {
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(path)) {
            byte[] buffer = new byte[128 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                hash.update(buffer, 0, count);
            }
        }
        return HexFormat.of().formatHex(hash.digest());
    }
}
