/*
 * Serves the bundled pose model to pages of one configured origin inside an embedded CEF browser.
 * The constructor registers itself as a request handler; each request that
 * PackagedPoseModel.matches accepts and whose initiator matches that origin gets a fresh
 * ModelResponse. ModelResponse waits for the shared model's prepare future, opens the file for
 * non-HEAD requests, then lets CEF pull headers and body chunks; a failed preparation or open
 * becomes a 503 with an empty body.
 */
package melvavo.compute;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;

import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefCallback;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.handler.CefResourceHandler;
import org.cef.handler.CefResourceHandlerAdapter;
import org.cef.handler.CefResourceRequestHandler;
import org.cef.handler.CefResourceRequestHandlerAdapter;
import org.cef.misc.BoolRef;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;

import melvavo.utils.PackagedPoseModel;

public final class PackagedPoseModelHandler extends CefRequestHandlerAdapter {
    /**
     * Shared by all handlers; lookup failures other than IOException are wrapped so the source
     * only throws IOException.
     */
    private static final PackagedPoseModel MODEL =
            new PackagedPoseModel(() -> {
                try {
                    return Files.newInputStream(NativeRuntime.packagedModelPath());
                } catch (IOException error) {
                    throw error;
                } catch (Exception error) {
                    throw new IOException("Cannot locate packaged RTMW model", error);
                }
            });

    /**
     * Origin derived from the station URL, used for both URL and initiator matching.
     */
    private final String station;

    public PackagedPoseModelHandler(CefClient client, String station) {
        this.station = NativePoseBridge.originOf(station).toString();
        // Starts preparation before any request arrives.
        MODEL.prepare();
        client.addRequestHandler(this);
    }

    @Override
    public CefResourceRequestHandler getResourceRequestHandler(
            CefBrowser browser, CefFrame frame, CefRequest request, boolean nav,
            boolean download, String initiator, BoolRef disable) {
        // Returning null leaves the request to CEF's default handling.
        if (!PackagedPoseModel.matches(station, request.getURL(), request.getMethod())
                || !NativePoseBridge.matchesOrigin(URI.create(station), initiator)) {
            return null;
        }
        return new CefResourceRequestHandlerAdapter() {
            @Override
            public CefResourceHandler getResourceHandler(CefBrowser b, CefFrame f, CefRequest r) {
                // A new response per request, since each holds its own stream and flags.
                return new ModelResponse("HEAD".equals(r.getMethod()));
            }
        };
    }

    static final class ModelResponse extends CefResourceHandlerAdapter {
        private final boolean head;
        private final PackagedPoseModel model;
        /**
         * Read and written only while holding this object's monitor, since the preparation
         * callback sets them outside CEF's own calls.
         */
        private InputStream stream;
        private boolean cancelled;
        private boolean failed;

        ModelResponse(boolean head) { this(PackagedPoseModelHandler.MODEL, head); }

        ModelResponse(PackagedPoseModel model, boolean head) {
            this.model = model;
            this.head = head;
        }

        @Override
        public boolean processRequest(CefRequest request, CefCallback callback) {
            model.prepare().whenComplete((unused, error) -> {
                synchronized (this) {
                    if (cancelled) {
                        return;
                    }
                    try {
                        if (error != null) {
                            throw new IOException(error);
                        }
                        if (!head) {
                            stream = model.open();
                        }
                    } catch (IOException failure) {
                        failed = true;
                    }
                    callback.Continue();
                }
            });
            return true;
        }

        @Override
        public synchronized void getResponseHeaders(
                CefResponse response, IntRef length, StringRef redirect) {
            response.setStatus(failed ? 503 : 200);
            response.setStatusText(failed ? "Bundled model unavailable" : "OK");
            response.setMimeType("application/octet-stream");
            response.setHeaderByName("Cache-Control", "no-store", true);
            response.setHeaderByName("X-Velometrik-Model-Source", "application-bundle", true);
            response.setHeaderByName("Content-Length",
                    Long.toString(failed ? 0L : PackagedPoseModel.BYTES), true);
            length.set(failed || head ? 0 : (int) PackagedPoseModel.BYTES);
        }

        @Override
        public synchronized boolean readResponse(
                byte[] data, int length, IntRef read, CefCallback callback) {
            read.set(0);
            if (cancelled || stream == null) {
                return false;
            }
            try {
                int count = stream.read(data, 0, Math.min(data.length, length));
                if (count > 0) {
                    read.set(count);
                    return true;
                }
            } catch (IOException ignored) {
            }
            cancel();
            return false;
        }

        @Override
        public synchronized void cancel() {
            cancelled = true;
            if (stream != null) {
                try { stream.close(); } catch (IOException ignored) {}
            }
            stream = null;
        }
    }
}
