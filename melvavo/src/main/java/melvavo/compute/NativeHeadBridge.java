/*
 * Exposes a local head-reconstruction runtime to one embedded browser document through a CEF
 * message router. When an allowed frame finishes loading, loaded() mints a random token and
 * injects a script that routes the page's head-client fetches through router queries. accept()
 * checks the browser, frame, origin and token, then hands capabilities or request operations to a
 * NativeHeadRuntime on a small thread pool. A generation counter, bumped by each navigation or by
 * close, keeps replies meant for an older document from reaching a newer one, and mutable state is
 * read and written under the instance monitor.
 */
package melvavo.compute;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandlerAdapter;
import org.json.JSONObject;

public final class NativeHeadBridge implements AutoCloseable {
  private final CefClient client;
  private final URI selected;
  private final CefMessageRouter router;
  /**
   * Daemon threads keep the pool from holding the JVM open, and two threads cap how many runtime
   * calls run at once; close() stops the pool with shutdownNow.
   */
  private final ExecutorService tasks = Executors.newFixedThreadPool(2, r -> {
    Thread t = new Thread(r, "head-control");
    t.setDaemon(true);
    return t;
  });
  /**
   * -1 means no browser is bound yet, so loaded() ignores every frame until bindBrowser has run.
   */
  private int browserId = -1;
  private String frameId, token, documentOrigin;
  /**
   * Incremented by invalidate(); each background task captures it and replies only if it is still
   * unchanged.
   */
  private long generation;
  private boolean closed;
  private NativeHeadRuntime runtime;

  /**
   * The injected script wraps each router query in a promise with a 45-second timeout and abort
   * support. relay turns fetch calls into 'request' operations carrying a base64 body, spreading
   * at most 32768 bytes per fromCharCode call. boot memoizes the host in state, and a failed
   * capability check resets state so the next call retries. documentToken comes from the wrapper
   * built in installationScript.
   */
  private static final String BOOT =
    "const originalFetch=window.fetch.bind(window);let state;\nconst call=(data,signal)=>new Promise((resolve,reject)=>{\n let id,done=false;const finish=(e,v)=>{if(done)return;done=true;clearTimeout(timer);signal?.removeEventListener('abort',abort);e?reject(e):resolve(v);};\n const abort=()=>{try{window.velometrikNativeHeadQueryCancel(id);}catch(_){}finish(new DOMException('Cancelled','AbortError'));};\n const timer=setTimeout(()=>finish(new Error('Head transport timeout')),45000);\n if(signal?.aborted){abort();return;}signal?.addEventListener('abort',abort,{once:true});\n id=window.velometrikNativeHeadQuery({request:JSON.stringify({...data,token:documentToken}),onSuccess:s=>{try{finish(null,JSON.parse(s));}catch(e){finish(e);}},onFailure:(_,s)=>finish(new Error(s))});\n});\nconst control=()=>call({operation:'capabilities'});\nconst encode=bytes=>{let parts=[];for(let i=0;i<bytes.length;i+=32768)parts.push(String.fromCharCode(...bytes.subarray(i,i+32768)));return btoa(parts.join(''));};\nconst relay=async(url,options={})=>{\n const bytes=typeof options.body==='string'?new TextEncoder().encode(options.body):options.body?new Uint8Array(options.body.buffer||options.body,options.body.byteOffset||0,options.body.byteLength):new Uint8Array();\n const r=await call({operation:'request',path:new URL(url).pathname,method:options.method||'GET',body:encode(bytes)},options.signal);\n return new Response(Uint8Array.from(atob(r.body),c=>c.charCodeAt(0)),{status:r.status,headers:{'Content-Type':'application/json'}});\n};\nconst boot=()=>state??=(async()=>{const caps=await control();console.info('[velobox-head] capability',caps.available,caps.backend||caps.reason||'incompatible');if(!compatibleHeadClient(caps))return null;\n let stationSession=null;try{stationSession=await import('/js/app/station-session.js');}catch(_){}\n const host=createHeadClientHost({endpoint:caps.endpoint,token:documentToken,fetchImpl:relay,readResource:async(id,index,kind,signal)=>{\n  const n=String(index).padStart(4,'0'),name=kind==='color'?'color-'+n+'.jpg':'depth-'+n+'.bin';\n  const path='/measurements/'+id+'/pro/'+kind+'/'+name;\n  const response=await originalFetch(stationSession?.stationUrl(path)||path,{signal,cache:'no-store',credentials:'same-origin',redirect:'error'});\n  if(!response.ok)throw new Error('Head resource unavailable');return response.arrayBuffer();\n }});const ready=await host.capabilities();if(!compatibleHeadClient(ready))return null;return host;})();\nconst host={capabilities:async()=>{try{const h=await boot();return h?await h.capabilities():{available:false};}catch(e){console.warn('[velobox-head] capability failed',String(e));state=null;return {available:false};}},\n reconstruct:async(i,o)=>{try{const h=await boot();if(!h)throw new Error('Head unavailable');console.info('[velobox-head] local job',i.measurementId);const result=await h.reconstruct(i,o);console.info('[velobox-head] completed',i.measurementId,result.backend);return result;}catch(e){console.warn('[velobox-head] local job failed',i.measurementId,String(e));throw e;}},\n cancel:async()=>{try{const h=await state;await h?.cancel();}catch(_){} }};\nvoid installDesktopHeadFetchAdapter(window,host,()=>import('/js/app/station-session.js'));\n";

