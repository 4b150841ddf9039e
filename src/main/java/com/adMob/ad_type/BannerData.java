/*
 * Pairs a banner ad unit id with its AdView and a showing flag that starts false.
 */
package com.adMob.ad_type;

import com.google.android.gms.ads.AdView;

public class BannerData {
    public String mAdCodeID;
    public AdView mAdView;
    public boolean mIsShowing;

    public BannerData(String adCodeID, AdView adView) {
        mAdCodeID = adCodeID;
        mAdView = adView;
        mIsShowing = false;
    }
}
