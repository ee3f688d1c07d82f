/*
 * Lets one selected HTTP(S) origin, loaded in the main frame of an embedded Chromium browser,
 * reach a native pose inference runtime. When that frame finishes loading, DocumentState mints a
 * random token and the bridge injects a script that publishes window.velometrikNativePose; the
 * page sends that token through the CEF message router to ask for capabilities or to cancel. A
 * capabilities request prepares the native runtime on the CONTROL pool and, when it is available,
 * lazily starts a BinaryInferenceServer whose endpoint the script posts tensors to. A generation
 * counter in DocumentState, snapshotted per query, lets navigation, cancel and close turn pending
 * replies stale so they are dropped instead of answered.
 */
package melvavo.compute;

import java.net.URI;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandlerAdapter;
import org.json.JSONObject;

public final class NativePoseBridge implements AutoCloseable {
    /**
     * Byte length of one inference input; the installation script checks the same literal before
     * it posts a tensor.
     */
    public static final int INPUT_BYTES = 1_327_104;

    /**
     * One worker and two queue slots; handed to the binary server for inference work.
     */
    private static final ThreadPoolExecutor INFERENCE = executor(
        1,
        2,
        "velobox-native-inference"
    );
    /**
     * Two workers and sixteen queue slots run runtime preparation and the completion that follows
     * it; overflow surfaces as RejectedExecutionException, which accept turns into a 429.
     */
    private static final ThreadPoolExecutor CONTROL = executor(
        2,
        16,
        "velobox-native-control"
    );

    private final CefClient client;
    private final URI origin;
    private final DocumentState document;
    private final CefMessageRouter router;
    /**
     * Outstanding capability queries keyed by CEF query id; each entry keeps the generation and
     * token it was issued under, so a late completion can tell it is stale.
     */
    private final Map<Long, Pending> pending = new ConcurrentHashMap<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Created lazily by ensureBinary and cleared by close, both synchronized on this bridge.
     */
    private volatile BinaryInferenceServer binary;

