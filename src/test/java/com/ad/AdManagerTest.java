/*
 * Drives the ad layer the way the game's JS does: it calls AdManager's static load, show, position
 * and close entry points and then reads the JS callbacks back out of Host.evals(). Each test first
 * calls start(), which launches GameActivity and grants every requested permission so the ad
 * modules come up, and the other ad test classes reuse it. Callbacks are checked by exact text,
 * where the first argument is a state or error code and the second is the ad type (3 for the
 * banners here). Order is checked by comparing the first positions of callbacks in the log.
 * Several tests edit the shared AdMobManip data or local config in place.
 */
package com.ad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.RelativeLayout;

import com.adMob.AdMobManip;
import com.google.android.gms.ads.AdView;
import com.manager.SDKManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.GameActivity;
import org.cocos2dx.javascript.Host;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * Ad code id of the AdMob banner bound to home_banner; its view and callbacks are found by
     * this string.
     */
    private static final String BANNER = "ca-app-pub-3940256099942544/6300978111";
    /**
     * Ad code id of the native ad, which the rendered native ad also shows as its headline text.
     */
    private static final String NATIVE = "ca-app-pub-3940256099942544/2247696110";

    /** Starts the app and answers the permission request, after which the ad modules start. */
    static GameActivity start() {
        GameActivity activity = Host.launch().get();
        SDKManager.startRequestPermissions("onPermissions");
        Host.idle(0);
        // The request raised by startRequestPermissions is read back so the same request code and
        // permission names can be answered.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // permission is reported granted, matching the grant made on the application just above.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        Host.idle(100);
        return activity;
    }

    /**
     * Counts non-overlapping occurrences in the log. The limit of -1 keeps trailing empty pieces,
     * so "xAxA" split on "A" gives three pieces and a count of 2. Pattern.quote makes the
     * parentheses and quotes in callback text match literally.
     */
    static int count(String text) {
        return Host.evals().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test
    public void admobBannerAndRewardLoadShowMoveAndClose() {
        GameActivity activity = start();
        AdManager.loadAD("home_banner", "onLoad");
        Host.idle(0);
        // The load answer carries code 0, type 3, the ad code id, the action name and the module
        // that served it.
        assertEquals(1, count("onLoad(0, 3, \"" + BANNER + "\", \"admob_banner\", \"AdMobManip\");"));

        AdManager.showAD("home_banner", "onState");
        Host.idle(0);
        assertEquals(1, count("onState(1, 3, \"" + BANNER + "\""));
        View banner = com.adMob.ad_type.Banner.getInstance().FindDataByAdCodeID(BANNER).mAdView;
        // The margin before the move is kept so the check below only needs the banner to have
        // moved down, not an exact value.
        int top = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).topMargin;
        AdManager.setAdPos("home_banner", "{\"top\":200,\"width\":320,\"height\":50}");
        Host.idle(0);
        assertTrue(((RelativeLayout.LayoutParams) banner.getLayoutParams()).topMargin > top);
        // The click is counted with no idle pass, so the clicked state reaches the log during
        // performClick itself.
        banner.performClick();
        assertEquals(1, count("onState(3, 3, \"" + BANNER + "\""));
        AdManager.closeAD("home_banner");
        Host.idle(0);
        assertEquals(1, count("onState(2, 3, \"" + BANNER + "\""));
        // Closing reports state 2 and detaches the AdView from its parent.
        assertNull(banner.getParent());

        AdManager.showAD("reward_time", "onReward");
        Host.idle(0);
        // Within one idle pass the rewarded ad answers 1, then 8, then 2; each comparison uses
        // first occurrences.
        assertTrue(Host.evals().indexOf("onReward(1, 2") < Host.evals().indexOf("onReward(8, 2"));
        assertTrue(Host.evals().indexOf("onReward(8, 2") < Host.evals().indexOf("onReward(2, 2"));

        AdManager.showAD("home_native", "onNative");
        Host.idle(0);
        ArrayList<View> headlines = new ArrayList<>();
        // Exactly one view in the window may carry NATIVE as its text, and clicking it must report
        // state 3 for type 4.
        activity.getWindow().getDecorView().findViewsWithText(headlines, NATIVE, View.FIND_VIEWS_WITH_TEXT);
        assertEquals("the native ad shows its headline", 1, headlines.size());
        headlines.get(0).performClick();
        assertEquals(1, count("onNative(3, 4, \"" + NATIVE + "\""));

        // An action bound to no ad data makes both showAD and loadAD return -1.
        assertEquals(-1, AdManager.showAD("no_such_action", "onNone"));
        assertEquals(-1, AdManager.loadAD("no_such_action", "onNone"));
    }

    @Test
    public void loadErrorReachesJsWithItsCode() throws Exception {
        start();
        // A banner with a single blank as its ad code id is bound to its own action and put in
        // AdMob's map under that id, so its load goes through AdMob and fails.
        AdManager.AdData bad = new AdManager.AdData(" ", "bad_banner", 3, 100, false, new JSONObject().put("bottom", 0));
        bad.bind_actions.add("bad_banner");
        AdMobManip.getInstance().getAdDatas().put(" ", bad);
        AdManager.loadAD("bad_banner", "onBad");
        Host.idle(0);
        // The failed load puts 10000001 where the state code goes; the rest of the answer is
        // shaped like a successful load.
        assertEquals(1, count("onBad(10000001, 3, \" \", \"bad_banner\", \"AdMobManip\");"));
        AdManager.showAD("bad_banner", "onBadState");
        Host.idle(0);
        assertEquals(1, count("onBadState(7, 3, \" \""));
    }

    @Test
    public void aLoadInFlightIsNotRepeatedUntilItTimesOut() throws Exception {
        start();
        // loadTimeoutSec of 30 in this ad's cfg sets how long a pending load blocks a new one.
        AdManager.AdData ad = new AdManager.AdData("ca-app-pub-1/timeout", "timeout_banner", 3, 100, false, new JSONObject().put("loadTimeoutSec", 30));
        ad.bind_actions.add("timeout_banner");
        AdMobManip.getInstance().getAdDatas().put(ad.ad_code_id, ad);
        String load = "GoogleMobileAds.load: " + ad.ad_code_id;
        // Each real request leaves a "GoogleMobileAds.load:" line, and two back-to-back calls
        // leave only one because the first is still pending.
        AdManager.loadAD("timeout_banner", null);
        AdManager.loadAD("timeout_banner", null);
        assertEquals(1, count(load));
        // A delta of 11 seconds is past ten but under the configured 30, so the request still
        // counts as in flight.
        SDKManager.setDeltaTimeSec(11);
        AdManager.loadAD("timeout_banner", null);
        assertEquals("the configured timeout holds past ten seconds", 1, count(load));
        // At 31 seconds the pending load has timed out and a second request goes out; the delta is
        // reset to 0 right after.
        SDKManager.setDeltaTimeSec(31);
        AdManager.loadAD("timeout_banner", null);
        SDKManager.setDeltaTimeSec(0);
        assertEquals(2, count(load));
        Host.idle(0);
    }

    @Test
    public void weightsChooseBetweenNetworks() throws Exception {
        start();
        AdManager.AdData admob = AdMobManip.getInstance().getAdDatas().get(BANNER);
        admob.bind_actions.add("both");
        admob.weight = 1;
        Map<String, AdManager.AdData> otherAds = new HashMap<>();
        // The other network's ad has type 1, so a result of 3 from getAdTypeByAction means AdMob's
        // banner was picked.
        AdManager.AdData other = new AdManager.AdData("other", "other", 1, 3, false, new JSONObject());
        other.bind_actions.add("both");
        otherAds.put("other", other);
        // A dynamic proxy acts as a second network. It answers getAdDatas with the map above,
        // getAdTypeObjs with an empty list, getClassName with "Other" and any other method with
        // null.
        AdInterface network = (AdInterface) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {AdInterface.class},
                (proxy, method, args) -> method.getName().equals("getAdDatas") ? otherAds
                        : method.getName().equals("getAdTypeObjs") ? new ArrayList<AdTypeInterface>() : method.getName().equals("getClassName") ? "Other" : null);
        AdManager.AddAdObj(network);

        int admobChosen = 0;
        // AdMob's weight of 1 against the other ad's 3 should win about a quarter of 4000 picks,
        // so the check expects 1000 with a tolerance of 150.
        for (int i = 0; i < 4000; i++) {
            if (AdManager.getAdTypeByAction("both") == 3) admobChosen++;
        }
        assertEquals(1000, admobChosen, 150);

        // A weight of 0 is excluded outright, so the other ad wins each of 200 picks.
        admob.weight = 0;
        for (int i = 0; i < 200; i++) {
            assertEquals("a weight of 0 is never chosen beside a positive one", 1, AdManager.getAdTypeByAction("both"));
        }
        // The test changed the live banner data, so its weight is set to 100 and the "both"
        // binding is dropped.
        admob.weight = 100;
        admob.bind_actions.remove("both");
    }

    @Test
    public void closedVersionKeepsOnlyTheOpenAdTypes() throws Exception {
        start();
        // The object returned by getLocalCfg is edited in place, and initAd reads those edits when
        // it runs again.
        JSONObject android = SDKManager.getInstance().getLocalCfg("AdManager").getJSONObject("android");
        // Listing the running version name in closeAdVersionNames turns ads off, while openAdTypes
        // keeps type 2 available.
        android.put("closeAdVersionNames", new JSONArray().put(SDKManager.getVersionName())).put("openAdTypes", new JSONArray().put(2));
        AdManager.initAd();
        assertFalse(AdManager.isOpen());
        assertTrue(AdManager.isOpenAdType(2));
        assertFalse(AdManager.isOpenAdType(3));
        // The home_banner ad, type 3, is refused with state 6 while its type is closed.
        AdManager.showAD("home_banner", "onClosedType");
        Host.idle(0);
        assertEquals(1, count("onClosedType(6, 3,"));
        // Emptying the version list and running initAd again turns ads back on.
        android.put("closeAdVersionNames", new JSONArray());
        AdManager.initAd();
        assertTrue(AdManager.isOpen());
    }
}
