/*
 * Sends a HttpRequest through the shared OkHttp client from OkHttpClientHolder and wraps the reply
 * as a HttpResponse. performRequest hands off to interceptOk, which adds the device region as
 * query parameter "r", a gzip request header and the caller's headers, then sends either a
 * form-encoded POST or a GET. Only a 200 reply produces a response, and its body stream is
 * gzip-decoded when the reply's AD-Content-Encoding header mentions gzip; any other status or
 * exception returns null.
 */
package com.zeus.gmc.sdk.mobileads.columbus.remote.module;

import android.text.TextUtils;

import com.zeus.gmc.sdk.mobileads.columbus.remote.module.network.OkHttpClientHolder;
import com.zeus.gmc.sdk.mobileads.columbus.remote.module.util.AndroidUtils;
import com.zeus.gmc.sdk.mobileads.columbus.remote.module.util.MLog;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A HttpClient implementation backed by OkHttp.
 */
public class URLClient extends HttpClient {

    private static final String TAG = "URLClient";

    /**
     * Builds a form-encoded body from the post query, dropping null pairs and pairs with an empty
     * name or value, so [a=1, b=""] sends only a=1; a null or empty list still posts an empty
     * form.
     */
    private void postForOk(Request.Builder builder, HttpRequest request) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        List<KeyValuePair> postQuery = request.getPostQuery();
        if (postQuery != null && !postQuery.isEmpty()) {
            for (int i = 0; i < postQuery.size(); i++) {
                KeyValuePair pair = postQuery.get(i);
                if (pair != null && !TextUtils.isEmpty(pair.getName()) && !TextUtils.isEmpty(pair.getValue())) {
                    bodyBuilder.add(pair.getName(), pair.getValue());
                }
            }
        }
        builder.post(bodyBuilder.build());
    }

    /**
     * On success the OkHttp Response is left open because the returned HttpResponse holds its body
     * stream, so whoever reads that stream owns closing it.
     */
    public HttpResponse interceptOk(HttpRequest request) {

        String url = request.buildFullUrl();
        Request.Builder builder = null;
        Response response = null;

        try {
            OkHttpClient client = OkHttpClientHolder.getOkHttpClient();

            HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
            // The region comes from the context stored by OkHttpClientHolder.initialize, and "r"
            // is also the query key given to the client's failover interceptor.
            String region = AndroidUtils.getRegion(OkHttpClientHolder.getApplicationContext());
            urlBuilder.addQueryParameter("r", region);

            builder = new Request.Builder().url(urlBuilder.build());
            // This custom header, not the standard Accept-Encoding, asks for gzip, and the reply's
            // AD-Content-Encoding header decides the decoding further down.
            builder.addHeader("AD-Accept-Encoding", "gzip");

            List<KeyValuePair> headers = request.getHeaders();
            if (headers != null) {
                for (KeyValuePair h : headers) {
                    builder.addHeader(h.getName(), h.getValue());
                }
            }

            if (request.getMethod() == HttpRequest.Method.POST) {
                postForOk(builder, request);
            } else {
                builder.get();
            }

            Request request1 = builder.build();
            Call call = client.newCall(request1);
            response = call.execute();
            // Any status other than 200, including other 2xx codes, closes the response to release
            // its connection and yields null.
            if (response == null || response.code() != 200) {
                if (response != null) {
                    response.close();
                }
                return null;
            } else {
                InputStream in = response.body().byteStream();
                String adEncoding = response.header("AD-Content-Encoding");
                // The match is a substring test after lowercasing, so a value such as "GZIP,
                // deflate" still selects gzip decoding.
                if (!TextUtils.isEmpty(adEncoding)) {
                    adEncoding = adEncoding.toLowerCase(Locale.getDefault());
                    boolean isgzip = !TextUtils.isEmpty(adEncoding) && adEncoding.indexOf("gzip") >= 0;
                    if (isgzip) {
                        in = new GZIPInputStream(response.body().byteStream());
                    }
                }

                int code = response.code();
                // This is the body length as the server reports it, -1 when unknown; for a gzip
                // body it counts compressed bytes, not the bytes the wrapped stream yields.
                long length = response.body().contentLength();
                return new HttpResponse(code, length, in);
            }

        } catch (Exception e) {
            // Any failure, such as a URL that HttpUrl cannot parse or a network error, is logged
            // and the response is released, and control falls through to return null.
            MLog.e(TAG, "performRequest", e);
            if (response != null) {
                response.close();
            }
        }
        return null;
    }

    @Override
    public HttpResponse performRequest(HttpRequest request) {
        return interceptOk(request);
    }
}
