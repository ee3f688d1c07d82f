/*
 * Standalone check that the packaged head runtime starts and answers through its request
 * transport. It prepares NativeHeadRuntime with a fixed local origin and a random token and
 * requires an available result. Then it sends GET /capabilities through request(), decodes the
 * Base64 body and requires status 200, availability and the same engine hash as prepare reported.
 * On success it prints the capabilities; in every case it closes the runtime and fails if shutdown
 * is not confirmed within 8 seconds.
 */
package melvavo.compute;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class HeadBundleSelfTest {
    public static void main(String[] args) throws Exception {
        NativeHeadRuntime runtime = new NativeHeadRuntime();

        try {
            String origin = "http://127.0.0.1";
            // 32 random bytes become a 64-character hex token.
            String token = HexFormat.of().formatHex(
                new SecureRandom().generateSeed(32)
            );
            JSONObject caps = runtime
                .prepare(origin, token)
                .get(60, TimeUnit.SECONDS);

            if (!caps.optBoolean("available")) {
                throw new IllegalStateException("Packaged head runtime unavailable");
            }

            JSONObject response = runtime.request(
                "GET",
                "/capabilities",
                new byte[0],
                origin,
                token
            );
            JSONObject relayed = new JSONObject(
                new String(
                    Base64.getDecoder().decode(response.getString("body")),
                    StandardCharsets.UTF_8
                )
            );

            if (
                response.getInt("status") != 200
                    || !relayed.optBoolean("available")
                    || !caps
                        .getString("engineSha256")
                        .equals(relayed.optString("engineSha256"))
            ) {
                throw new IllegalStateException("Packaged head transport unavailable");
            }

            System.out.println(caps);
        } finally {
            runtime.close();

            // An exception thrown here replaces any exception already leaving the try block.
            if (!runtime.awaitClosed(8)) {
                throw new IllegalStateException("Head runtime did not close");
            }
        }
    }
}