    /**
     * Fixed-size pool with core and maximum both equal to threads, a bounded ArrayBlockingQueue of
     * the given capacity, daemon threads, and AbortPolicy, so a full queue throws instead of
     * blocking the caller.
     */
    private static ThreadPoolExecutor executor(
        int threads,
        int queued,
        String name
    ) {
        return new ThreadPoolExecutor(
            threads,
            threads,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(queued),
            task -> {
                Thread thread = new Thread(task, name);
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy()
        );
    }

    public static URI originOf(String value) {
        URI uri = URI.create(value);
        String scheme = uri.getScheme() == null
            ? ""
            : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost();
        int port = uri.getPort();
        if (
            (
                    !"http".equals(scheme)
                        && !"https".equals(scheme)
                ) || host == null
                || host.isEmpty()
                || uri.getUserInfo() != null
                || port == 0
                || port < -1
                || port > 65_535
        ) {
            throw new IllegalArgumentException(
                "A selected HTTP(S) station origin is required"
            );
        }
        host = host.toLowerCase(Locale.ROOT);
        // A colon in an unbracketed host can only come from an IPv6 literal, so brackets are added
        // to keep the rebuilt URI parseable.
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        if (port == ("https".equals(scheme) ? 443 : 80)) {
            port = -1;
        }
        return URI.create(
            scheme + "://" + host + (port < 0 ? "" : ":" + port)
        );
    }

    /**
     * Any parse or validation error, including a null candidate, counts as a mismatch rather than
     * propagating to the CEF callback.
     */
    public static boolean matchesOrigin(URI expected, String candidate) {
        try {
            return expected.equals(originOf(candidate));
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Authorization state for the single document allowed to use the bridge; every method is
     * synchronized on this object so token, frame and generation always change together. Each
     * invalidate and cancel increments generation, and work tagged with an older generation is no
     * longer current.
     */
    static final class DocumentState {
        final URI origin;
        /**
         * Stays -1 until bind runs; browser identifiers are compared against it, so loaded issues
         * no token before bindBrowser.
         */
        private int browserId = -1;
        private String frameId;
        private String token;
        private long generation;
        private boolean closed;

        DocumentState(URI origin) {
            this.origin = origin;
        }

        synchronized void bind(int id) {
            browserId = id;
        }

        /**
         * Returns a new token only for the bound browser's main frame on the selected origin, or
         * null otherwise. invalidate runs first so anything tied to the previous document goes
         * stale. The 32 random bytes encode as a 43-character base64url string without padding.
         */
        synchronized String loaded(
            int browser,
            String frame,
            String url,
            boolean main
        ) {
            if (
                closed
                    || browser != browserId
                    || !main
                    || frame == null
                    || !matchesOrigin(origin, url)
            ) {
                return null;
            }
            invalidate();
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            token = Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(random);
            frameId = frame;
            return token;
        }

        synchronized void invalidate() {
            generation += 1;
            token = null;
            frameId = null;
        }

        /**
         * Bumps generation but keeps the token and frame, so the same page can send new requests
         * while everything issued earlier stops being current.
         */
        synchronized long cancel() {
            return ++generation;
        }

        /**
         * Permanent: hasDocument is false from here on, and loaded refuses any new token.
         */
        synchronized void close() {
            closed = true;
            invalidate();
        }

        synchronized long generation() {
            return generation;
        }

        synchronized boolean hasDocument() {
            return !closed && token != null && frameId != null;
        }

        /**
         * Both the token and the generation must match; a task issued at generation 3 fails once a
         * cancel moves it to 4, even though the token is unchanged.
         */
        synchronized boolean current(long expected, String receivedToken) {
            return hasDocument()
                && expected == generation
                && token.equals(receivedToken);
        }

        /**
         * Checks that the caller is the exact frame the token was injected into and is still the
         * main frame on the selected origin. Generation is not compared, so a page can keep
         * issuing requests after its own cancel.
         */
        synchronized boolean authorizes(
            int browser,
            String frame,
            String url,
            boolean main,
            String receivedToken
        ) {
            return hasDocument()
                && browserId == browser
                && frameId.equals(frame)
                && main
                && matchesOrigin(origin, url)
                && token.equals(receivedToken);
        }
    }

    /**
     * Snapshot of the document state when a capabilities query was accepted, plus the callback
     * that owes it an answer.
     */
    private record Pending(
        long generation,
        String token,
        CefQueryCallback callback
    ) {}

    /**
     * The origin is validated first, so a bad station URL throws before any router is created. The
     * router config names the query and cancel functions the injected script calls. Passing true
     * to addHandler gives this handler first priority. A cancelled query is removed from pending,
     * so its later completion finds no entry and sends nothing.
     */
    public NativePoseBridge(
        CefClient client,
        String selectedStationUrl
    ) {
        this.client = client;
        this.origin = originOf(selectedStationUrl);
        this.document = new DocumentState(origin);
        this.router = CefMessageRouter.create(
            new CefMessageRouter.CefMessageRouterConfig(
                "velometrikNativePoseQuery",
                "velometrikNativePoseQueryCancel"
            )
        );
        router.addHandler(new CefMessageRouterHandlerAdapter() {
            @Override
            public boolean onQuery(
                CefBrowser browser,
                CefFrame frame,
                long queryId,
                String request,
                boolean persistent,
                CefQueryCallback callback
            ) {
                return accept(
                    browser,
                    frame,
                    queryId,
                    request,
                    persistent,
                    callback
                );
            }

            @Override
            public void onQueryCanceled(
                CefBrowser browser,
                CefFrame frame,
                long queryId
            ) {
                pending.remove(queryId);
            }
        }, true);
        client.addMessageRouter(router);
    }

    /**
     * Must run before loaded, or no document is ever authorized.
     */
    public void bindBrowser(CefBrowser browser) {
        document.bind(browser.getIdentifier());
    }

    /**
     * Revokes the current token and forgets pending queries before the next page loads; their
     * callbacks are never answered by the bridge afterwards.
     */
    public void navigationStarted() {
        document.invalidate();
        pending.clear();
    }

    public boolean sameOrigin(String url) {
        return matchesOrigin(origin, url);
    }

    public void loaded(CefBrowser browser, CefFrame frame) {
        String token = document.loaded(
            browser.getIdentifier(),
            frame.getIdentifier(),
            frame.getURL(),
            frame.isMain()
        );
        if (token != null) {
            frame.executeJavaScript(
                installationScript(token),
                frame.getURL(),
                0
            );
        }
    }

    /**
     * Synchronized, so at most one server is built, and never after close, which sets closed under
     * the same lock. The runtime's output names and shapes are validated before the server exists.
     * The DocumentAccess callbacks let the server check a request's origin and token against the
     * live document state.
     */
    private synchronized BinaryInferenceServer ensureBinary()
        throws Exception {
        if (closed.get()) {
            throw new IllegalStateException("Native bridge closed");
        }
        if (binary == null) {
            NativeRuntime runtime = NativeRuntime.shared();
            BinaryInferenceServer.validateSchema(
                runtime.outputNames(),
                runtime.outputShapes()
            );
            binary = new BinaryInferenceServer(
                origin,
                INFERENCE,
                new BinaryInferenceServer.DocumentAccess() {
                    @Override
                    public long authorize(
                        String receivedOrigin,
                        String token
                    ) {
                        // The generation is read first and then passed to current, so the value
                        // returned is exactly the generation the token was checked against. The
                        // server can later call current with it to notice a cancel or navigation.
                        long generation = document.generation();
                        return origin.toString().equals(receivedOrigin)
                            && document.current(generation, token)
                            ? generation
                            : -1;
                    }

                    @Override
                    public boolean current(long generation, String token) {
                        return !closed.get()
                            && document.current(generation, token);
                    }

                    // Preflight needs only a matching origin value and a live document, not a
                    // token.
                    @Override
                    public boolean preflightAllowed(String value) {
                        return !closed.get()
                            && origin.toString().equals(value)
                            && document.hasDocument();
                    }
                },
                runtime::infer
            );
        }
        return binary;
    }

    /**
     * Always returns true, so the router treats every query as handled here. The checks run in
     * order: size or persistence (413), then exactly two JSON keys plus document authorization
     * (403), with parse errors and a missing token giving 400. For example, {"token":"t"} has one
     * key and gets 403 before the token is even read.
     */
    private boolean accept(
        CefBrowser browser,
        CefFrame frame,
        long queryId,
        String request,
        boolean persistent,
        CefQueryCallback callback
    ) {
        if (
            closed.get()
                || persistent
                || request == null
                || request.length() > 1_024
        ) {
            callback.failure(413, "Unsupported native control request");
            return true;
        }
        JSONObject json;
        try {
            json = new JSONObject(request);
            if (
                json.length() != 2
                    || !document.authorizes(
                        browser.getIdentifier(),
                        frame.getIdentifier(),
                        frame.getURL(),
                        frame.isMain(),
                        json.getString("token")
                    )
            ) {
                callback.failure(403, "Native bridge denied for this document");
                return true;
            }
        } catch (RuntimeException exception) {
            callback.failure(400, "Invalid native control schema");
            return true;
        }
        // A missing operation becomes the empty string and falls through to the unknown-operation
        // reply.
        String operation = json.optString("operation", "");
        // Cancel makes every outstanding task stale and forgets it, so none of them is answered. A
        // native call already running keeps going, as the reply states.
        if ("cancel".equals(operation)) {
            document.cancel();
            pending.clear();
            callback.success(
                "{\"cancelled\":true,"
                    + "\"activeNativeRunInterrupted\":false}"
            );
            return true;
        }
        if (!"capabilities".equals(operation)) {
            callback.failure(400, "Unknown native operation");
            return true;
        }
        // At most eight capability queries may be outstanding at once.
        if (pending.size() >= 8) {
            callback.failure(429, "Native control queue is full");
            return true;
        }
        Pending task = new Pending(
            document.generation(),
            json.getString("token"),
            callback
        );
        // A live query id that is reused gets 409, and the earlier entry is not replaced.
        if (pending.putIfAbsent(queryId, task) != null) {
            callback.failure(409, "Duplicate query");
            return true;
        }
        // This takes two hops: prepare starts on CONTROL, and its completion schedules
        // completeCapabilities back onto CONTROL rather than running it on whatever thread
        // completed the future. A rejection at either hop fails the query with 429 through fail,
        // which answers only if the query is still current.
        try {
            CONTROL.execute(() -> {
                try {
                    NativeRuntime.shared().prepare()
                        .whenComplete((caps, error) -> {
                            try {
                                CONTROL.execute(() -> completeCapabilities(
                                    queryId,
                                    task,
                                    caps == null ? null : caps.toJson(),
                                    error
                                ));
                            } catch (RejectedExecutionException exception) {
                                fail(
                                    queryId,
                                    task,
                                    429,
                                    "Native control queue is full"
                                );
                            }
                        });
                } catch (Exception | LinkageError error) {
                    // A runtime that fails before its future exists is answered like a failed
                    // preparation.
                    completeCapabilities(queryId, task, null, error);
                }
            });
        } catch (RejectedExecutionException exception) {
            fail(queryId, task, 429, "Native control queue is full");
        }
        return true;
    }

    /**
     * Currency is checked both before and after building the reply, because ensureBinary can block
     * while the document changes. pending.remove(id, task) claims the right to answer, so only one
     * path ever responds to a query.
     */
    private void completeCapabilities(
        long id,
        Pending task,
        JSONObject caps,
        Throwable failure
    ) {
        if (!isCurrent(id, task)) {
            pending.remove(id, task);
            return;
        }
        try {
            // A failed or empty preparation is reported as a normal reply with available false,
            // not as a router failure.
            if (failure != null || caps == null) {
                caps = new JSONObject()
                    .put("available", false)
                    .put(
                        "reason",
                        "Native initialization unavailable"
                    );
            }
            caps.put("protocolVersion", 1);
            // The binary server starts only when the runtime reports it is available; its endpoint
            // and readiness URLs are added to the reply.
            if (caps.optBoolean("available", false)) {
                BinaryInferenceServer server = ensureBinary();
                caps.put(
                    "endpoint",
                    server.endpoint().toString()
                ).put(
                    "readinessEndpoint",
                    server.readinessEndpoint().toString()
                );
            }
            caps.put(
                "cancellation",
                "queued-or-result-discard; active native call is not interrupted"
            );
            if (isCurrent(id, task)
                && pending.remove(id, task)) {
                task.callback.success(caps.toString());
            }
        } catch (Exception | LinkageError exception) {
            if (isCurrent(id, task)
                && pending.remove(id, task)) {
                task.callback.success(
                    new JSONObject()
                        .put("protocolVersion", 1)
                        .put("available", false)
                        .put(
                            "reason",
                            "Native transport unavailable"
                        )
                        .toString()
                );
            }
        }
    }

    /**
     * True only while the bridge is open, the map still holds this exact Pending object by
     * identity, and the document generation and token are the ones it captured.
     */
    private boolean isCurrent(long id, Pending task) {
        return !closed.get()
            && pending.get(id) == task
            && document.current(task.generation, task.token);
    }

    /**
     * Same claim-once rule as completeCapabilities: a stale or already-answered query gets
     * nothing.
     */
    private void fail(
        long id,
        Pending task,
        int code,
        String message
    ) {
        if (
            isCurrent(id, task)
                && pending.remove(id, task)
        ) {
            task.callback.failure(code, message);
        }
    }

    /**
     * JSONObject.quote embeds the token as a JavaScript string literal. In the script, control
     * wraps each router call with a 30-second timeout and revoke-on-abort. capabilities is
     * memoized until cancel and then probes the readiness endpoint, expecting 204 within 5
     * seconds. infer checks the input length and byte-swaps only on big-endian platforms. It
     * expects 715008 output bytes, which is (133×576 + 133×768) × 4, and splits them at float
     * 76608, which is 133×576. Replies are discarded if the epoch moved during the fetch.
     */
    static String installationScript(String documentToken) {
        return """
(() => { const token=%s;const inputBytes=1327104, outputBytes=715008;
let epoch=0, capabilityPromise=null;
const active=new Set(),controls=new Set();
const abortError=()=>new DOMException('Native pose request cancelled','AbortError');
const control=operation=>new Promise((resolve,reject)=>{
    let queryId,timer,done=false;
    const finish=(error,value)=>{
        if(done)return;done=true;clearTimeout(timer);controls.delete(task);
        error?reject(error):resolve(value);
    };
    const revoke=()=>{try{window.velometrikNativePoseQueryCancel(queryId);}catch(_){};};
    const task={operation,abort:()=>{revoke();finish(abortError());}};
    controls.add(task);
    timer=setTimeout(()=>{revoke();finish(new Error('Native host request timed out'));},30000);
    try {queryId=window.velometrikNativePoseQuery({request:JSON.stringify({token,operation}),
        onSuccess:value=>{try{finish(null,JSON.parse(value));}catch(error){finish(error);}},
        onFailure:(code,message)=>{const error=new Error(message);error.code=code;finish(error);}});
    } catch(error) {finish(error);}
});
const capabilities=()=>capabilityPromise??=(async()=>{
    try {
        const caps=await control('capabilities');
        if(!caps.available)return Object.freeze(caps);
        const probe=new AbortController(),timer=setTimeout(()=>probe.abort(),5000);
        try {
            const response=await fetch(caps.readinessEndpoint,{method:'GET',credentials:'omit',
                cache:'no-store',referrerPolicy:'no-referrer',redirect:'error',signal:probe.signal,
                headers:{'X-Velometrik-Native-Token':token}});
            if(response.status!==204)throw new Error('Local transport probe failed');
        } finally {clearTimeout(timer);}
        return Object.freeze(caps);
    } catch(error) {return Object.freeze({protocolVersion:1,available:false,reason:'Native local transport unavailable'});}
})();
const cancel=async()=>{
    epoch++;capabilityPromise=null;
    for(const task of [...controls])if(task.operation==='capabilities')task.abort();
    for(const controller of active)controller.abort();
    active.clear();
    return control('cancel');
};
const infer=async(input,options={})=>{
    if(!(input instanceof Float32Array)||input.byteLength!==inputBytes)throw new TypeError('Expected RTMW Float32 input');
    if(options?.signal?.aborted)throw abortError();
    if(options?.signal&&typeof options.signal.addEventListener!=='function')throw new TypeError('Expected AbortSignal');
    const expectedEpoch=epoch,controller=new AbortController();active.add(controller);
    const abort=()=>{controller.abort();void cancel().catch(()=>{});};
    options?.signal?.addEventListener('abort',abort,{once:true});
    try {
        const caps=await capabilities();
        if(expectedEpoch!==epoch||options?.signal?.aborted)throw abortError();
        if(!caps.available)throw new Error(caps.reason||'Native pose unavailable');
        const littleEndian=new Uint8Array(new Uint32Array([1]).buffer)[0]===1;
        let bytes=new Uint8Array(input.buffer,input.byteOffset,input.byteLength);
        if(!littleEndian){bytes=new Uint8Array(input.byteLength);const view=new DataView(bytes.buffer);
            for(let i=0;i<input.length;i++)view.setFloat32(i*4,input[i],true);}
        const response=await fetch(caps.endpoint,{method:'POST',credentials:'omit',cache:'no-store',
            referrerPolicy:'no-referrer',redirect:'error',signal:controller.signal,
            headers:{'Content-Type':'application/octet-stream','X-Velometrik-Native-Token':token},body:bytes});
        if(!response.ok)throw new Error('Native inference transport failed: '+response.status);
        const buffer=await response.arrayBuffer();
        if(buffer.byteLength!==outputBytes)throw new Error('Native output contract mismatch');
        const nativeMs=Number(response.headers.get('X-Native-Ms')),queueMs=Number(response.headers.get('X-Queue-Ms'));
        if(!response.headers.has('X-Native-Ms')||!response.headers.has('X-Queue-Ms')||
            !Number.isFinite(nativeMs)||nativeMs<0||!Number.isFinite(queueMs)||queueMs<0)throw new Error('Native timing contract mismatch');
        let values;
        if(littleEndian)values=new Float32Array(buffer);
        else {values=new Float32Array(buffer.byteLength/4);const view=new DataView(buffer);
            for(let i=0;i<values.length;i++)values[i]=view.getFloat32(i*4,true);}
        if(expectedEpoch!==epoch||controller.signal.aborted)throw abortError();
        return {protocolVersion:1,nativeMs,queueMs,outputs:[
            {name:'simcc_x',dims:[1,133,576],data:values.subarray(0,76608)},
            {name:'simcc_y',dims:[1,133,768],data:values.subarray(76608)}]};
    } finally {active.delete(controller);options?.signal?.removeEventListener('abort',abort);}
};
Object.defineProperty(window,'velometrikNativePose',{configurable:true,writable:false,
    value:Object.freeze({protocolVersion:1,capabilities,infer,cancel})});
window.dispatchEvent(new Event('velometrik-native-pose-ready'));
})();
""".formatted(
            JSONObject.quote(documentToken)
        );
    }

    @Override
    public synchronized void close() {
        // compareAndSet makes repeat calls no-ops. The document is closed and pending cleared
        // before the server shuts down, so no query can be answered afterwards.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        document.close();
        pending.clear();
        if (binary != null) {
            binary.close();
            binary = null;
        }
        // Removing and disposing the router is posted to the Swing event thread rather than done
        // on the caller's thread.
        SwingUtilities.invokeLater(() -> {
            client.removeMessageRouter(router);
            router.dispose();
        });
    }
}
