/*
 * Exercises the native pose stack with no real native code. A fake session and a generated bundle
 * directory drive NativeRuntime through verification, preparation, inference and close. Real
 * loopback HTTP requests check the status codes BinaryInferenceServer returns for origin, token,
 * method, size and path. NativePoseBridge.DocumentState is checked to issue a token only after
 * bind and only for a matching origin and frame, and to lose it again on cancel and close.
 */
package melvavo.compute;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PoseTest {
    /**
     * The server and the document state are both built with this origin. The tests expect requests
     * from any other origin, even one differing only by port, to be refused.
     */
    private static final String ORIGIN = "http://127.0.0.1:8000";
    @TempDir Path dir;

    /** A session with the metadata the runtime pins; infer echoes the input length. */
    private static final class FakeSession implements NativeRuntime.Session {
        boolean closed;
        /**
         * The first output is the input length cast to a byte, so the inference test can tell that
         * the runtime passed the whole buffer through unchanged.
         */
        public byte[][] infer(byte[] input) { return new byte[][] {new byte[] {(byte) input.length}, new byte[0]}; }
        public String[] outputNames() { return new String[] {"simcc_x", "simcc_y"}; }
        public long[][] outputShapes() { return new long[][] {{1, 133, 576}, {1, 133, 768}}; }
        public void close() { closed = true; }
    }

    /**
     * Each bundled file holds its own name as content, and the manifest records each file's real
     * SHA-256. The file entries therefore always verify, while modelSha256 can be set to whatever
     * the caller wants to test.
     */
    private Path bundle(String modelHash) throws Exception {
        Path root = Files.createDirectories(dir.resolve("native"));
        JSONObject files = new JSONObject();
        for (String name : new String[] {"libonnxruntime.so.1", "libvelobox_pose_jni.so", "rtmw.onnx"}) {
            Files.writeString(root.resolve(name), name);
            files.put(name, NativeRuntime.sha256(root.resolve(name)));
        }
        Files.writeString(root.resolve("manifest.json"), new JSONObject().put("formatVersion", 1).put("protocolVersion", 1)
                .put("platform", "linux-x86_64").put("runtime", "1.27.0").put("backend", "CPUExecutionProvider")
                .put("model", "rtmw.onnx").put("modelSha256", modelHash).put("files", files).toString());
        return root;
    }

    @Test void platformDetectionAndBundleVerification() throws Exception {
        assertEquals("linux-x86_64", NativeRuntime.detectedPlatform("Linux", "amd64"));
        assertEquals("windows-x86_64", NativeRuntime.detectedPlatform("Windows 11", "x86_64"));
        assertEquals("unsupported", NativeRuntime.detectedPlatform("Linux", "aarch64"));
        // The hashed file holds the same text that bundle writes into rtmw.onnx, so this hash
        // equals the model file's digest.
        String hash = NativeRuntime.sha256(Files.writeString(Files.createDirectories(dir.resolve("h")).resolve("m"), "rtmw.onnx"));
        Path root = bundle(hash);
        // The model path comes back resolved to its real path, which is why the expected value
        // goes through toRealPath.
        assertEquals(root.toRealPath().resolve("rtmw.onnx"), NativeRuntime.verifyBundle(root, hash).model());
        // An expected model hash that differs from the manifest makes verification fail.
        assertThrows(IOException.class, () -> NativeRuntime.verifyBundle(root, "0".repeat(64)));
        // Changing a library after the manifest was written leaves its digest out of step with the
        // manifest, so verifyBundle rejects the bundle.
        Files.writeString(root.resolve("libonnxruntime.so.1"), "changed");
        assertThrows(IOException.class, () -> NativeRuntime.verifyBundle(root, hash));
    }

    @Test void runtimePreparesInfersAndCloses() throws Exception {
        String hash = NativeRuntime.sha256(Files.writeString(Files.createDirectories(dir.resolve("h")).resolve("m"), "rtmw.onnx"));
        FakeSession session = new FakeSession();
        // The session factory returns the fake, the directory callback does nothing, and the last
        // argument is the thread count that prepare later reports.
        NativeRuntime runtime = new NativeRuntime(bundle(hash), "linux-x86_64", hash, (model, threads) -> session, directory -> {}, 2);
        // prepare is asynchronous and yields a future; the wait is capped at ten seconds so a hang
        // fails the test.
        NativeRuntime.Capabilities caps = runtime.prepare().get(10, TimeUnit.SECONDS);
        assertTrue(caps.available());
        assertEquals(2, caps.threads());
        // An input whose length differs from INPUT_BYTES is refused before it reaches the session.
        assertThrows(IllegalArgumentException.class, () -> runtime.infer(new byte[3]));
        // The fake echoes the input length as a byte, so INPUT_BYTES cast to byte is the expected
        // first value.
        assertEquals((byte) NativeRuntime.INPUT_BYTES, runtime.infer(new byte[NativeRuntime.INPUT_BYTES])[0][0]);
        runtime.close();
        // Once closed, prepare does not fail; it reports the runtime as unavailable with the
        // reason "closed".
        assertFalse(runtime.prepare().get().available());
        assertEquals("closed", runtime.prepare().get().reason());

        // A bundle root that does not exist is reported as "bundle-missing" rather than thrown as
        // an error.
        NativeRuntime missing = new NativeRuntime(dir.resolve("absent"), "linux-x86_64", hash, (m, t) -> session, d -> {}, 2);
        assertEquals("bundle-missing", missing.prepare().get(10, TimeUnit.SECONDS).reason());
        // The platform string alone decides this case: the directory exists, yet the reason is
        // "unsupported-platform".
        NativeRuntime mac = new NativeRuntime(dir, "unsupported", hash, (m, t) -> session, d -> {}, 2);
        assertEquals("unsupported-platform", mac.prepare().get(10, TimeUnit.SECONDS).reason());
    }

    @Test void inferenceServerChecksOriginTokenAndSize() throws Exception {
        // One worker thread and a queue holding one task, so the server has room for only a single
        // waiting request.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1));
        // Only the token "good" is authorized, and it gets generation 1; current accepts only that
        // generation.
        BinaryInferenceServer server = new BinaryInferenceServer(URI.create(ORIGIN), executor, new BinaryInferenceServer.DocumentAccess() {
            public long authorize(String origin, String token) { return "good".equals(token) ? 1 : -1; }
            public boolean current(long generation, String token) { return generation == 1; }
        }, image -> new byte[][] {new byte[BinaryInferenceServer.OUTPUT_BYTES], new byte[0]});
        try {
            HttpClient http = HttpClient.newHttpClient();
            // The right origin and token give 204, an empty success.
            assertEquals(204, send(http, server.readinessEndpoint(), "GET", ORIGIN, "good", new byte[0]));
            assertEquals(403, send(http, server.readinessEndpoint(), "GET", "http://127.0.0.1:9000", "good", new byte[0]));
            assertEquals(403, send(http, server.readinessEndpoint(), "GET", ORIGIN, "bad", new byte[0]));
            assertEquals(405, send(http, server.endpoint(), "GET", ORIGIN, "good", new byte[0]));
            // A POST carrying a 10-byte body is answered with 413.
            assertEquals(413, send(http, server.endpoint(), "POST", ORIGIN, "good", new byte[10]));
            // A query string makes the path not match, so the request gets 404 instead of being
            // served.
            assertEquals(404, send(http, URI.create(server.endpoint() + "?x=1"), "POST", ORIGIN, "good", new byte[0]));
        } finally {
            server.close();
            executor.shutdownNow();
        }
    }

    /**
     * A bodiless GET uses noBody; every other request, including a POST with an empty array, sends
     * its bytes. The origin and token headers are always set.
     */
    private static int send(HttpClient http, URI uri, String method, String origin, String token, byte[] body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(uri).header("Origin", origin).header(BinaryInferenceServer.TOKEN_HEADER, token)
                .header("Content-Type", "application/octet-stream").method(method, body.length == 0 && method.equals("GET")
                        ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body)).build();
        return http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Test void documentStateIssuesTokensOnlyToTheSelectedMainFrame() {
        // The origin is normalised: scheme and host are lowercased, the default port 443 is
        // dropped, and the path is removed.
        assertEquals(URI.create("https://station"), NativePoseBridge.originOf("HTTPS://Station:443/acidfit/"));
        assertThrows(IllegalArgumentException.class, () -> NativePoseBridge.originOf("file:///etc/passwd"));
        assertFalse(NativePoseBridge.matchesOrigin(URI.create(ORIGIN), null));
        NativePoseBridge.DocumentState state = new NativePoseBridge.DocumentState(URI.create(ORIGIN));
        // Before bind(7) no token is issued, even for a matching origin and a true flag.
        assertNull(state.loaded(7, "f", ORIGIN + "/acidfit/", true));
        state.bind(7);
        assertNull(state.loaded(7, "f", "http://127.0.0.1:9000/", true));
        // With the last flag false no token is issued, even though the origin matches.
        assertNull(state.loaded(7, "f", ORIGIN + "/acidfit/", false));
        String token = state.loaded(7, "f", ORIGIN + "/acidfit/", true);
        long generation = state.generation();
        // Authorization holds for any path on the same origin, but only for browser 7 and frame
        // "f"; frame "g" is refused.
        assertTrue(state.authorizes(7, "f", ORIGIN + "/x", true, token));
        assertFalse(state.authorizes(7, "g", ORIGIN + "/x", true, token));
        assertTrue(state.current(generation, token));
        // cancel invalidates the generation, so the token issued before it is no longer current.
        state.cancel();
        assertFalse(state.current(generation, token));
        state.close();
        assertFalse(state.hasDocument());
    }
}