  public NativeHeadBridge(CefClient client, String url) {
    this.client = client;
    selected = NativePoseBridge.originOf(url);
    // These two names must match the window functions that BOOT calls for queries and
    // cancellation.
    router = CefMessageRouter.create(new CefMessageRouter.CefMessageRouterConfig(
      "velometrikNativeHeadQuery", "velometrikNativeHeadQueryCancel"));
    router.addHandler(new CefMessageRouterHandlerAdapter() {
      @Override public boolean onQuery(CefBrowser browser, CefFrame frame, long id, String request,
        boolean persistent, CefQueryCallback callback) {
        return accept(browser, frame, request, persistent, callback);
      }
    }, true);
    client.addMessageRouter(router);
  }

  public synchronized void bindBrowser(CefBrowser browser) { browserId = browser.getIdentifier(); }

  /**
   * The parent must be a direct child of the main frame, share the selected origin and sit under
   * /acidfit/ or at the development page. The child must share that origin, carry no user info and
   * include a parentOrigin query value. Only the first parentOrigin pair is checked: its
   * percent-decoded value must equal selected.toString() exactly. Any parse error yields false.
   */
  static boolean allowedEmbedded(URI selected, String parent, String child, boolean directMainParent) {
    try {
      URI parentUri = URI.create(parent), childUri = URI.create(child);
      if (!directMainParent || !NativePoseBridge.matchesOrigin(selected, parent)
        || !(parentUri.getPath().startsWith("/acidfit/") || parentUri.getPath().equals("/development/index.tcls"))
        || !NativePoseBridge.matchesOrigin(selected, child) || childUri.getUserInfo() != null) return false;
      boolean development = parentUri.getPath().equals("/development/index.tcls");
      // A development parent accepts only /development.html; any other allowed parent accepts only
      // /acidfit-bridge.html.
      if (development ? !"/development.html".equals(childUri.getPath()) : !"/acidfit-bridge.html".equals(childUri.getPath())) return false;
      String query = childUri.getRawQuery();
      if (query == null) return false;
      for (String pair : query.split("&")) {
        String[] kv = pair.split("=", 2);
        if (kv.length == 2 && kv[0].equals("parentOrigin"))
          return URLDecoder.decode(kv[1], StandardCharsets.UTF_8).equals(selected.toString());
      }
      return false;
    } catch (Exception e) { return false; }
  }

  public synchronized void navigationStarted(CefFrame frame) {
    // Invalidating before the new document loads means the old token and runtime are gone before
    // any script in it can run.
    if (frame.isMain() || frame.getIdentifier().equals(frameId)) invalidate();
  }

  /**
   * documentOrigin is left as is, but with frameId null, accept() rejects every query until
   * loaded() binds a frame again.
   */
  private void invalidate() {
    generation++;
    frameId = null;
    token = null;
    if (runtime != null) { runtime.close(); runtime = null; }
  }

  public synchronized void loaded(CefBrowser browser, CefFrame frame) {
    if (closed || browser.getIdentifier() != browserId) return;
    boolean allowed = frame.isMain() && NativePoseBridge.matchesOrigin(selected, frame.getURL());
    if (!frame.isMain()) {
      CefFrame parent = frame.getParent();
      allowed = parent != null && allowedEmbedded(selected, parent.getURL(), frame.getURL(), parent.isMain());
    }
    // A main frame that is already bound keeps its token. A main-frame reload clears frameId first
    // through navigationStarted. An allowed embedded frame rebinds on every load.
    if (!allowed || (frame.isMain() && frameId != null)) return;
    invalidate();
    frameId = frame.getIdentifier();
    documentOrigin = NativePoseBridge.originOf(frame.getURL()).toString();
    // 32 random bytes become a 64-character lowercase hex token.
    byte[] random = new byte[32];
    new SecureRandom().nextBytes(random);
    token = HexFormat.of().formatHex(random);
    frame.executeJavaScript(installationScript(token), frame.getURL(), 0);
  }

