package melvavo.compute;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BinaryInferenceServer implements AutoCloseable {
    /**
     * X_BYTES and Y_BYTES equal 133·576 and 133·768 elements of four bytes each, matching the
     * shapes validateSchema requires; OUTPUT_BYTES is 306432 + 408576 = 715008.
     */
    public static final int INPUT_BYTES = 1_327_104;
    public static final int X_BYTES = 306_432;
    public static final int Y_BYTES = 408_576;
    public static final int OUTPUT_BYTES = X_BYTES + Y_BYTES;

    public static final String TOKEN_HEADER = "X-Velometrik-Native-Token";

    /**
     * Stored lowercase because requested preflight header names are lowercased before comparison;
     * a POST preflight must request exactly these two names.
     */
    private static final Set<String> ALLOWED_HEADERS = Set.of(
        "content-type",
        TOKEN_HEADER.toLowerCase(Locale.ROOT)
    );

    @FunctionalInterface
    public interface Inference {
        byte[][] infer(byte[] image) throws Exception;
    }

    /**
     * authorize returns a negative value to deny, otherwise a generation that current() later
     * checks together with the token. Because preflightAllowed defaults to false, every OPTIONS
     * request is refused unless an implementation overrides it.
     */
    public interface DocumentAccess {
        long authorize(String origin, String token);

        boolean current(long generation, String token);

        default boolean preflightAllowed(String origin) {
            return false;
        }
    }

    private record Result(byte[] data, double nativeMs, double queueMs) {
    }

    /**
     * Thrown inside the queued task and recognised when it arrives wrapped in an
     * ExecutionException, which turns it into a 409 instead of a 500.
     */
    private static final class DocumentChangedException extends IllegalStateException {
    }

    private final String origin;
    private final HttpServer server;
    private final ThreadPoolExecutor transport;
    private final ThreadPoolExecutor inferenceExecutor;
    private final ScheduledExecutorService timeouts;
    private final DocumentAccess access;
    private final Inference inference;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * A concurrent set, because transport threads add and remove exchanges while close() may
     * iterate it.
     */
    private final Set<HttpExchange> exchanges = ConcurrentHashMap.newKeySet();
    private final String authority;

    public BinaryInferenceServer(
        URI allowedOrigin,
        ThreadPoolExecutor inferenceExecutor,
        DocumentAccess access,
        Inference inference
    ) throws IOException {
        // Compared by exact string equality against each request's Origin header.
        origin = NativePoseBridge.originOf(allowedOrigin.toString()).toString();
        this.inferenceExecutor = inferenceExecutor;
        this.access = access;
        this.inference = inference;
        // Port 0 lets the system pick a free port with a backlog of 8; the actual port goes into
        // authority, which every request's Host header must match exactly.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 8);
        authority = "127.0.0.1:" + server.getAddress().getPort();
        // At most two exchanges run at once and two more wait; further submissions are rejected by
        // AbortPolicy.
        transport = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(2), runnable -> daemon(runnable, "native-binary-http"),
            new ThreadPoolExecutor.AbortPolicy());
        timeouts = Executors.newSingleThreadScheduledExecutor(runnable ->
            daemon(runnable, "native-binary-timeout"));
        server.setExecutor(transport);
        server.createContext("/", this::handle);
        server.start();
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);

        thread.setDaemon(true);

        return thread;
    }

    public URI endpoint() {
        return URI.create("http://" + authority + "/infer");
    }

    public URI readinessEndpoint() {
        return URI.create("http://" + authority + "/ready");
    }

    /**
     * Names must be exactly simcc_x then simcc_y, in that order, with exactly these shapes; a null
     * names array or null shapes also throws.
     */
    public static void validateSchema(String[] names, long[][] shapes) {
        if (
            !Arrays.equals(names, new String[]{"simcc_x", "simcc_y"})
                || shapes == null
                || shapes.length != 2
                || !Arrays.equals(shapes[0], new long[]{1, 133, 576})
                || !Arrays.equals(shapes[1], new long[]{1, 133, 768})
        ) {
            throw new IllegalArgumentException(
                "Binary native requires the unchanged RTMW SimCC output schema"
            );
        }
    }

    /**
     * Lays x then y into one buffer: inputs of 306432 and 408576 bytes give a 715008-byte array
     * whose y part starts at offset 306432. Any other count or a null entry throws.
     */
    static byte[] joinOutputs(byte[][] outputs) {
        if (
            outputs == null
                || outputs.length != 2
                || outputs[0] == null
                || outputs[1] == null
                || outputs[0].length != X_BYTES
                || outputs[1].length != Y_BYTES
        ) {
            throw new IllegalArgumentException("Binary native output byte count mismatch");
        }

        return ByteBuffer.allocate(OUTPUT_BYTES)
            .put(outputs[0])
            .put(outputs[1])
            .array();
    }

    /**
     * Returns null when the header is absent or sent more than once, so a repeated header fails
     * every equality check that uses it.
     */
    private static String one(HttpExchange exchange, String name) {
        List<String> values = exchange.getRequestHeaders().get(name);

        return values == null || values.size() != 1 ? null : values.get(0);
    }

    /**
     * Called only after the Origin matched, so only the configured origin ever appears in
     * Allow-Origin.
     */
    private void cors(HttpExchange exchange) {
        Headers headers = exchange.getResponseHeaders();

        headers.set("Access-Control-Allow-Origin", origin);
        headers.set(
            "Access-Control-Expose-Headers",
            "X-Native-Ms, X-Queue-Ms"
        );
        headers.set("Vary", "Origin");
        headers.set("Cache-Control", "no-store");
    }

    /**
     * Does not close the exchange; handle's finally block does. Errors sent before cors() carry no
     * Access-Control headers.
     */
    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        byte[] body = message.getBytes(StandardCharsets.UTF_8);

        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        exchanges.add(exchange);

        Future<Result> work = null;
        Future<?> deadline = null;

        try {
            // Closes the exchange after 120 s whatever the handler is doing; this is longer than
            // the 110 s inference wait, so that wait normally ends first with a 504.
            deadline = timeouts.schedule(exchange::close, 120, TimeUnit.SECONDS);

            URI uri = exchange.getRequestURI();
            boolean ready = "/ready".equals(uri.getRawPath());

            // Rejects with 404 once closed, any path other than /ready or /infer, any query
            // string, an absolute-form request target, and any Host other than the exact
            // authority, so for example "localhost:port" fails.
            if (
                closed.get()
                    || (!ready && !"/infer".equals(uri.getRawPath()))
                    || uri.getRawQuery() != null
                    || uri.isAbsolute()
                    || !authority.equals(one(exchange, "Host"))
            ) {
                error(exchange, 404, "Unknown native endpoint");

                return;
            }

            String receivedOrigin = one(exchange, "Origin");

            // A missing or repeated Origin is null here and is denied.
            if (!origin.equals(receivedOrigin)) {
                error(exchange, 403, "Origin denied");

                return;
            }

            cors(exchange);

            String method = exchange.getRequestMethod();

            // Preflight needs the override in DocumentAccess, the matching method, and exactly the
            // allowed header set: "content-type, X-Velometrik-Native-Token" passes for /infer,
            // while "content-type" alone or any extra name fails.
            if ("OPTIONS".equals(method)) {
                String requested = one(exchange, "Access-Control-Request-Headers");
                Set<String> names = new HashSet<>();

                if (requested != null) {
                    for (String name : requested.split(",")) {
                        names.add(name.trim().toLowerCase(Locale.ROOT));
                    }
                }

                Set<String> allowed = ready
                    ? Set.of(TOKEN_HEADER.toLowerCase(Locale.ROOT))
                    : ALLOWED_HEADERS;

                if (
                    !access.preflightAllowed(receivedOrigin)
                        || !(ready ? "GET" : "POST").equals(one(exchange, "Access-Control-Request-Method"))
                        || !names.equals(allowed)
                ) {
                    error(exchange, 403, "Preflight denied");

                    return;
                }

                exchange.getResponseHeaders().set(
                    "Access-Control-Allow-Methods",
                    ready ? "GET" : "POST"
                );
                exchange.getResponseHeaders().set(
                    "Access-Control-Allow-Headers",
                    ready
                        ? TOKEN_HEADER
                        : "Content-Type, " + TOKEN_HEADER
                );

                // An absent header adds nothing, "true" is allowed and echoed back, and any other
                // value is refused.
                String privateNetwork = one(exchange, "Access-Control-Request-Private-Network");

                if (privateNetwork != null && !"true".equals(privateNetwork)) {
                    error(exchange, 403, "Private network preflight denied");

                    return;
                }

                if ("true".equals(privateNetwork)) {
                    exchange.getResponseHeaders().set("Access-Control-Allow-Private-Network", "true");
                }

                // A max age of 0 makes the browser send a new preflight before each request.
                exchange.getResponseHeaders().set("Access-Control-Max-Age", "0");
                exchange.sendResponseHeaders(204, -1);

                return;
            }

            if (!(ready ? "GET" : "POST").equals(method)) {
                error(exchange, 405, "Unsupported method");

                return;
            }

            String documentToken = one(exchange, TOKEN_HEADER);
            // Authorization runs only for the real GET or POST, never during preflight.
            long generation = access.authorize(receivedOrigin, documentToken);

            if (generation < 0) {
                error(exchange, 403, "Document token denied");

                return;
            }

            // /ready answers 204 with no body once the token is accepted.
            if (ready) {
                exchange.sendResponseHeaders(204, -1);

                return;
            }

            // Content-Type must be exactly application/octet-stream, so adding a charset fails;
            // Content-Length must be the single exact value, and chunked bodies are refused.
            if (
                !"application/octet-stream".equals(one(exchange, "Content-Type"))
                    || !Integer.toString(INPUT_BYTES).equals(one(exchange, "Content-Length"))
                    || exchange.getRequestHeaders().containsKey("Transfer-Encoding")
            ) {
                error(exchange, 413, "Expected one fixed-size RTMW input");

                return;
            }

            // One extra byte is requested so that a body longer than announced is detected.
            byte[] input = exchange.getRequestBody().readNBytes(INPUT_BYTES + 1);

            // A shorter body (the stream ended early) and a longer one (the extra byte arrived)
            // both end here.
            if (input.length != INPUT_BYTES) {
                error(exchange, 413, "Input byte count mismatch");

                return;
            }

            // Checked again because the document may have changed while the body was uploading.
            if (!access.current(generation, documentToken)) {
                error(exchange, 409, "Document changed");

                return;
            }

            long enqueuedAt = System.nanoTime();

            try {
                work = inferenceExecutor.submit(() -> {
                    // The task may wait in the executor's queue; a close or document change during
                    // that wait becomes a 409 without running inference.
                    if (closed.get() || !access.current(generation, documentToken)) {
                        throw new DocumentChangedException();
                    }

                    // Queue time runs from submission to the start of the task; native time covers
                    // only the infer call.
                    double queueMs = (System.nanoTime() - enqueuedAt) / 1_000_000.0;
                    long startedAt = System.nanoTime();
                    byte[][] outputs = inference.infer(input);
                    double nativeMs = (System.nanoTime() - startedAt) / 1_000_000.0;

                    return new Result(joinOutputs(outputs), nativeMs, queueMs);
                });
            } catch (RejectedExecutionException exception) {
                // Depends on the supplied executor's queue and rejection policy; its rejection is
                // reported as 429.
                error(exchange, 429, "Prototype inference queue is full");

                return;
            }

            Result result = work.get(110, TimeUnit.SECONDS);

            // A result that finished after the document changed or the server closed is discarded.
            if (closed.get() || !access.current(generation, documentToken)) {
                error(exchange, 409, "Document changed");

                return;
            }

            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().set("X-Native-Ms", Double.toString(result.nativeMs));
            exchange.getResponseHeaders().set("X-Queue-Ms", Double.toString(result.queueMs));
            exchange.sendResponseHeaders(200, OUTPUT_BYTES);
            exchange.getResponseBody().write(result.data);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before answering 503.
            Thread.currentThread().interrupt();
            error(exchange, 503, "Prototype stopped");
        } catch (ExecutionException exception) {
            error(exchange, exception.getCause() instanceof DocumentChangedException ? 409 : 500,
                "Prototype binary inference failed");
        } catch (TimeoutException | RuntimeException exception) {
            // A TimeoutException from the 110 s wait gives 504; any RuntimeException gives 500.
            error(exchange, exception instanceof TimeoutException ? 504 : 500,
                "Prototype binary inference failed");
        } finally {
            // cancel(false) keeps a queued task from starting but does not interrupt inference
            // already running.
            if (work != null && !work.isDone()) {
                work.cancel(false);
            }

            if (deadline != null) {
                deadline.cancel(false);
            }

            exchanges.remove(exchange);
            exchange.close();
        }
    }

    /**
     * compareAndSet makes only the first call do the work. Open exchanges are closed, the server
     * stops without delay and both internal pools are shut down; the supplied inference executor
     * is not shut down here.
     */
    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }

        for (HttpExchange exchange : exchanges) {
            exchange.close();
        }

        server.stop(0);
        transport.shutdownNow();
        timeouts.shutdownNow();
    }
}
