/*
 * Runs one scenario against several ad network modules, each loaded by reflection and driven only
 * through AdManager's JS entry points. exercise() loads the network's banner, shows it twice,
 * moves it and closes it. It then shows the interstitial and rewarded ads and checks a load
 * failure on a blank ad code id. Each test passes the module name, the state it expects for the
 * reward and the network's own load error code. The bad ad data is removed at the end so only the
 * configured ads stay in the network's map.
 */
package com.ad;

import static org.junit.Assert.*;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.cocos2dx.javascript.Host;

@RunWith(RobolectricTestRunner.class)
public class AdNetworksTest {
    /** Banner, interstitial and rewarded ad of one network, then a load error, as JS drives them. */
    private static void exercise(String prefix, String module, int rewardState, int loadErrorCode) throws Exception {
        AdManagerTest.start();
        // Module names map to packages by rule, except for LiftoffManip and UnityAdsManip.
        // "GalsaRixManip" drops its five-letter "Manip" suffix and lowercases its first letter,
        // giving com.galsaRix.GalsaRixManip. Its static getInstance is then invoked with a null
        // receiver.
        AdInterface ai = (AdInterface) Class.forName(module.equals("LiftoffManip") ? "com.solmetra.LiftoffManip" : module.equals("UnityAdsManip") ? "com.torneVel.UnityAdsManip"
                : "com." + Character.toLowerCase(module.charAt(0)) + module.substring(1, module.length() - 5) + "." + module).getMethod("getInstance").invoke(null);
        String banner = prefix.toLowerCase() + "_banner";
        AdManager.AdData bannerData = AdManager.FindAdDataByAction(ai, banner);
        // The banner type object is the first in the network's list with ad type 3.
        AdTypeInterface bannerType = ai.getAdTypeObjs().stream().filter(t -> t.adType() == 3).findFirst().get();
        AdManager.loadAD(banner, "onLoad");
        // Loading is asynchronous: right after loadAD the banner is not yet loaded, and the answer
        // arrives during the idle pass.
        assertFalse("not loaded before its load answers", bannerType.checkADLoaded(bannerData));
        Host.idle(0);
        // The ad code id is the prefix as given plus "_banner", while the action uses the
        // lowercased prefix.
        assertEquals(Host.evals(), 1, AdManagerTest.count("onLoad(0, 3, \"" + prefix + "_banner\", \"" + banner + "\", \"" + module + "\");"));
        AdManager.showAD(banner, "onBanner");
        Host.idle(0);
        assertEquals(1, AdManagerTest.count("onBanner(1, 3,"));
        AdManager.showAD(banner, "onBanner");
        Host.idle(0);
        assertEquals("a banner already showing answers SHOWING", 1, AdManagerTest.count("onBanner(9, 3,"));
        AdManager.setAdPos(banner, "{\"top\":300,\"width\":320,\"height\":50}");
        Host.idle(0);
        // setAdPos writes the new top into the banner's own cfg.
        assertEquals(300, bannerData.cfg.getInt("top"));
        AdManager.closeAD(banner);
        Host.idle(0);
        assertEquals(1, AdManagerTest.count("onBanner(2, 3,"));

        for (String type : new String[] {"interstitial", "reward"}) {
            AdManager.showAD(prefix.toLowerCase() + "_" + type, "on_" + type);
            Host.idle(0);
            Host.idle(0);
        }
        String evals = Host.evals();
        // Each interstitial and rewarded ad gets two idle passes before the next one is shown, and
        // only then are their close answers looked for.
        assertTrue(evals.indexOf("on_interstitial(1, 1,") >= 0 && evals.indexOf("on_interstitial(2, 1,") > evals.indexOf("on_interstitial(1, 1,"));
        int shown = evals.indexOf("on_reward(1, 2,");
        // The expected reward state is passed in: the Liftoff test uses AdManager.AD_STATE_REWARD
        // and the others pass 6.
        int rewarded = evals.indexOf("on_reward(" + rewardState + ", 2,");
        assertTrue(evals, shown >= 0 && rewarded > shown && evals.indexOf("on_reward(2, 2,") > rewarded);

        AdManager.AdData bad = new AdManager.AdData(" ", "bad", 3, 100, false, new JSONObject().put("bottom", 0));
        bad.bind_actions.add("bad_" + prefix);
        ai.getAdDatas().put(" ", bad);
        assertFalse("not loaded", bannerType.checkADLoaded(bad));
        // Before any load, the type object reports the blank ad as not loaded and refuses to show
        // it with -1.
        assertEquals("not loaded", -1, bannerType.showAD(bad, ""));
        AdManager.loadAD("bad_" + prefix, "onBad");
        Host.idle(0);
        assertEquals(1, AdManagerTest.count("onBad(" + loadErrorCode + ", 3, \" \", \"bad\", \"" + module + "\");"));
        assertFalse("a failed load is not loaded", bannerType.checkADLoaded(bad));
        ai.getAdDatas().remove(" ");
    }

    @Test
    public void facebookAudienceNetwork() throws Exception {
        exercise("FB", "GalsaRixManip", 6, 10001001);
    }

    @Test
    public void yandexMobileAds() throws Exception {
        exercise("R-M-DEMO", "PelviVanManip", 6, 10000001);
    }

    @Test
    public void tradPlus() throws Exception {
        exercise("TP", "RenveTroManip", 6, 10000001);
        AdManager.showAD("tp_splash", "onSplash");
        Host.idle(0);
        Host.idle(0);
        assertTrue(Host.evals().indexOf("onSplash(2, 6,") > Host.evals().indexOf("onSplash(1, 6,"));
    }

    @Test
    public void liftoffVungle() throws Exception {
        exercise("VUNGLE", "LiftoffManip", AdManager.AD_STATE_REWARD, 10000201);
    }

    @Test
    public void unityAds() throws Exception {
        exercise("Unity", "UnityAdsManip", 6, 10000003);
    }
}
