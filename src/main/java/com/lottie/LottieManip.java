/*
 * Reads a JSON command with animName, repeatCount, scale and showDelayTimeMs. Then, on the UI
 * thread, it reuses or creates a centered square view for that name, loads <animName>.json into it
 * and shows it. After the delay it plays the animation and calls the JS callback. close works on
 * the same name-keyed map: it stops the animation and hides the view, leaving it attached so that
 * the next show for that name reuses it.
 */
package com.lottie;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.manager.SDKManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * lottie 动画: show 按名字播放 assets 中的 <animName>.json, close 停止并移除
 */
public class LottieManip {
    private static final String TAG = "LottieManip";
    /**
     * One view per animation name, created on its first show and never taken out of the map or the
     * layout.
     */
    private static final Map<String, LottieAnimationView> mAnimViews = new HashMap<>();

    public static void show(String datas, String callback) {
        Log.e(TAG, "show datas:" + datas + " callback:" + callback);
        final Activity activity = SDKManager.getInstance().getContext();
        try {
            // A missing animName throws and is caught below, so nothing is shown; repeatCount
            // defaults to 0, scale to 1 and the delay to 0 ms.
            JSONObject jsonObject = new JSONObject(datas);
            final String animName = jsonObject.getString("animName");
            final int repeatCount = jsonObject.optInt("repeatCount", 0);
            final float scale = (float) jsonObject.optDouble("scale", 1);
            final long showDelayTimeMs = jsonObject.optLong("showDelayTimeMs", 0);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LottieAnimationView animView = mAnimViews.get(animName);
                    if (animView == null) {
                        animView = new LottieAnimationView(activity);
                        // The side is the screen width times scale, truncated: a width of 1080
                        // pixels with scale 0.5 gives a 540 by 540 view.
                        int size = (int) (SDKManager.getScreenWidth() * scale);
                        // The size is fixed when the view is created; a later show for the same
                        // name with a different scale keeps the first size.
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, android.view.Gravity.CENTER);
                        activity.addContentView(animView, params);
                        mAnimViews.put(animName, animView);
                    }
                    animView.setAnimation(animName + ".json");
                    animView.setRepeatCount(repeatCount);
                    animView.setVisibility(View.VISIBLE);
                    final LottieAnimationView playView = animView;
                    animView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A close during the delay hides the view, so the pending play is
                            // dropped and no callback runs.
                            if (playView.getVisibility() != View.VISIBLE) {
                                return;
                            }
                            playView.playAnimation();
                            if (callback != null) {
                                // The callback fires when playback starts, not when it ends; with
                                // callback onDone and name star the JS run is onDone("star");, so
                                // the name must not contain a double quote or a backslash.
                                SDKManager.getInstance().evalString(String.format(Locale.US, "%s(\"%s\");", callback, animName));
                            }
                        }
                    }, showDelayTimeMs);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception:" + e);
        }
    }

    /**
     * Unknown names are ignored; Android requires this call to come from the UI thread, because it
     * touches the view directly.
     */
    public static void close(String animName) {
        Log.e(TAG, "close animName:" + animName);
        LottieAnimationView animView = mAnimViews.get(animName);
        if (animView == null) {
            return;
        }
        animView.cancelAnimation();
        animView.setVisibility(View.GONE);
    }
}
