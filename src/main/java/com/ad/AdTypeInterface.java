/*
 * Per-ad-type operations keyed by AdData; the int results are status codes, which in the AdMob
 * full-screen types are 0 for accepted and -1 when there is no loaded ad to show.
 */
package com.ad;

import android.app.Activity;

/**
 * 广告类型接口: 横幅, 插屏, 激励视频, 开屏, 原生
 */
public interface AdTypeInterface {
    int adType();

    void init(Activity activity);

    boolean checkADLoaded(AdManager.AdData adData);

    boolean isCapped(AdManager.AdData adData, String extJsonStr);

    int loadAD(AdManager.AdData adData);

    int showAD(AdManager.AdData adData, String extJsonStr);

    int closeAD(AdManager.AdData adData, String extJsonStr);

    int clickAD(AdManager.AdData adData, String extJsonStr);

    void setAdPos(AdManager.AdData adData, String jsonStr);

    void setVisible(AdManager.AdData adData, boolean visible);
}
