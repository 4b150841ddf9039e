/*
 * Manages one full-screen loading overlay, inflated from R.layout.loading over a single activity,
 * with a black background, a Lottie view and a close image. The overlay is a lazily built
 * singleton bound to the activity given to init; init must run before any other call, since every
 * path dereferences mActivity. show arms a timeout on a shared Timer, and that task hops to the UI
 * thread to call updateLoadIng(mIsShow). close hides the overlay. A tap on the close image hides
 * it only after a set number of seconds.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;

import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifDrawable;

public class Loading {
    private static final String TAG = "Loading";
    private static Loading instance = null;
    private ImageView mCloseImg = null;
    private ImageView mLoadingBlackBg = null;
    private static boolean mIsShow = false;
    private LottieAnimationView mLottieAnimationView;
    private static RelativeLayout mRelativeLayout;
    private static Activity mActivity;
    /**
     * A single shared Timer; mTimerTask is the one timeout currently pending.
     */
    private static Timer mTimer = new Timer();
    private static TimerTask mTimerTask = null;
    private GifDrawable gifDrawable;
    /**
     * Delay in seconds before a tap may close the overlay; 0 means tapping never closes it.
     */
    private int mClickCloseDelayTime = 0;
    /**
     * Epoch seconds when the overlay was last shown, or 0 while it is hidden.
     */
    private long mStartTime = 0;

    private static TimerTask newTimeoutTask(){
        return new TimerTask() {
            @Override
            public void run() {
                final TimerTask task = this;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // show 在 UI 线程里可能已换上新的任务, 只清自己
                        if (mTimerTask == task)
                            mTimerTask = null;
                        getInstance().updateLoadIng(mIsShow);
                    }
                });
            }
        };
    }

    /**
     * Needs mActivity to be set first. Children are looked up on the activity because the inflated
     * view is already attached to it. The constructor ends by applying the last recorded mIsShow.
     */
    private Loading()
    {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        mRelativeLayout = new RelativeLayout(mActivity);
        mActivity.addContentView(mRelativeLayout, params);
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.loading, null);
        mRelativeLayout.addView(view, params);

        // bg loading
        mCloseImg = (ImageView) mActivity.findViewById(R.id.load_close);
        mCloseImg.setOnClickListener(mCloseClickListener);
        mCloseImg.setEnabled(true);
        mLoadingBlackBg = (ImageView) mActivity.findViewById(R.id.loading_black_bg);
        mLottieAnimationView = (LottieAnimationView) mActivity.findViewById(R.id.loading_lottie);
        updateLoadIng(mIsShow);
    }

    private View.OnClickListener mCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mClickCloseDelayTime == 0)
            {
                Log.e(TAG, "mClickCloseDelayTime点击屏幕不可关闭loading");
                return;
            }

            if (mStartTime == 0)
            {
                Log.e(TAG, "mStartTime点击屏幕不可关闭loading");
                return;
            }
            long timeNow = System.currentTimeMillis() / 1000;
            // Example: shown at 1000 s with a delay of 5, a tap at 1003 gives 3 and is ignored,
            // while a tap at 1006 closes the overlay.
            int conditionTime = (int) (System.currentTimeMillis() / 1000 - mStartTime);

            if (conditionTime < mClickCloseDelayTime)
            {
                Log.e(TAG, "点击屏幕时间没到不可关闭loading" + " conditionTime:" + conditionTime + " clickCloseDelayTime:" + mClickCloseDelayTime);
                return;
            }
            Log.e(TAG, "点击屏幕关闭loading");

            close();
        }
    };

    /**
     * This does not cancel a pending timeout, which later reapplies mIsShow, by then false.
     */
    public static void close() {
        Log.e(TAG, "close");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance().updateLoadIng(false);
            }
        });
    }

    public static Loading getInstance()
    {
        if(instance == null)
            instance = new Loading();

        return instance;
    }

    /**
     * Passing a different activity discards the old instance and builds a fresh overlay on the new
     * one; passing the same activity keeps the existing instance.
     */
    public static void init(Activity activity)
    {
        if (mActivity != activity)
            instance = null;
        mActivity = activity;
        if(instance == null)
            instance = new Loading();
    }

    private void setClickCloseDelayTime(int closeDelayTime) {
        this.mClickCloseDelayTime = closeDelayTime;
    }

    /**
     * Delays are in seconds. For example, show(10, 3) fires the timeout after 10000 ms and allows
     * a tap to close after 3 s. Child views and mStartTime change only when updateLoadIng next
     * runs.
     */
    public static void show(int timeoutDelay, int clickCloseDelayTime) {
        Log.e(TAG, "show showDelayTime:" + timeoutDelay + " clickCloseDelayTime:" + clickCloseDelayTime);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getInstance().setClickCloseDelayTime(clickCloseDelayTime);
                mIsShow = true;
                mRelativeLayout.setVisibility(View.VISIBLE);
                // Cancelling stops an older timeout that has not started yet, so only the latest
                // show's deadline applies.
                if (mTimerTask != null) {
                    mTimerTask.cancel();
                    mTimerTask = null;
                }

                mTimerTask = newTimeoutTask();
                mTimer.schedule(mTimerTask, timeoutDelay * 1000);
            }
        });
    }

    /**
     * Must run on the UI thread, and it is the only place that sets mStartTime.
     */
    private void updateLoadIng(boolean isShow)
    {
        mIsShow = isShow;
        mRelativeLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mLoadingBlackBg.setVisibility(mIsShow ? View.VISIBLE : View.GONE);
        mLottieAnimationView.setVisibility(!mIsShow ? View.GONE : View.VISIBLE);
        if (mIsShow)
        {
            mStartTime = System.currentTimeMillis() / 1000;
        }
        else {
            mStartTime = 0;
        }
    }
}
