/*
 * Checks that only GET or HEAD for /models/rtmw.onnx on the station origin counts as a request for
 * the packaged pose model. It also checks that the packaged model's stream is handed out only once
 * its length and SHA-256 match the expected values.
 */
package melvavo.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackagedPoseModelTest {
    @TempDir Path dir;

    @Test void onlyTheStationsModelUrlMatches() {
        String station = "http://127.0.0.1:8000";
        assertTrue(PackagedPoseModel.matches(station, station + "/models/rtmw.onnx", "HEAD"));
        // An explicit :80 equals the default http port, so it still matches the station origin
        // given without a port.
        assertTrue(PackagedPoseModel.matches("http://127.0.0.1", "http://127.0.0.1:80/models/rtmw.onnx", "GET"));
        assertFalse(PackagedPoseModel.matches(station, station + "/models/rtmw.onnx", "POST"));
        assertFalse(PackagedPoseModel.matches(station, "http://127.0.0.1:9000/models/rtmw.onnx", "GET"));
        // Any query string makes the URL fail to match.
        assertFalse(PackagedPoseModel.matches(station, station + "/models/rtmw.onnx?v=2", "GET"));
    }

    @Test void packagedModelIsServedOnlyAfterItsCheckPasses() throws Exception {
        byte[] model = "model".getBytes();
        // HexFormat.of gives lowercase hex, so this is the form the expected hash is given in.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(model));
        assertArrayEquals(model, new PackagedPoseModel(() -> new ByteArrayInputStream(model), model.length, hash).open().readAllBytes());
        // A length that is one byte off is enough to make open throw instead of returning the
        // stream.
        assertThrows(IOException.class, () -> new PackagedPoseModel(() -> new ByteArrayInputStream(model), model.length + 1, hash).open());
        assertThrows(IOException.class, () -> new PackagedPoseModel(() -> new ByteArrayInputStream(model), model.length, "0".repeat(64)).open());
    }
}
