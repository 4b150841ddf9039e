/*
 * Connects the app's statistics interface to Firebase Analytics. Application start initializes the
 * Firebase app, and activity start registers this object with the StatisticsManager singleton and
 * stores the static FirebaseAnalytics instance. Only sendEvent, sendArgsEventByMap and
 * setUserProperty reach Firebase; the remaining callbacks only write their arguments to the log.
 * Any method that uses the instance needs activityInit to have run first, or it dereferences a
 * null field.
 */
package com.gallaZo;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.FirebaseApp;
import com.manager.service.SDKClass;
import com.statistics.StatisticsInterface;
import com.statistics.StatisticsManager;

import java.util.Map;

public class FirebaseAnalyticsManip extends SDKClass implements StatisticsInterface
{
    private static final String TAG = FirebaseAnalyticsManip.class.getSimpleName();

    /**
     * Shared by every instance through the static field; assigned in activityInit and replaced on
     * each later call.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    /*
     设置用户属性</br>

     @param propertyName  属性名称
     @param propertyValue 属性值
     */
    private static void setUserProperty(String propertyName, String propertyValue)
    {
        Log.e(TAG, "setUserProperty key:" + propertyName + " value:" + propertyValue);
        // Needs activityInit to have assigned the instance; the name and value go to Firebase
        // unchanged.
        mFirebaseAnalytics.setUserProperty(propertyName, propertyValue);
    }

    /**
     * 在activity的onCreat()调用<br>
     * 进行SDK使用前的一些准备操作
     */
    @Override
    public void activityInit(Context ctx)
    {
        // Hands this object to the StatisticsManager singleton so statistics calls routed through
        // it reach these methods.
        StatisticsManager.getInstance().AddStatisticsObj(this);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
    }

    @Override
    public void applicationInit(Application application, boolean isDebug)
    {
        // Initializes the default Firebase app from the application's resources, which
        // FirebaseAnalytics.getInstance in activityInit relies on.
        FirebaseApp.initializeApp(application);
    }

    /**
     * 账号注册<br>
     * 当用户注册的时候，调用本接口<br>
     * 参数：无
     */
    @Override
    public void accountReister()
    {
        Log.e(TAG, "accountReister");
    }

    /**
     * 充值<br>
     * 当用户充值的时候，调用本接口<br>
     * 参数：无
     */
    @Override
    public void pay()
    {
        Log.e(TAG, "pay");
    }

    /**
     * 关卡开始
     */
    @Override
    public void startLevel(String level)
    {
        Log.e(TAG, "startLevel level=" + level);
    }

    /**
     * 关卡完成
     */
    @Override
    public void finishLevel(String level)
    {
        Log.e(TAG, "finishLevel level=" + level);
    }

    /**
     * 失败关卡
     */
    @Override
    public void failLevel(String level)
    {
        Log.e(TAG, "failLevel level=" + level);
    }

    /**
     * 使用
     */
    @Override
    public void use(String item, int number, int price)
    {
        Log.e(TAG, "use item=" + item + "number=" + number + "price=" + price);
    }

    /**
     * 自定义事件 带上参数传递 单个key-value
     */
    @Override
    public void sendArgsEvent(String event)
    {
        Log.e(TAG, "sendArgsEvent event =" + event);
    }

    /**
     * 自定义事件 带上多参数传递 采用Map<String, String>方式传入统计
     */
    @Override
    public void sendArgsEventByMap(String event, Map<String, String> args)
    {
        Bundle bundle = new Bundle();
        // Each map entry becomes a string parameter. An empty map yields an event with an empty
        // bundle, and a null map throws when keySet is called.
        for (String key : args.keySet())
        {
            String value = args.get(key);
            bundle.putString(key, value);

            Log.e(TAG, "sendArgsEventByMap key:" + key + " value:" + value);
        }

        mFirebaseAnalytics.logEvent(event, bundle);
    }

    // 记录关键路径或者异常错误处
    @Override
    public void sendEvent(String event)
    {
        Log.e(TAG, "sendEvent event =" + event);

        // A null bundle logs the event with no parameters.
        mFirebaseAnalytics.logEvent(event, null);
    }

    @Override
    public void sendArgsCounterEvent(String event, int counter)
    {
        Log.e(TAG, "sendArgsCounterEvent event =" + event + "counter=" + counter);
    }

    // 参数

    @Override
    public void appendArg(String key, String value)
    {
        Log.e(TAG, "appendArg =" + key + "value=" + value);
    }

    /**
     * Always reports zero, since appendArg only logs and keeps no arguments.
     */
    public int argCount()
    {
        Log.e(TAG, "argCount =0");
        return 0;
    }



    @Override
    public void clearArgs()
    {
        Log.e(TAG, "clearArgs");
    }

    // 页面上报
    @Override
    public void onPageEnd(String viewName)
    {
        Log.e(TAG, "onPageEnd viewName=" + viewName);
    }

    @Override
    public void onPageStart(String viewName)
    {
        Log.e(TAG, "onPageStart viewName=" + viewName);
    }
}
