// Stand-in for the Liftoff/Vungle SDK (an ad service, not rebuilt): initialization succeeds for a non-empty app id.
// Loads answer on the main thread: before init, or for a blank placement id, they fail (codes 6 and 201); others load.
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VungleAds {
    private static boolean initialized;

    public static void init(Context context, String appId, InitializationListener listener) {
        initialized = appId != null && !appId.isEmpty();
        if (initialized) {
            listener.onSuccess();
        } else {
            listener.onError(new VungleError(2, "invalid app id"));
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    static void answer(BaseAd ad, String placementId, BaseAdListener listener, Runnable onLoaded) {
        System.out.println("Vungle.load: " + placementId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!initialized) {
                listener.onAdFailedToLoad(ad, new VungleError(6, "SDK not initialized"));
            } else if (placementId == null || placementId.trim().isEmpty()) {
                listener.onAdFailedToLoad(ad, new VungleError(201, "invalid placement id"));
            } else {
                onLoaded.run();
                listener.onAdLoaded(ad);
            }
        });
    }
}
