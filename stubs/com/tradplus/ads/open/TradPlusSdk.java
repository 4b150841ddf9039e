// Stand-in for the TradPlus mediation SDK (an ad service, not rebuilt). Loads answer on the main thread: a blank ad unit id
// fails with TPAdError code 1 ("invalid ad unit id"), any other loads.
package com.tradplus.ads.open;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tradplus.ads.base.bean.TPAdError;

public class TradPlusSdk {
    private static String sAppId;

    public static void initSdk(Context context, String appId) {
        sAppId = appId;
        System.out.println("TradPlus.initSdk: " + appId);
    }

    /** The stand-in's load: what the mediation server answers for an ad unit id. */
    public static void answer(String adUnitId, Runnable onLoaded, java.util.function.Consumer<TPAdError> onFailed) {
        System.out.println("TradPlus.load: " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sAppId == null || adUnitId == null || adUnitId.trim().isEmpty()) {
                onFailed.accept(new TPAdError(1, "invalid ad unit id"));
            } else {
                onLoaded.run();
            }
        });
    }
}
