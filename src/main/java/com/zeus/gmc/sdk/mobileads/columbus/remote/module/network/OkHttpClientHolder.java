/*
 * Holds one process-wide OkHttpClient built on first use, together with the application context
 * and a cached User-Agent string. initialize stores the context, and getOkHttpClient reads it once
 * when building the client to pick a cache directory; URLClient and getUserAgent read it too. Each
 * request passes through an interceptor that replaces User-Agent, then a logging interceptor whose
 * level setLogEnabled changes at runtime. A network-level interceptor built from the server domain
 * list and the "r" query key runs last.
 */
package com.zeus.gmc.sdk.mobileads.columbus.remote.module.network;

import android.content.Context;
import android.text.TextUtils;

import com.zeus.gmc.sdk.mobileads.columbus.remote.module.Servers;
import com.zeus.gmc.sdk.mobileads.columbus.remote.module.util.Base64Decoder;
import com.zeus.gmc.sdk.mobileads.columbus.remote.module.util.MLog;
import com.zeus.gmc.sdk.mobileads.columbus.remote.module.util.NetWorkUtils;
import com.zeus.gmc.sdk.mobileads.columbus.remote.module.util.SystemProperties;
import com.zeus.gmc.sdk.mobileads.columbus.util.ExecutorProvider;
import com.zeus.gmc.sdk.mobileads.columbus.util.UserAgentProvider;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import hostswitch.DomainFailoverConfig;
import hostswitch.DomainFailoverInterceptor;

import okhttp3.Cache;
import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpClientHolder {

    private static final String TAG = "OkHttpClientHolder";
    /**
     * Null until initialize is called; the cache directory and the User-Agent lookup both read it.
     */
    private static Context mContext;
    private static final int DEFAULT_TIME_OUT = 30;
    /**
     * Sanitized User-Agent, cached only once a non-empty value has been computed.
     */
    private static String sUserAgent;

    /**
     * Volatile so the double-checked locking in getOkHttpClient publishes a fully built client to
     * other threads.
     */
    public static volatile OkHttpClient mOkHttpClient;

    /**
     * One logging interceptor shared across the process, so a level set here takes effect on the
     * live client. Messages are URL-decoded, and the raw text is logged if decoding throws, e.g.
     * on a malformed percent sequence.
     */
    private static HttpLoggingInterceptor mLogInterceptor
            = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
        @Override
        public void log(String message) {
            try {
                MLog.i("OkHttp", URLDecoder.decode(message));
            } catch (Exception e) {
                MLog.i("OkHttp", message);

            }
        }
    });

    private OkHttpClientHolder() {
    }

    public static Context getApplicationContext() {
        return mContext;
    }

    /**
     * Always replaces the User-Agent, so a User-Agent supplied among a HttpRequest's headers is
     * overwritten.
     */
    private static Interceptor getHeaderIntercepter() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                Request requestWithUserAgent = originalRequest.newBuilder()
                        .removeHeader("User-Agent")
                        .addHeader("User-Agent", getUserAgent())
                        .build();
                return chain.proceed(requestWithUserAgent);
            }
        };
    }

    public static OkHttpClient getOkHttpClient() {
        if (mOkHttpClient == null) {
            // The second null check inside the lock stops two racing threads from each building a
            // client.
            synchronized (OkHttpClient.class) {
                if (mOkHttpClient == null) {
                    // Building resets logging to NONE, which is why setLogEnabled builds the
                    // client before raising the level, so a later first build cannot undo it.
                    mLogInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

                    // Added as a network interceptor, so it runs on each network attempt, after
                    // the application interceptors and below the cache.
                    DomainFailoverInterceptor correction = new DomainFailoverConfig.Builder()
                            .setQueryKeys(new String[]{"r"})
                            .setDebugMode(false)
                            .setDomainList(Servers.getDomainList())
                            .build();

                    OkHttpClient.Builder builder = new OkHttpClient.Builder()
                            .connectTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS)
                            .writeTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS)
                            .readTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS)
                            .dispatcher(new Dispatcher(ExecutorProvider.executorService))
                            .addInterceptor(getHeaderIntercepter())
                            .addInterceptor(mLogInterceptor)
                            .addNetworkInterceptor(correction);

                    // The cache is only used when a directory is available; its limit is 50 * 1024
                    // * 1024 = 52,428,800 bytes.
                    String okHttpCacheDir = NetWorkUtils.getOkHttpCacheDir(mContext);
                    if (!TextUtils.isEmpty(okHttpCacheDir)) {
                        int cacheSize = 50 * 1024 * 1024;
                        Cache cache = new Cache(new File(okHttpCacheDir), cacheSize);
                        builder.cache(cache);
                    }

                    enableTls(builder);
                    mOkHttpClient = builder.build();
                }
            }
        }
        return mOkHttpClient;
    }

    private static void enableTls(OkHttpClient.Builder client) {
    }

    /**
     * Falls back to the http.agent system property when the provider throws. A null result returns
     * "" without caching, so the lookup is retried on the next call.
     */
    private static String getUserAgent() {
        if (!TextUtils.isEmpty(sUserAgent)) {
            return sUserAgent;
        }
        String defaultUserAgent = null;
        try {
            defaultUserAgent = UserAgentProvider.getUserAgent(mContext);
        } catch (Exception e) {
            defaultUserAgent = System.getProperty("http.agent");
        }
        if (defaultUserAgent == null) {
            return "";
        }
        // Escape characters outside printable ASCII, which are not allowed in header values
        StringBuilder sb = new StringBuilder();
        final int length = defaultUserAgent.length();
        for (int i = 0; i < length; i++) {
            char c = defaultUserAgent.charAt(i);
            if ((c > '\u001f' && c < '\u007f')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        sUserAgent = sb.toString();
        return sUserAgent;
    }

    /**
     * Only the context is stored; a client that is already built keeps the cache directory it
     * chose at build time.
     */
    public static void initialize(Context context) {
        mContext = context;
    }

    /**
     * Set http request and response info log.
     *
     * @param enable http log true or false.
     */
    public static void setLogEnabled(boolean enable) {
        // Body logging needs both enable and a system property, whose name is stored
        // Base64-encoded and which defaults to "false". Any exception is only logged, leaving the
        // level unchanged.
        try {
            String debugSLogValue = SystemProperties
                    .get(Base64Decoder.decode("ZGVidWcuYWQuc0xvZw=="), "false");
            if (enable && Boolean.parseBoolean(debugSLogValue)) {
                getOkHttpClient();
                mLogInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            } else {
                mLogInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
            }
        } catch (Exception e) {
            MLog.i(TAG, e.getMessage());
        }
    }
}
