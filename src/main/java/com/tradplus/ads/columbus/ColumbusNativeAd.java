/*
 * Wraps a Columbus NativeAd as a TradPlus native ad. The constructor copies the ad's text, icon,
 * rating and AdChoices fields into a TPNativeAdView and always attaches a MediaView bound to the
 * ad. Rendering code then reads that view, download URLs come from it, and clicks are registered
 * through registerClickView. Impression and click events reach the show listener only when outside
 * code calls adShown or adClicked.
 */
package com.tradplus.ads.columbus;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tradplus.ads.base.adapter.nativead.TPNativeAdView;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.base.common.TPError;
import com.zeus.gmc.sdk.mobileads.columbus.ad.MediaView;
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAd;

import java.util.ArrayList;
import java.util.List;

public class ColumbusNativeAd extends TPBaseAd {
    private static final String TAG = "ColumbusNative";
    private NativeAd mNativeAd;
    private TPNativeAdView mTPNativeAdView;
    private Context mContext;

    public ColumbusNativeAd(Context context, NativeAd nativeAd) {
        mNativeAd = nativeAd;
        mContext = context;
        initNativeAd(mContext, mNativeAd);
    }

    /**
     * Only non-empty strings and a positive star rating are copied, so absent fields stay at the
     * TPNativeAdView defaults.
     */
    private void initNativeAd(Context context, NativeAd nativeAd) {
        mTPNativeAdView = new TPNativeAdView();
        String callToAction = nativeAd.getAdCallToAction();
        if (!TextUtils.isEmpty(callToAction)) {
            mTPNativeAdView.setCallToAction(callToAction);
        }

        String adBody = nativeAd.getAdBody();
        if (!TextUtils.isEmpty(adBody)) {
            mTPNativeAdView.setSubTitle(adBody);
        }

        String adTitle = nativeAd.getAdTitle();
        if (!TextUtils.isEmpty(adTitle)) {
            mTPNativeAdView.setTitle(adTitle);
        }

        String adIconUrl = nativeAd.getAdIconUrl();
        if (!TextUtils.isEmpty(adIconUrl)) {
            mTPNativeAdView.setIconImageUrl(adIconUrl);
            // An ImageView is handed to the SDK as its icon view only when an icon URL exists.
            ImageView iconImageView = new ImageView(context);
            mNativeAd.setIcon(iconImageView);
        }

        double starRating = nativeAd.getAdStarRating();
        if (starRating > 0) {
            mTPNativeAdView.setStarRating(starRating);
        }

        String adChoiceImageUrl = nativeAd.getAdChoiceImageUrl();
        Log.i(TAG, "initNativeAd adChoiceImageUrl: " + adChoiceImageUrl);
        if (!TextUtils.isEmpty(adChoiceImageUrl)) {
            mTPNativeAdView.setAdChoiceUrl(adChoiceImageUrl);
        }

        MediaView mediaView = new MediaView(context);
        mediaView.setNativeAd(nativeAd);
        mTPNativeAdView.setMediaView(mediaView);
    }

    @Override
    public void registerClickView(ViewGroup viewGroup, ArrayList<View> clickViewList) {
        // An expired or missing ad is reported as a show error instead of being registered for
        // interaction.
        if (mNativeAd != null && !mNativeAd.hasExpired()) {
            mNativeAd.registerViewForInteraction(viewGroup,clickViewList);
        } else {
            if (mShowListener != null) {
                TPError TPError = new TPError("Didn't find valid adv.Show Failed");
                TPError.setErrorMessage("AD has expired !");
                mShowListener.onAdVideoError(TPError);
            }
        }
    }

    @Override
    public ArrayList<String> getDownloadImgUrls() {
        if(mTPNativeAdView != null){
            // Refills the inherited list on each call, so repeated calls do not duplicate URLs.
            // The icon URL goes first, then the main image.
            downloadImgUrls.clear();
            String adIcon = mTPNativeAdView.getIconImageUrl();
            if (!TextUtils.isEmpty(adIcon)) {
                downloadImgUrls.add(adIcon);
            }
            String adImage = mTPNativeAdView.getMainImageUrl();
            if (!TextUtils.isEmpty(adImage)) {
                downloadImgUrls.add(adImage);
            }
        }
        return super.getDownloadImgUrls();
    }

    @Override
    public View getRenderView() {
        return null;
    }

    @Override
    public ViewGroup getCustomAdContainer() {
        return null;
    }

    @Override
    public TPNativeAdView getTPNativeView() {
        return mTPNativeAdView;
    }

    @Override
    public Object getNetworkObj() {
        return mNativeAd;
    }

    @Override
    public int getNativeAdType() {
        return 0;
    }

    @Override
    public List<View> getMediaViews() {
        return null;
    }

    /**
     * Forwards an impression to the show listener, and does nothing when the listener is not set.
     */
    public void adShown() {
        if (mShowListener != null) {
            mShowListener.onAdShown();
        }
    }

    public void adClicked() {
        if (mShowListener != null) {
            mShowListener.onAdClicked();
        }
    }

    @Override
    public void clean() {
    }
}
