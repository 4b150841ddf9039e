/*
 * Checks that startup loads AdMob's interstitial before its rewarded ad. It also checks that a
 * second interstitial show inside the configured interval is refused with state 6, and that a show
 * is accepted once 61 seconds have passed.
 */
package com.ad;

import static org.junit.Assert.*;

import com.adMob.AdMobManip;
import com.manager.SDKManager;

import org.cocos2dx.javascript.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdPreloadTest {
    private static final String INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712";

    @Test
    public void preloadedAdsLoadOneAfterAnotherAndShowInsideTheIntervalIsRefused() {
        AdManagerTest.start();
        String evals = Host.evals();
        int interstitial = evals.indexOf("GoogleMobileAds.load: " + INTERSTITIAL);
        int reward = evals.indexOf("GoogleMobileAds.load: ca-app-pub-3940256099942544/5224354917");
        // The rewarded ad's load line must follow the interstitial's, so the preloads run one
        // after the other.
        assertTrue(interstitial >= 0 && reward > interstitial);
        assertTrue(AdManager.adIsLoaded(AdMobManip.getInstance()));

        AdManager.showAD("connect_interstitial", "onInter");
        Host.idle(0);
        assertEquals(1, AdManagerTest.count("onInter(1, 1,"));
        // Shown and closed both arrive within a single idle pass.
        assertEquals(1, AdManagerTest.count("onInter(2, 1,"));
        AdManager.showAD("connect_interstitial", "onInter");
        Host.idle(0);
        assertEquals("a second show inside intervalTime is refused", 1, AdManagerTest.count("onInter(6, 1,"));

        // A delta of 61 seconds is past the interval, so the third show is accepted; the delta is
        // reset right after.
        SDKManager.setDeltaTimeSec(61);
        AdManager.showAD("connect_interstitial", "onInter");
        Host.idle(0);
        SDKManager.setDeltaTimeSec(0);
        assertEquals(2, AdManagerTest.count("onInter(1, 1,"));
    }
}
