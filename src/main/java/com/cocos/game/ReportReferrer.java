/*
 * Reads the Play install referrer once and forwards its fields as a "referrer" statistics event.
 * It only runs when SDKManager reports that permissions cannot be requested. The connection is
 * asynchronous, so the work happens in the setup callback, and every branch of that callback ends
 * the connection.
 */
package com.cocos.game;

import android.content.Context;

import cc.evrofen.common.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.manager.SDKManager;
import com.statistics.StatisticsManager;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ReportReferrer
{
    private static final String TAG = "ReportReferrer";
    public static void report(Context context)
    {
        // When permissions can be requested, the method does nothing at all.
        if (!SDKManager.getInstance().isCanRequestPermission())
        {
            // The client is final so that the anonymous listener can use it and close it.
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
            referrerClient.startConnection(new InstallReferrerStateListener()
            {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode)
                {
                    switch (responseCode)
                    {
                        //连接成功
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // An OK response code alone is not trusted; a client that is not ready
                            // is closed without sending an event.
                            if (!referrerClient.isReady())
                            {
                                Log.e(TAG, "onInstallReferrerSetupFinished not Ready:");
                                referrerClient.endConnection();
                                return;
                            }

                            // The map collects the event fields. If any getter throws, the entries
                            // added before the failure stay in it, and an error entry is added.
                            Map<String, String> args = new HashMap<>();
                            try
                            {
                                // The referrer string arrives URL-encoded and is decoded before it
                                // is sent.
                                args.put("installReferrer", URLDecoder.decode(referrerClient.getInstallReferrer().getInstallReferrer()));
                                args.put("installVersion", referrerClient.getInstallReferrer().getInstallVersion());
                                // The timestamps are server-side seconds, turned into strings by
                                // concatenation.
                                args.put("referrerClickSeconds", "" + referrerClient.getInstallReferrer().getReferrerClickTimestampServerSeconds());
                                args.put("installBeginSeconds", "" + referrerClient.getInstallReferrer().getInstallBeginTimestampServerSeconds());
                            }
                            catch (Exception e)
                            {
                                args.put("installReferrerError", e.toString());
                                Log.e(TAG, "onInstallReferrerSetupFinished Exception:" + e);
                            }

                            // The event is sent whether or not reading failed, so failures still
                            // reach statistics as installReferrerError.
                            StatisticsManager.sendArgsEventByMap("referrer", args);

                            referrerClient.endConnection();
                            break;
                        // Any other response code is only logged, and the connection is closed
                        // without an event.
                        default:
                            Log.e(TAG, "onInstallReferrerSetupFinished:" + responseCode);
                            referrerClient.endConnection();
                            break;
                    }
                }

                // Nothing is done on disconnect, and no reconnect is tried.
                @Override
                public void onInstallReferrerServiceDisconnected()
                {
                    //连接断开
                }
            });
        }
    }
}
