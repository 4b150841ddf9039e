/*
 * Schedules local notifications through a Handler on the main looper. Every scheduled run is
 * posted with the interned decimal string of its id as token. cancelNotify can therefore drop the
 * pending run, including a repeating one, by id. addNoticfy cancels first, so adding an id again
 * replaces its schedule and any shown notification.
 */
package com.localPush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.manager.SDKManager;

import org.cocos2dx.javascript.R;

/**
 * 本地通知: delaySec 秒后显示, repeatSec > 0 时之后每 repeatSec 秒再显示, 点击打开主界面
 */
public class LocalPushManip {
    private static final String TAG = "LocalPushManip";
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * For example, delaySec 10 and repeatSec 60 show the notification after 10 s and then every 60
     * s until cancelNotify. A repeatSec of 0 shows it once.
     */
    public static void addNoticfy(Context context, String title, String content, int delaySec, int notifyId, int repeatSec) {
        Log.e(TAG, "addNoticfy id:" + notifyId + " title:" + title + " content:" + content + " delaySec:" + delaySec);
        cancelNotify(context, notifyId);
        // Times use uptimeMillis, which does not advance while the device is in deep sleep, so
        // delays stretch over sleep.
        sHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                show(context, title, content, notifyId);
                if (repeatSec > 0) {
                    // The runnable re-posts itself with the same token, so cancelNotify stops the
                    // repetition too.
                    sHandler.postAtTime(this, String.valueOf(notifyId).intern(), android.os.SystemClock.uptimeMillis() + repeatSec * 1000L);
                }
            }
        }, String.valueOf(notifyId).intern(), android.os.SystemClock.uptimeMillis() + delaySec * 1000L);
    }

    public static void cancelNotify(Context context, int notifyId) {
        // Handler matches tokens by object identity. intern() yields the same String instance that
        // was used when posting.
        sHandler.removeCallbacksAndMessages(String.valueOf(notifyId).intern());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notifyId);
    }

    private static void show(Context context, String title, String content, int notifyId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = context.getString(R.string.notification_channel_id);
        // Created before every show so the channel exists before notify, whatever the device
        // state.
        manager.createNotificationChannel(new NotificationChannel(channelId, context.getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = new Intent(context, SDKManager.getInstance().getMainActivityClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification notification = new Notification.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_IMMUTABLE))
                .build();
        manager.notify(notifyId, notification);
    }
}
