/*
 * Sends HTTP requests through a native sendRequest call and reports each outcome to the caller's
 * SendHttpCallback. send reserves an operation id on the SDK task queue and posts startDirect.
 * startDirect records an HttpDirect under that id, opens an optional tracing span, turns the
 * OkHttp request into a string argument list and hands it to native code. The native result is
 * posted back onto the task queue, where the entry is removed from directs and completed with fail
 * or succeed. Because the entry is removed before completion, a repeated result for the same id
 * finds nothing.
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

class HttpDirectSchedule {
    private final Sdk sdk;
    private final boolean closed = false;
    /**
     * Last id handed out; ids start at 1 and rise by one per send.
     */
    int opCount = 0;
    /**
     * Requests in flight, keyed by op id; an entry leaves when its result or its start failure is
     * handled.
     */
    HashMap<Integer, HttpDirect> directs = new HashMap<Integer, HttpDirect>();

    HttpDirectSchedule(Sdk sdk) {
        this.sdk = sdk;
    }

    private HttpDirect removeDirect(int opId) {
        assert (Sdk.taskQueue.isInQueue());
        return directs.remove(opId);
    }

    private Integer nextOpId() {
        return ++opCount;
    }

    static HttpDirect takeDirect(HttpDirectSchedule self, int opId) {
        return self.removeDirect(opId);
    }

    private static void failDirect(HttpDirect direct, Exception ex) {
        direct.fail(Sdk.HttpErrorReason.Internal, ex.toString());
    }

    private void startDirect(Request request, Sdk.SendHttpCallback callback, int opId,String host, double timeout) {
        final HttpDirect direct = new HttpDirect(request, callback);
        // Registered before the arguments are built, so the catch path below can find and remove
        // it.
        directs.put(opId, direct);

        // A null span means no tracing for this request; fail and succeed check for it as well.
        direct.span= HttpTracing.createSpan(request);
        if(direct.span !=null) {
            direct.span.setValue("Channel","HttpDirect");
            direct.span.start();
        }
        try {
            String[] args;
            String vpnProtectPath = null;
            // The protect path is passed only while the VPN status is On.
            if(sdk.vpnStatus() == VpnStatus.On) {
                vpnProtectPath = sdk.protectPath();
            }
            args = buildArgs(request, host, timeout, vpnProtectPath);
            sendRequest(opId, args, request, new Callback() {
                @Override
                public void onResult(Response response, Error<Sdk.HttpErrorReason> error) {
                    // Completion is posted to the task queue, where directs is read and changed.
                    Sdk.taskQueue.async(() -> complete(opId, error, response));
                }

                private void complete(int opId, Error<Sdk.HttpErrorReason> error, Response response) {
                    // A null result means the entry was already removed, so the result is ignored.
                    final HttpDirect direct = HttpDirectSchedule.takeDirect(HttpDirectSchedule.this, opId);
                    if (direct != null) {
                        if (error != null) {
                            direct.fail(error.reason, error.message);
                        } else {
                            direct.succeed(response);
                        }
                    }
                }
            });
        } catch(Exception ex) {
            // Building the args or the native call threw; the request is removed and failed with
            // Internal and the exception text, posted so the callback runs after startDirect
            // returns.
            final HttpDirect failDirect = removeDirect(opId);
            if(failDirect != null) {
                Sdk.taskQueue.async(() -> failDirect(failDirect, ex));
            }
        }
    }

    /**
     * Builds an argument list: retry options, optional host, method, one -H name=value per header,
     * optional timeout and protect path, the base64 body after -d, and the URL last. Example: a
     * GET with header X-A: 1, no host and a 2.5 s timeout gives url, the retry options, -X GET, -H
     * X-A=1, --timeout 2500, then the URL.
     */
    private String[] buildArgs(Request request,String host,double timeout,String vpnProtectPath) throws IOException {
        final LinkedList<String> args = new LinkedList<>();
        args.add("url");

        args.add("--local-error-retry-count");
        args.add("3");

        args.add("--local-error-retry-delay");
        args.add("0.2");

        if(host !=null) {
            args.add("--host");
            args.add(host);
        }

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
            // Seconds become whole milliseconds, truncated: 1.2345 gives 1234; zero or less adds
            // no timeout option.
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

    int send(Request request, String host, double timeout, Sdk.SendHttpCallback callback) {
        // The id is taken synchronously so it can be returned at once; the request starts later,
        // when the posted task runs.
        int opId = (Integer) Sdk.taskQueue.sync(()->nextOpId());
        Sdk.taskQueue.post(()->startDirect(request, callback, opId,host,timeout));
        return opId;
    }

    public interface Callback {
        void onResult(Response response, Error<Sdk.HttpErrorReason> error);
    }

    private static native void sendRequest(int opId, String[] args, Request request, Callback callback);

    /**
     * Per-request state: the caller's callback, an optional span, and the start time used to
     * report the duration in seconds.
     */
    class HttpDirect {
        Request request;
        TracingSystem.HttpSpan span;
        Sdk.SendHttpCallback callback;
        long startTime;

        HttpDirect(Request request,
                          Sdk.SendHttpCallback callback) {
            this.request = request;
            this.span = null;
            this.callback = callback;
            this.startTime = System.currentTimeMillis();
        }

        void fail(Sdk.HttpErrorReason reason,String message) {
            if(span !=null) {
                // Failures record the negated ordinal of the reason as the response code, so a
                // reason with ordinal 2 shows as -2.
                span.setResponseCode(- reason.ordinal());
                if(message !=null) {
                    span.setExecuteResult(message);
                }
                span.stop();
                // Cleared after stop so the span is not stopped twice.
                span =null;
            }
            try {
                // Measured from construction; 1500 ms elapsed reports 1.5.
                final double duration = (double)(System.currentTimeMillis()-startTime)/1000.0;
                callback.onResult(duration, null, new Error<Sdk.HttpErrorReason>(reason,message));
            } catch(Exception ex) {
                Log.e("Sfox.HttpDirect","http-direct: process response exception",ex);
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
                Log.e("Sfox.HttpDirect","http-direct: process response exception",ex);
            }
        }
    }
}
