/*
 * Fetches images over HTTP through a shared OkHttp client and finds a named folder under the app's
 * cache directory, creating the folder when absent. getBitmap asks for a response up to two hours
 * old and decodes its body into a Bitmap, returning null when the request fails or there is no
 * body.
 */
package com.zeus.gmc.sdk.mobileads.columbus.remote.module.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zeus.gmc.sdk.mobileads.columbus.remote.module.network.OkHttpClientHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetWorkUtils {

    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    public static final int MAX_CACHE_SIZE = 50 * 1024 * 1024;
    /**
     * 2 * 60 * 60 = 7200, read as seconds (two hours).
     */
    public static final int MAX_CACHE_AGE = 2 * 60 * 60;
    private static final String CACHE_FILE_NAME = "cache_ok_http_gmc";
    private static final String TAG = "NetWorkUtils";

    public static Bitmap getBitmap(String url) {
        try {
            OkHttpClient mOkHttpClient = OkHttpClientHolder.getOkHttpClient();
            // With max-age 7200, a cached response under two hours old may satisfy the request
            // without a network round trip.
            CacheControl cacheControl = new CacheControl.Builder().maxAge(MAX_CACHE_AGE, TimeUnit.SECONDS).build();
            // Try-with-resources closes the response, and its stream, once decoding returns.
            try (Response response = mOkHttpClient.newCall(new Request.Builder().url(url).get().cacheControl(cacheControl).build()).execute()) {
                if (response.body() != null) {
                    InputStream inputStream = response.body().byteStream();
                    // Yields null when the bytes are not a decodable image.
                    return BitmapFactory.decodeStream(inputStream);
                }
            }
        } catch (IOException e) {
            // Only IOException is caught here; other exceptions reach the caller.
            MLog.e(TAG, "getBitmap had Exception, ", e);
        }
        return null;
    }

    private static String getCacheDir(Context context, String dirName) {
        // A null context yields an empty string, not a path.
        if (context == null) {
            return "";
        }
        String dir = "";
        try {
            File rootFile = context.getCacheDir();
            String rootDir = rootFile.getAbsolutePath();
            File file = new File(rootDir, dirName);
            if (!file.exists()) {
                file.mkdirs();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            MLog.e("", "get root dir exception: ", e);
        }
        // Reached only after an exception, so the empty string is returned.
        return dir;
    }

    public static String getOkHttpCacheDir(Context context) {
        // Resolves to the cache folder named cache_ok_http_gmc under context.getCacheDir().
        return getCacheDir(context, CACHE_FILE_NAME);
    }

}
