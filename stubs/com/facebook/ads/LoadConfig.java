// Stand-in for Facebook Audience Network's load configuration: an ad's listener, built by buildLoadAdConfig().withAdListener(l).build().
// Loads answer on the main thread: a blank placement id fails with NO_FILL_ERROR_CODE (1001), any other loads.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadConfig<L extends AdListener> {
    final L listener;

    LoadConfig(L listener) {
        this.listener = listener;
    }

    public static class Builder<L extends AdListener> {
        private L listener;

        public Builder<L> withAdListener(L listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfig<L> build() {
            return new LoadConfig<>(listener);
        }
    }

    /**
     * Unlike Audience Network, sends no request: the id alone decides the answer.
     */
    static <L extends AdListener> void answer(Ad ad, String placementId, LoadConfig<L> config, Runnable onLoaded) {
        System.out.println("AudienceNetwork.load: " + placementId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (placementId == null || placementId.trim().isEmpty()) {
                config.listener.onError(ad, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
            } else {
                onLoaded.run();
                config.listener.onAdLoaded(ad);
            }
        });
    }
}
