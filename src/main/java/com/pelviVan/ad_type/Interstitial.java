/*
 * Loads and shows full-screen Yandex interstitial ads, keeping each loaded InterstitialAd in a
 * static map keyed by ad_code_id. loadAD starts an asynchronous request and stores the ad only on
 * success. showAD attaches an event listener and shows the ad on the activity given to init. Each
 * stored ad serves one show: dismissal or a show failure removes it from the map, so the caller
 * must run loadAD again before the next showAD. Position, visibility and close calls do nothing
 * here.
 */
package com.pelviVan.ad_type;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ad.AdManager;
import com.ad.AdTypeInterface;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;
import com.pelviVan.PelviVanManip;

import java.util.HashMap;
import java.util.Map;

public class Interstitial implements  AdTypeInterface {
    static final String TAG="PelviVanManip-Interstitial";
    public static Interstitial sInstance;
    /**
     * Type code sent with this class's load results.
     */
    private static int m_ad_type=1;

    private static Map<String, InterstitialAd> m_mapAdView = new HashMap<>();
    private Activity m_activity;

    private Interstitial(){
    }
    static int getAdTypeCode(){
        return m_ad_type;
    }

    /**
     * Raw view of the same map, used by the listener callbacks to add and remove ads.
     */
    static Map getAdViews(){
        return m_mapAdView;
    }

    public static Interstitial getInstance(){
        if(sInstance==null){
            sInstance=new Interstitial();
        }
        return sInstance;
    }
    @Override
    public int adType() {
        return m_ad_type;
    }
    @Override
    public void init(Activity a) {
        m_activity=a;
    }
    @Override
    public boolean checkADLoaded(final AdManager.AdData adData){
        if(!m_mapAdView.containsKey(adData.ad_code_id))
            return false;
        InterstitialAd m_interstitialAd=m_mapAdView.get(adData.ad_code_id);
        // onAdLoaded only stores the non-null ad it is given, so presence normally decides; the
        // null check also rejects a null entry.
        return m_interstitialAd != null;
    }

    @Override
    public int loadAD(final AdManager.AdData adData) {
        // A new loader is made per call; 0 is returned once the request is issued, and the outcome
        // arrives through the listener.
        final InterstitialAdLoader interstitialAdLoader = new InterstitialAdLoader(m_activity);
        interstitialAdLoader.setAdLoadListener(new InterstitialAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                Log.i(TAG,"onAdLoaded!");
                getAdViews().put(adData.ad_code_id,interstitialAd);
                AdManager.nativeNotifyAdLoadResult(PelviVanManip.getInstance(),Interstitial.getAdTypeCode(),adData.ad_code_id,0);
            }
            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
                Log.e(TAG,"onAdFailedToLoad error: "+adRequestError.toString());
                // Failures are offset so they never equal the success value 0; error code 1
                // becomes 10000001.
                AdManager.nativeNotifyAdLoadResult(PelviVanManip.getInstance(),Interstitial.getAdTypeCode(),adData.ad_code_id,adRequestError.getCode()+10000000);
            }
        });
        // Pass in the ad request for the interstitial
        final AdRequestConfiguration adRequestConfiguration =
                new AdRequestConfiguration.Builder(adData.ad_code_id).build();
        interstitialAdLoader.loadAd(adRequestConfiguration);
        return 0;
    }
    @Override
    public void setAdPos(final AdManager.AdData adData,final String posData){
    }
    @Override
    public void setVisible(final AdManager.AdData adData,boolean show){
    }
    @Override
    public int showAD(final AdManager.AdData adData,String user_data){
        if(!checkADLoaded(adData)){
            Log.e(TAG,"ad_code_id="+adData.ad_code_id+"not load");
            return -1;
        }
        final InterstitialAd interstitialAd=m_mapAdView.get(adData.ad_code_id);
        // The listener is set on each show because it captures this call's adData.
        interstitialAd.setAdEventListener(new InterstitialAdEventListener() {
            @Override
            public void onAdShown() {
                Log.e(TAG,"onAdShown.");
                AdManager.adStateCallBack(PelviVanManip.getInstance(),adData.ad_code_id,AdManager.AD_STATE_SHOW);
            }
            @Override
            public void onAdFailedToShow(@NonNull AdError adError) {
                Log.e(TAG,"onAdFailedToShow.");
                // Dropping the listener and the map entry makes the next showAD return -1 until a
                // new load; state 29 is reported for this case instead of a close.
                interstitialAd.setAdEventListener(null);
                Interstitial.getAdViews().remove(adData.ad_code_id);
                AdManager.adStateCallBack(PelviVanManip.getInstance(),adData.ad_code_id,29);
            }

            @Override
            public void onAdDismissed() {
                Log.e(TAG,"onAdDismissed.");
                // The same clean-up runs after the user closes the ad, reported as AD_STATE_CLOSE.
                interstitialAd.setAdEventListener(null);
                Interstitial.getAdViews().remove(adData.ad_code_id);
                AdManager.adStateCallBack(PelviVanManip.getInstance(),adData.ad_code_id,AdManager.AD_STATE_CLOSE);
            }

            @Override
            public void onAdClicked() {
                Log.e(TAG,"onAdClicked.");
                AdManager.adStateCallBack(PelviVanManip.getInstance(),adData.ad_code_id,AdManager.AD_STATE_CLICK);
            }

            @Override
            public void onAdImpression(@Nullable ImpressionData impressionData) {
            }
        });
        // Shows on the activity stored by init; showAD returns 0 without waiting, and the result
        // comes through the listener.
        interstitialAd.show(m_activity);
        return 0;
    }
    @Override
    public boolean isCapped(final AdManager.AdData adData,String user_data){
        return false;
    }
    @Override
    public int clickAD(final AdManager.AdData adData,String user_data){
        return 0;
    }
    @Override
    public int closeAD(final AdManager.AdData adData,String user_data){
        return 0;
    }
}
