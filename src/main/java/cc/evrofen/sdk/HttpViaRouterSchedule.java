/*
 * Sends HTTP requests through a native sendRequest call with a server URL, and reports each
 * outcome to the caller's SendHttpCallback. send reserves an operation id on the SDK task queue
 * and posts startRouter. startRouter records an HttpViaRouter under that id, opens an optional
 * tracing span, builds a string argument list from the OkHttp request and hands it to native code.
 * The native result is posted back onto the task queue, where the entry is removed from routers
 * and completed with fail or succeed. cancelRequest removes the entry on the queue, which turns
 * any later native result for that id into a no-op.
 */
package cc.evrofen.sdk;

import cc.evrofen.common.Log;
import cc.evrofen.mode.VpnStatus;
import cc.evrofen.tracing.HttpTracing;
import cc.evrofen.tracing.TracingSystem;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Sink;

class HttpViaRouterSchedule {
    private final Sdk sdk;
    private final boolean closed = false;
    /**
     * Last id handed out; ids start at 1 and rise by one per send.
     */
    int opCount = 0;
    /**
     * Requests in flight, keyed by op id; an entry leaves on its result, a start failure or a
     * cancel.
     */
    HashMap<Integer, HttpViaRouter> routers = new HashMap<Integer, HttpViaRouter>();

    HttpViaRouterSchedule(Sdk sdk) {
        this.sdk = sdk;
    }

    private HttpViaRouter removeRouter(int opId) {
        assert (Sdk.taskQueue.isInQueue());
        return routers.remove(opId);
    }

    private Integer nextOpId() {
        return ++opCount;
    }

    static HttpViaRouter takeRouter(HttpViaRouterSchedule self, int opId) {
        return self.removeRouter(opId);
    }

    private static void failRouter(HttpViaRouter router, Exception ex) {
        router.fail(Sdk.HttpErrorReason.Internal, ex.toString());
    }

    private void startRouter(Request request, Sdk.SendHttpCallback callback, int opId,String serverUrl, double timeout) {
        final HttpViaRouter router = new HttpViaRouter(request, callback);
        // Registered before the arguments are built, so the catch path and cancelRouter can find
        // it.
        routers.put(opId, router);

        // A null span means no tracing for this request; fail and succeed check for it as well.
        router.span= HttpTracing.createSpan(request);
        if(router.span !=null) {
            router.span.setValue("Channel","HttpViaRouter");
            router.span.start();
        }

        String vpnProtectPath = null;
        if(sdk.vpnStatus() == VpnStatus.On) {
            vpnProtectPath = sdk.protectPath();
        }
        try {
            String[] args;
            args = buildArgs(request, serverUrl, timeout, vpnProtectPath);
            sendRequest(opId, args, request, new Callback() {
                @Override
                public void onResult(Response response, Error<Sdk.HttpErrorReason> error) {
                    // Completion is posted to the task queue, where routers is read and changed.
                    Sdk.taskQueue.async(() -> complete(opId, error, response));
                }

                private void complete(int opId, Error<Sdk.HttpErrorReason> error, Response response) {
                    // A null result means the entry was cancelled or already completed, so the
                    // result is dropped.
                    final HttpViaRouter router = HttpViaRouterSchedule.takeRouter(HttpViaRouterSchedule.this, opId);
                    if (router != null) {
                        if (error != null) {
                            router.fail(error.reason, error.message);
                        } else {
                            router.succeed(response);
                        }
                    }
                }
            });
        } catch(Exception ex) {
            // Building the args or the native call threw; the request is removed and failed with
            // Internal and the exception text, posted so the callback runs after startRouter
            // returns.
            final HttpViaRouter failRouter = removeRouter(opId);
            if(failRouter != null) {
                Sdk.taskQueue.async(() -> failRouter(failRouter, ex));
            }
        }
    }

