/*
 * Builds an AndroidPublisher client authorized by a service account's email and p12 private key,
 * for server-side order checks against the Play Developer API. The same transport and JSON factory
 * back both the credential and the client. If the local GooglepayManip config has a non-empty
 * rootUrl, both the API root and the token endpoint are pointed at it; otherwise the library
 * defaults stay.
 */
package com.fennotec;

import android.util.Log;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.androidpublisher.AndroidPublisher;
import com.google.api.services.androidpublisher.AndroidPublisherScopes;
import com.manager.SDKManager;

import java.io.File;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Google Play Developer API: 用服务账号 (邮箱 + p12 私钥) 授权的 AndroidPublisher, 用于服务器校验订单.
 * 配置 GooglepayManip.rootUrl 可把 API 和令牌服务指向别的服务器 (令牌地址为 rootUrl + "token").
 */
public class AndroidPublisherHelper {
    private static final String TAG = "AndroidPublisherHelper";

    public static AndroidPublisher init(String serviceAccountEmail, String p12FilePath) throws Exception {
        NetHttpTransport transport = new NetHttpTransport();
        GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
        JSONObject cfg = SDKManager.getInstance().getLocalCfg("GooglepayManip");
        // A missing config or a missing key gives "", since optString returns empty for absent
        // keys, and that keeps the defaults.
        String rootUrl = cfg == null ? "" : cfg.optString("rootUrl");

        GoogleCredential.Builder credential = new GoogleCredential.Builder()
                .setTransport(transport)
                .setJsonFactory(jsonFactory)
                .setServiceAccountId(serviceAccountEmail)
                .setServiceAccountScopes(Collections.singleton(AndroidPublisherScopes.ANDROIDPUBLISHER))
                .setServiceAccountPrivateKeyFromP12File(new File(p12FilePath));
        AndroidPublisher.Builder builder = new AndroidPublisher.Builder(transport, jsonFactory, null)
                .setApplicationName(SDKManager.getPackgeName());
        if (!rootUrl.isEmpty()) {
            // The token path is appended directly, e.g. rootUrl "R/" gives "R/token", so rootUrl
            // must end with its slash.
            credential.setTokenServerEncodedUrl(rootUrl + "token");
            builder.setRootUrl(rootUrl);
        }
        Log.e(TAG, "init serviceAccountEmail:" + serviceAccountEmail + " rootUrl:" + rootUrl);
        // The credential is built only here, after any token URL override, so the override takes
        // effect; reading the p12 file earlier in the builder chain can throw, and init passes
        // that exception to its caller.
        return builder.setHttpRequestInitializer(credential.build()).build();
    }
}
