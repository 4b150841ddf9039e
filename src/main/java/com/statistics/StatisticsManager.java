/*
 * A lazily created singleton keeps the registered modules in registration order, and the static
 * sendArgsEventByMap logs each event and then passes it to every module in that order.
 */
package com.statistics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 统计分发: 事件送到每个已注册的统计模块
 */
public class StatisticsManager {
    private static final String TAG = "StatisticsManager";
    private static StatisticsManager mInstance = null;
    private final List<StatisticsInterface> mStatisticsObjs = new ArrayList<>();

    public static StatisticsManager getInstance() {
        if (mInstance == null) {
            mInstance = new StatisticsManager();
        }
        return mInstance;
    }

    public void AddStatisticsObj(StatisticsInterface obj) {
        // contains uses equals, so registering the same module twice still delivers each event to
        // it once.
        if (!mStatisticsObjs.contains(obj)) {
            mStatisticsObjs.add(obj);
        }
    }

    public static void sendArgsEventByMap(String event, Map<String, String> args) {
        Log.e(TAG, "sendArgsEventByMap event:" + event + " args:" + args);
        // With no modules the event is only logged; an exception from one module propagates, and
        // the modules after it are skipped.
        for (StatisticsInterface obj : getInstance().mStatisticsObjs) {
            obj.sendArgsEventByMap(event, args);
        }
    }
}
