/*
 * Tests the head bridge's path and embedding filters, its injected script, and the verification of
 * a runtime bundle against its manifest. A final test runs a whole job through a stub host. Origin
 * and 64-character token are shared by the request tests.
 */
package melvavo.compute;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeadTest {
    private static final String ORIGIN = "http://127.0.0.1:8000";
    private static final String TOKEN = "a".repeat(64);
    @TempDir Path dir;

    /**
     * The job ID is 32 lowercase hex characters. An uppercase short ID, an unknown method, and the
     * plain "depth" frame path are refused.
     */
    @Test void onlyTheJobPathsAreRelayed() {
        String job = "/jobs/" + "0123456789abcdef".repeat(2);
        assertTrue(NativeHeadBridge.allowedRequest("GET", "/capabilities"));
        assertTrue(NativeHeadBridge.allowedRequest("PUT", job + "/frames/0007/depth-raw"));
        assertTrue(NativeHeadBridge.allowedRequest("POST", job + "/run"));
        assertFalse(NativeHeadBridge.allowedRequest("PUT", job + "/frames/0007/depth"));
        assertFalse(NativeHeadBridge.allowedRequest("GET", "/jobs/ABC"));
        assertFalse(NativeHeadBridge.allowedRequest("PATCH", "/jobs"));
    }

    /**
     * parentOrigin is the URL-encoded ORIGIN. Each page only accepts its own bridge frame. The
     * checks fail when the last flag is false, when the frame is on another port, or when
     * parentOrigin names another origin.
     */
    @Test void embeddedBridgeFramesNeedTheirParentAndOrigin() {
        URI selected = URI.create(ORIGIN);
        String query = "?parentOrigin=" + "http%3A%2F%2F127.0.0.1%3A8000";
        assertTrue(NativeHeadBridge.allowedEmbedded(selected, ORIGIN + "/acidfit/", ORIGIN + "/acidfit-bridge.html" + query, true));
        assertTrue(NativeHeadBridge.allowedEmbedded(selected, ORIGIN + "/development/index.tcls", ORIGIN + "/development.html" + query, true));
        assertFalse(NativeHeadBridge.allowedEmbedded(selected, ORIGIN + "/acidfit/", ORIGIN + "/development.html" + query, true));
        assertFalse(NativeHeadBridge.allowedEmbedded(selected, ORIGIN + "/acidfit/", ORIGIN + "/acidfit-bridge.html" + query, false));
        assertFalse(NativeHeadBridge.allowedEmbedded(selected, ORIGIN + "/acidfit/", "http://127.0.0.1:9000/acidfit-bridge.html" + query, true));
        assertFalse(NativeHeadBridge.allowedEmbedded(selected, ORIGIN + "/acidfit/", ORIGIN + "/acidfit-bridge.html?parentOrigin=http%3A%2F%2Fevil", true));
    }

    /**
     * The script must contain the three bundled client declarations and the token as a string
     * literal.
     */
    @Test void installationScriptCarriesBothBundledScriptsAndTheToken() {
        String script = NativeHeadBridge.installationScript(TOKEN);
        for (String part : new String[] {"const compatibleHeadClient", "const createHeadClientHost",
                "const installDesktopHeadFetchAdapter", "const documentToken=\"" + TOKEN + "\""}) {
            assertTrue(script.contains(part), part);
        }
    }

    /**
     * Builds a bundle with five files and writes their hashes and the executables into
     * manifest.json. Verification then passes for the matching platform only. It fails after an
     * unlisted file is added, and after that file is removed but a listed file is changed.
     */
    @Test void bundleVerificationRejectsChangedAndUnlistedFiles() throws Exception {
        Path root = Files.createDirectories(dir.resolve("bundle"));
        JSONObject files = new JSONObject();
        for (String name : new String[] {"node/bin/node", "python/bin/python", "measurement/scripts/measurements/client-head-host.mjs", "a.txt", "b.txt"}) {
            // Creates the parent folders, then resolves the file name in them, for example
            // "node/bin/node" becomes root/node/bin/node.
            Path file = Files.createDirectories(root.resolve(name).getParent()).resolve(Path.of(name).getFileName());
            Files.writeString(file, name);
            files.put(name, NativeHeadRuntime.hash(file));
        }
        Files.writeString(root.resolve("manifest.json"), new JSONObject().put("formatVersion", 1).put("platform", "linux-x86_64")
                .put("engineSha256", "e".repeat(64)).put("files", files).put("nodeExecutable", "node/bin/node")
                .put("pythonExecutable", "python/bin/python").toString());
        // The expected root comes from the bundle directory's real path, joined with
        // "measurement".
        assertEquals(root.toRealPath().resolve("measurement"), NativeHeadRuntime.verifyBundle(root, "linux-x86_64").root());
        assertThrows(Exception.class, () -> NativeHeadRuntime.verifyBundle(root, "windows-x86_64"));
        Files.writeString(root.resolve("extra.txt"), "x");
        assertThrows(Exception.class, () -> NativeHeadRuntime.verifyBundle(root, "linux-x86_64"));
        Files.delete(root.resolve("extra.txt"));
        Files.writeString(root.resolve("a.txt"), "changed");
        assertThrows(Exception.class, () -> NativeHeadRuntime.verifyBundle(root, "linux-x86_64"));
    }

    /**
     * Points the runtime at the stub head host. It prepares with origin and token, creates a
     * one-frame job, uploads color and raw depth, and runs the job.
     */
    @Test void hostRunsAJobOverTheUploadedFrames() throws Exception {
        System.setProperty(NativeHeadRuntime.ROOT_PROPERTY, Path.of("../stubs/head").toAbsolutePath().normalize().toString());
        NativeHeadRuntime runtime = new NativeHeadRuntime();
        try {
            JSONObject caps = runtime.prepare(ORIGIN, TOKEN).get(30, TimeUnit.SECONDS);
            assertTrue(caps.getBoolean("available"), caps.toString());
            String id = body(runtime.request("POST", "/jobs", "{\"measurementId\":\"m1\",\"frames\":1}".getBytes(), ORIGIN, TOKEN)).getString("id");
            // Three little-endian 16-bit depths 500, 0 and 700. The expected mean of 600 is
            // (500+700)/2, so the zero sample is not counted.
            ByteBuffer depth = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 500).putShort((short) 0).putShort((short) 700);
            runtime.request("PUT", "/jobs/" + id + "/frames/0001/color", new byte[] {1, 2, 3}, ORIGIN, TOKEN);
            runtime.request("PUT", "/jobs/" + id + "/frames/0001/depth-raw", depth.array(), ORIGIN, TOKEN);
            JSONObject result = runtime.request("POST", "/jobs/" + id + "/run", new byte[0], ORIGIN, TOKEN);
            assertEquals(200, result.getInt("status"));
            assertEquals(600, body(result).getJSONObject("depth").getInt("meanMm"));
            // The same request with a different token is refused with status 403.
            assertEquals(403, NativeHeadRuntime.exchange(URI.create(caps.getString("endpoint")), "GET", "/capabilities", new byte[0], ORIGIN, "b".repeat(64)).getInt("status"));
        } finally {
            // Close and clear the property even on failure, then require shutdown within 8 time
            // units of awaitClosed.
            runtime.close();
            System.clearProperty(NativeHeadRuntime.ROOT_PROPERTY);
            assertTrue(runtime.awaitClosed(8));
        }
    }

    /**
     * Responses carry their body as Base64, which is decoded as UTF-8 and parsed as JSON.
     */
    private static JSONObject body(JSONObject response) {
        return new JSONObject(new String(Base64.getDecoder().decode(response.getString("body")), StandardCharsets.UTF_8));
    }
}