  /**
   * JSONObject.quote turns the token into a JavaScript string literal. The surrounding arrow
   * function keeps documentToken local to the injected code, and BOOT is appended after both
   * bundled scripts whose helpers it calls. A missing resource raises IllegalStateException.
   */
  static String installationScript(String token) {
    try (var in = NativeHeadBridge.class.getResourceAsStream("/melvavo/compute/head-browser.js");
         var desktop = NativeHeadBridge.class.getResourceAsStream("/melvavo/compute/head-desktop.js")) {
      if (in == null || desktop == null) throw new IllegalStateException("Bundled head browser missing");
      String source = new String(in.readAllBytes(), StandardCharsets.UTF_8) + "\n"
        + new String(desktop.readAllBytes(), StandardCharsets.UTF_8);
      return "(()=>{const documentToken=" + JSONObject.quote(token) + ";\n" + source + "\n" + BOOT + "\n})();";
    } catch (Exception e) { throw new IllegalStateException(e); }
  }

  /**
   * Always returns true, marking the query as handled. Every rejection answers 403 with the same
   * message, including persistent queries and requests longer than 12 * 1024 * 1024 = 12,582,912
   * characters.
   */
  private synchronized boolean accept(CefBrowser browser, CefFrame frame, String request,
      boolean persistent, CefQueryCallback callback) {
    if (closed || persistent || request == null || request.length() > 12 * 1024 * 1024) {
      callback.failure(403, "Head denied");
      return true;
    }
    try {
      // An unbound frame, where frameId is null, fails the equals check and is denied.
      if (browser.getIdentifier() != browserId || !frame.getIdentifier().equals(frameId)
          || !NativePoseBridge.matchesOrigin(URI.create(documentOrigin), frame.getURL()))
        throw new IllegalArgumentException();
      JSONObject json = new JSONObject(request);
      String operation = json.getString("operation");
      if (!json.getString("token").equals(token)) throw new IllegalArgumentException();
      if (operation.equals("request")) {
        // Exactly five keys are expected: operation, token, method, path and body. runtime exists
        // only after a capabilities call.
        if (json.length() != 5 || !allowedRequest(json.getString("method"), json.getString("path")) || runtime == null)
          throw new IllegalArgumentException();
        // These snapshots tie the task to this document's runtime, origin and token even if
        // invalidate() runs while it is queued.
        long expected = generation;
        NativeHeadRuntime owner = runtime;
        String origin = documentOrigin, key = token;
        // Malformed base64 throws here, on the router's thread, and ends in the 403 branch.
        byte[] bytes = Base64.getDecoder().decode(json.getString("body"));
        tasks.execute(() -> {
          try {
            String response = owner.request(json.getString("method"), json.getString("path"), bytes, origin, key).toString();
            // Results that finish after close or a newer navigation are dropped.
            synchronized (this) { if (!closed && expected == generation) callback.success(response); }
          } catch (Exception e) {
            synchronized (this) { if (!closed && expected == generation) callback.failure(503, "Local head transport unavailable"); }
          }
        });
        return true;
      }
      // A capabilities query carries only operation and token.
      if (json.length() != 2 || !operation.equals("capabilities")) throw new IllegalArgumentException();
      long expected = generation;
      // Created lazily on the first capabilities query and reused until invalidate() closes it.
      if (runtime == null) runtime = new NativeHeadRuntime();
      NativeHeadRuntime owner = runtime;
      String origin = documentOrigin, key = token;
      tasks.execute(() -> owner.prepare(origin, key).whenComplete((caps, error) -> {
        synchronized (this) {
          if (closed || expected != generation) return;
          // A null result, such as one from a failed prepare, is reported as unavailable.
          callback.success(caps == null ? "{\"available\":false}" : caps.toString());
        }
      }));
      return true;
    } catch (Exception e) {
      callback.failure(403, "Head denied");
      return true;
    }
  }

  /**
   * Job ids must be exactly 32 lowercase hex characters, and frame indexes 1 to 4 digits. For
   * example, PUT to /jobs/<id>/frames/0007/depth-raw passes, but the same path ending in depth
   * does not. Unknown methods are refused, and a null method throws, which accept() turns into a
   * 403.
   */
  static boolean allowedRequest(String method, String path) {
    return switch (method) {
      case "GET" -> path.equals("/capabilities") || path.matches("/jobs/[a-f0-9]{32}");
      case "POST" -> path.equals("/jobs") || path.matches("/jobs/[a-f0-9]{32}/run");
      case "DELETE" -> path.equals("/jobs") || path.matches("/jobs/[a-f0-9]{32}");
      case "PUT" -> path.matches("/jobs/[a-f0-9]{32}/frames/[0-9]{1,4}/(color|depth-raw)");
      default -> false;
    };
  }

  /**
   * A second call returns at once. Router removal is posted to the Swing event thread rather than
   * done inline.
   */
  @Override public synchronized void close() {
    if (closed) return;
    closed = true;
    invalidate();
    tasks.shutdownNow();
    SwingUtilities.invokeLater(() -> { client.removeMessageRouter(router); router.dispose(); });
  }
}
