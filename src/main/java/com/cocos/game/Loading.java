/*
 * Shows a full-screen loading overlay on top of the current activity and hides it again when close
 * is called or when the user taps the close image after a guard time. A single instance is bound
 * to one Activity: init must run first, because the constructor and every static entry point use
 * mActivity. show makes the container visible at once, then schedules a Timer task that later
 * reveals the black background and animation and starts the tap clock. The Timer runs on its own
 * thread, so every view change is posted back to the UI thread. State is shared through the static
 * fields mIsShow, mRelativeLayout and mTimerTask.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cc.evrofen.common.Log;

import com.airbnb.lottie.LottieAnimationView;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.javascript.R;

import pl.droidsonroids.gif.GifDrawable;

public class Loading
{
    private static final String TAG = "Loading";
    private static Loading instance = null;
    private static Activity mActivity;
    private static boolean mIsShow;
    private static RelativeLayout mRelativeLayout;
    /**
     * One Timer thread serves every show call; only the latest task is kept in mTimerTask so that
     * it can be cancelled.
     */
    private static Timer mTimer = new Timer();
    private static TimerTask mTimerTask = null;
    private GifDrawable gifDrawable;

    private ImageView mCloseImg = null;

    private ImageView mLoadingBlackBg = null;
    private LottieAnimationView mLottieAnimationView;

    private int mClickCloseDelayTime = 0;
    private long mStartTime = 0;


    private Loading()
    {
        // The overlay container is added above the activity's existing content, so it covers the
        // whole screen.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mRelativeLayout = new RelativeLayout(mActivity);
        mActivity.addContentView(mRelativeLayout, params);

        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and then added with MATCH_PARENT params, so the layout fills the
        // container.
        View contentView = layoutInflater.inflate(R.layout.game_loading, null);
        mRelativeLayout.addView(contentView, params);

        // The inflated views are already attached to the activity, so findViewById on the activity
        // can reach them.
        mCloseImg = mActivity.findViewById(R.id.game_load_close);
        mCloseImg.setOnClickListener(mCloseClickListener);
        mCloseImg.setEnabled(true);

        mLoadingBlackBg = mActivity.findViewById(R.id.game_loading_black_bg);

        mLottieAnimationView = (LottieAnimationView)mActivity.findViewById(R.id.game_loading_lottie);

        // A new overlay starts in the state carried in mIsShow. That state is static, so it
        // survives a change of activity; it is false on the first build.
        updateLoadIng(mIsShow);
    }

    public static void close()
    {
        Log.e(TAG, "close");
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                getInstance().updateLoadIng(false);
            }
        });
    }

    /**
     * Must be called before show, close or getInstance. Passing a different activity drops the old
     * instance, so the overlay is rebuilt inside the new activity.
     */
    public static void init(Activity activity)
    {
        if (mActivity != activity)
            instance = null;
        mActivity = activity;
        if (instance == null)
            instance = new Loading();
    }

    /**
     * Both times are in seconds. For example, show(2, 5) makes the container visible now, shows
     * the animation after 2 s, and allows a tap to close from 5 s after that.
     */
    public static void show(int showDelayTime, int clickCloseDelayTime)
    {
        Log.e(TAG, "show showDelayTime:" + showDelayTime + " clickCloseDelayTime:" + clickCloseDelayTime);
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                getInstance().setClickCloseDelayTime(clickCloseDelayTime);
                mIsShow = true;
                mRelativeLayout.setVisibility(View.VISIBLE);
                // Cancelling the pending task means only the latest show's delay takes effect.
                if (mTimerTask != null)
                {
                    mTimerTask.cancel();
                    mTimerTask = null;
                }
                mTimerTask = newTimeoutTask();
                // The seconds are turned into milliseconds; Timer.schedule throws if the delay is
                // negative.
                mTimer.schedule(mTimerTask, showDelayTime * 1000);
            }
        });
    }

    private static TimerTask newTimeoutTask() {
		return new TimerTask() {

			@Override
			public void run() {
                // Inside the inner Runnable, this would mean the Runnable, so the firing task is
                // kept here for the identity check.
                final TimerTask task = this;
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run() {
						// show 在 UI 线程里可能已换上新的任务, 只清自己
						if (mTimerTask == task)
							mTimerTask = null;
						// The current flag is applied rather than true, so a close that runs
						// before the delay ends keeps the overlay hidden.
						getInstance().updateLoadIng(mIsShow);
					}
				});
			}
			
		};
    }

    /**
     * Builds lazily from mActivity, so it needs init to have set the activity first.
     */
    public static Loading getInstance() {
		if (instance == null)
			instance = new Loading();
		return instance;
    }

    /**
     * 关闭保护时间之前无法关闭加载
     * @param delayTime
     */
    private void setClickCloseDelayTime(int delayTime)
	{
		mClickCloseDelayTime = delayTime;
    }

    /**
     * The single place where visibility and the tap clock change together; it must run on the UI
     * thread.
     */
    private void updateLoadIng(boolean isShow)
    {
        mIsShow = isShow;
        mRelativeLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mLoadingBlackBg.setVisibility(mIsShow ? View.VISIBLE : View.GONE);
        mLottieAnimationView.setVisibility(mIsShow ? View.VISIBLE : View.GONE);
        if (mIsShow)
        {
            // The start time is kept in whole seconds, and 0 means not showing; the click listener
            // relies on both.
            mStartTime = System.currentTimeMillis() / 1000;
        }
        else
            {
            mStartTime = 0;
        }
    }

    private View.OnClickListener mCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A guard time of 0 means tapping never closes the overlay.
            if (mClickCloseDelayTime == 0) {
                Log.e(TAG, "mClickCloseDelayTime点击屏幕不可关闭loading");
                return;
            }
            if (mStartTime == 0) {
                Log.e(TAG, "mStartTime点击屏幕不可关闭loading");
                return;
            }

            long nowTime = System.currentTimeMillis();
            // Both sides are whole seconds. Shown at 100 s and tapped at 104.9 s gives 4, which is
            // still below a guard of 5.
            int conditionTime = (int)(System.currentTimeMillis() / 1000 - mStartTime);
            if (conditionTime < mClickCloseDelayTime) {
                Log.e(TAG, "点击屏幕时间没到不可关闭loading conditionTime:" + conditionTime + " clickCloseDelayTime:" + mClickCloseDelayTime);
                return;
            }
            Log.e(TAG, "点击屏幕关闭loading");
            Loading.close();
        }
    };
}
