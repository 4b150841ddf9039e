// Stand-in for Yandex Mobile Ads (an ad service, not rebuilt): initialization completes at once.
package com.yandex.mobile.ads.common;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, InitializationListener listener) {
        listener.onInitializationCompleted();
    }
}