    /**
     * Same layout as the direct request, but --server-url and serverUrl are added unconditionally
     * instead of an optional host. Example: a POST with one header and no timeout gives url, the
     * retry options, --server-url, the server URL, -X POST, -H name=value, -d, the base64 body,
     * then the URL.
     */
    private String[] buildArgs(Request request,String serverUrl,double timeout,String vpnProtectPath) throws IOException {
        final LinkedList<String> args = new LinkedList<>();
        args.add("url");

        args.add("--local-error-retry-count");
        args.add("3");

        args.add("--local-error-retry-delay");
        args.add("0.2");

        args.add("--server-url");
        args.add(serverUrl);

        args.add("-X");
        args.add(request.method());

        Headers headers = request.headers();
        for(int i=0;i<headers.size();++i) {
            final String key = headers.name(i);
            final String val = headers.value(i);
            args.add("-H");
            args.add(key + "=" +val);
        }

        if(timeout > 0) {
            args.add("--timeout");
            // Seconds become whole milliseconds, truncated: 0.25 gives 250; zero or less adds no
            // timeout option.
            int timeout_ms = (int)(timeout*1000.0);
            args.add("" + timeout_ms);
        }

        if(vpnProtectPath != null) {
            args.add("--vpn-protect-path");
            args.add(vpnProtectPath);
        }

        RequestBody body = request.body();
        if(body != null) {
            // The whole body is written into an in-memory buffer, then base64 encoded.
            Buffer buffer = new Buffer();
            BufferedSink bodySink = Okio.buffer((Sink) buffer);
            body.writeTo(bodySink);
            bodySink.close();

            args.add("-d");
            args.add(Crypto.base64_encode(buffer.readByteArray()));
        }

        String url = request.url().toString();
        args.add(url);

        return args.toArray(new String[]{});
    }

    /**
     * Removing the entry first means a later native result finds nothing in takeRouter; the caller
     * gets an Internal failure carrying the given message.
     */
    private Boolean cancelRouter(int opId,String message) {
        final HttpViaRouter router = this.removeRouter(opId);
        if(router != null) {
            // The left-count is the number still in flight after this removal.
            Log.i("Sfox.HttpViaRouter", "http-via-router: op=" + opId + ": cancel, left-count=" + this.routers.size());
            router.fail(Sdk.HttpErrorReason.Internal,message);
            return true;
        } else {
            return false;
        }
    }

    int send(Request request, String serverUrl, double timeout, Sdk.SendHttpCallback callback) {
        // The id is taken synchronously so it can be returned at once.
        int opId = (Integer) Sdk.taskQueue.sync(()->nextOpId());
        // A cancel for this id that runs before startRouter finds no entry and returns false,
        // because the entry is put only in startRouter.
        Sdk.taskQueue.post(()->startRouter(request, callback, opId,serverUrl,timeout));
        return opId;
    }

    public interface Callback {
        void onResult(Response response, Error<Sdk.HttpErrorReason> error);
    }

    private static native void sendRequest(int opId, String[] args, Request request, Callback callback);

    /**
     * Runs cancelRouter synchronously on the task queue; it returns true only if the request was
     * still pending, and only the Java-side entry is removed.
     */
    boolean cancelRequest(int opId, String message) {
        return (Boolean) Sdk.taskQueue.sync(()->cancelRouter(opId,message));

    }

    /**
     * Per-request state: the caller's callback, an optional span, and the start time used to
     * report the duration in seconds.
     */
    class HttpViaRouter {
        Request request;
        TracingSystem.HttpSpan span;
        Sdk.SendHttpCallback callback;
        long startTime;

        HttpViaRouter(Request request,
                          Sdk.SendHttpCallback callback) {
            this.request = request;
            this.span = null;
            this.callback = callback;
            this.startTime = System.currentTimeMillis();
        }

        void fail(Sdk.HttpErrorReason reason, String message) {
            if(span !=null) {
                // Failures record the negated ordinal of the reason as the response code, so
                // ordinal 3 shows as -3.
                span.setResponseCode(- reason.ordinal());
                if(message !=null) {
                    span.setExecuteResult(message);
                }
                span.stop();
                // Cleared after stop so the span is not stopped twice.
                span =null;
            }
            try {
                // Measured from construction; 2300 ms elapsed reports 2.3.
                final double duration = (double)(System.currentTimeMillis()-startTime)/1000.0;
                callback.onResult(duration, null, new Error<Sdk.HttpErrorReason>(reason,message));
            } catch(Exception ex) {
                Log.e("Sfox.HttpViaRouter","http-via-router: process response exception",ex);
            }
        }

        void succeed(Response response) {
            if(span !=null) {
                HttpTracing.recordResponse(span,response);
                span.setExecuteResult("Success");
                span.stop();
                span =null;
            }

            try {
                final double duration = (double) (System.currentTimeMillis() - startTime) / 1000.0;
                callback.onResult(duration, response, null);
            } catch(Exception ex) {
                Log.e("Sfox.HttpViaRouter","http-via-router: process response exception",ex);
            }
        }
    }
}
