/*
 * Bridges a script layer to a Shadowsocks-based VPN core: script calls arrive as static methods,
 * and results go back as JavaScript strings evaluated through SDKManager. A connect request stores
 * the server JSON in mServerNodeJsonStr. If VPN permission is missing, it waits for
 * onActivityResult; otherwise it goes straight to doService, which turns the JSON into a Profile
 * and starts or reloads the service. State changes reported by the ShadowsocksConnection bound in
 * activityInit are cached in connectState. Other methods read connectState to decide whether to
 * act, renew time or reject a reload. An execute-time counter is kept both in Core and in the
 * mLastExecuteTime cache.
 */
package com.valtara;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;
import android.util.LongSparseArray;

import androidx.annotation.Nullable;

import cc.evrofen.sdk.Crypto;

import com.github.shadowsocks.Core;
import com.github.shadowsocks.aidl.TrafficStats;
import com.github.shadowsocks.aidl.ShadowsocksConnection;
import com.github.shadowsocks.bg.BaseService;
import com.github.shadowsocks.database.Profile;
import com.manager.SDKManager;
import com.manager.service.SDKClass;
import com.statistics.StatisticsManager;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

import org.cocos2dx.javascript.R;
import org.json.JSONObject;

public class VcoreManip extends SDKClass
{
    private static final String TAG = VcoreManip.class.getSimpleName();

    /**
     * Written only by the service callback and by a refused permission request; updateConnect,
     * reloadConnect and addExecuteTime branch on it.
     */
    private static BaseService.State connectState = BaseService.State.Idle;
    private static String mIgnoreHosts = "";
    private ShadowsocksConnection connection = null;
    /**
     * Pending server JSON, set by startConnect or reloadConnect and consumed (reset to null) by
     * doService or a refused permission request.
     */
    private static String mServerNodeJsonStr = null;
    /**
     * Request code for the VPN permission activity; onActivityResult ignores results carrying any
     * other code.
     */
    private static int mRequestCode = 50;
    private static String sTrafficUpdatedCallback;
    private static String sVpnStatusUpdatedCallback;

    /**
     * Raw value from the last read or write, possibly negative; used as the fallback when the core
     * read fails.
     */
    private static long mLastExecuteTime = 0;

    private static String getVersion(){return "1.1.30";}

    /**
     * Builds a ';'-separated host list across several calls: index 1 resets it, and later indexes
     * append. For example, calls (1,3,"a"), (2,3,"b"), (3,3,"c") give "a;b;c", which is logged on
     * the third call. doService passes the list into the Profile, so it must be complete before
     * connecting.
     */
    private static void pushIgnoreHost(int index, int endIndex,  String ignoreHost){
        if(index == 1){
            mIgnoreHosts = ignoreHost;
        }else{
            mIgnoreHosts += ";" + ignoreHost;
        }

        if(index == endIndex){
            Log.e(TAG, "mIgnoreHosts:" + mIgnoreHosts);
        }
    }

    private static void setTrafficUpdatedCallback(String callback){
        sTrafficUpdatedCallback = callback;
    }

    private static void setVpnStatusUpdatedCallback(String callback){
        sVpnStatusUpdatedCallback = callback;
    }

    /**
     * Emits a script call such as cb("Connected", "", ""); with each argument quoted by jsString.
     * Nothing is sent when no callback name is registered.
     */
    private static void vpnStatusUpdatedCallback(String status, String sessionId, String logconfig){
        if(sVpnStatusUpdatedCallback ==null) return;
        status = String.format(Locale.US, "%s(%s, %s, %s);", sVpnStatusUpdatedCallback,
                jsString(status), jsString(sessionId), jsString(logconfig));
        SDKManager.getInstance().evalString(status);
        Log.e(TAG, "vpnStatusUpdatedCallback: " + status);
    }

    private static String jsString(String value){
        // String.valueOf turns null into the text "null", so a null sessionId arrives in script as
        // the string "null" rather than a JS null.
        return JSONObject.quote(String.valueOf(value));
    }

    private static void writeExecuteTime(long timeMs){
        // Negative totals are clamped to zero before being cached and persisted.
        if(timeMs < 0) timeMs=0;

        mLastExecuteTime = timeMs;
        Log.e(TAG,"writeExecuteTime timeMs:" + timeMs);
        Core.INSTANCE.writeExecuteTime(timeMs);
    }

    /**
     * While connected, the extra time goes to the running service through renew and is added to
     * the cache. Otherwise the stored total is read, increased and written back. For example, a
     * stored 60000 plus 30000 writes 90000.
     */
    private static void addExecuteTime(long timeMs){
        if (connectState == BaseService.State.Connected){
            Log.e(TAG,"addExecuteTime renew addMs:" + timeMs);
            mLastExecuteTime += timeMs;
            Core.INSTANCE.renew(timeMs);
        }else{
            long executed = readExecuteTime();
            executed += timeMs;
            Log.e(TAG,"addExecuteTime writeExecuteTime addMs:" + timeMs+"totalTimeMs:"+executed);
            writeExecuteTime(executed);
        }
    }

    private static long readExecuteTime(){
        long ms =  Core.INSTANCE.readExecuteTime();

        // A core result of -9999 is replaced by the cached value instead of being returned.
        if(ms == -9999){
            ms = mLastExecuteTime;
            Log.e(TAG,"readExecuteTime 读取失败，使用上一次获取到的值:" + ms);
        }

        // The cache keeps the unclamped value, but callers receive at least zero.
        mLastExecuteTime = ms;
        ms  = ms < 0 ? 0 : ms;
        Log.e(TAG,"readExecuteTime:" + ms);
        return  ms;
    }

    /**
     * Runs on the UI thread and is ignored unless a connection is up. Only the limitSpeed key is
     * applied, through Core.speedUp; other keys are ignored, and malformed JSON is only logged.
     */
    private static void updateConnect(final String updateDataJsonStr) {
        SDKManager.getInstance().getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e(TAG,"updateConnect:" + updateDataJsonStr);

                    if (connectState != BaseService.State.Connected) {
                        Log.e(TAG,"updateConnect 不是在连接状态");
                        return;
                    }

                    JSONObject update = new JSONObject(updateDataJsonStr);
                    if (update.has("limitSpeed")) {
                        long speed = update.getLong("limitSpeed");
                        Core.INSTANCE.speedUp(speed);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG,"Exception:" + e);
                }
            }
        });
    }

    private static void startConnect(final String serverNodeJsonStr) {
        SDKManager.getInstance().getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mServerNodeJsonStr = serverNodeJsonStr;
                // prepare returns an Intent only when the user still has to grant VPN permission;
                // null means doService can run immediately.
                Intent intent = VpnService.prepare(SDKManager.getInstance().getContext());

                if (intent != null) {
                    // VPN permission not yet granted: ask the user first
                    Log.e(TAG, "startConnect intent != null 开始请求权限");
                    // The stored JSON stays pending until onActivityResult decides whether to use
                    // or discard it.
                    SDKManager.getInstance().getContext().startActivityForResult(intent, mRequestCode);
                }else{
                    Log.e(TAG, "startConnect intent == null 开始连接");
                    doService(false);
                }
            }
        });
    }

    private static void reloadConnect(final String serverNodeJsonStr) {
        SDKManager.getInstance().getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG,"reloadConnect");
                // The script gets the current state back so it knows the reload was refused; the
                // previous pending JSON is not replaced in that case.
                if (connectState != BaseService.State.Connected) {
                    vpnStatusUpdatedCallback(String.valueOf(connectState), "", "");
                    Log.e(TAG, "reloadConnect 不是在连接状态，不可以reload");
                    return;
                }

                mServerNodeJsonStr = serverNodeJsonStr;
                doService(true);
            }
        });
    }

    private static void disConnect(){
        Core.INSTANCE.stopService();
    }

    /**
     * Same check as startConnect, but without launching the permission dialog.
     */
    private static boolean hasVpnConnectPermission(){
        Intent intent = VpnService.prepare(SDKManager.getInstance().getContext());

        if (intent != null) {
            return false;
        }else{
            return true;
        }
    }

    private static void doService(boolean reload){
        // The pending JSON is cleared before parsing, so a parse failure does not leave it to be
        // retried by a later permission result.
        if(mServerNodeJsonStr == null) return;
        String connectStr = mServerNodeJsonStr;
        mServerNodeJsonStr = null;
        try {
            Log.e(TAG,"doService:" + connectStr + " isReloadService:" + reload);
            JSONObject jsonObject = new JSONObject(connectStr);

            // name, ip, port, pw and individual are required, and a missing one throws into the
            // catch below. method, limitSpeed, speedMode, rejectBt, network and mtu fall back to
            // the defaults shown. mIgnoreHosts is taken as it stands at this moment.
            Profile profile = new Profile(
                    1,
                    jsonObject.getString("name"),
                    jsonObject.getString("ip"),
                    jsonObject.getInt("port"),
                    jsonObject.getString("pw"),
                    jsonObject.has("method")? jsonObject.getString("method"):"chacha20-ietf",
                    "",
                    "dns.google",
                    false,
                    false,
                    false,
                    false,
                    false,
                    jsonObject.getString("individual"),
                    null,
                    Profile.SubscriptionStatus.UserConfigured,
                    0,
                    0,
                    0,
                    false,
                    mIgnoreHosts,
                    jsonObject.has("limitSpeed") ? jsonObject.getLong("limitSpeed") : 0,
                    jsonObject.has("speedMode") ? jsonObject.getString("speedMode") : "Normal",
                    jsonObject.has("rejectBt") ? jsonObject.getBoolean("rejectBt"):false,
                    false,
                    jsonObject.has("network") ? jsonObject.getString("network"):"",
                    jsonObject.has("mtu") ? jsonObject.getInt("mtu") : 0
            );

            Log.e(TAG,"Profile.toJson:" + profile.toJson(new LongSparseArray()));
            Core core = Core.INSTANCE;
            // The profile is switched before the service is started or reloaded, so the core uses
            // the new node.
            core.switchProfile(profile);
            if(reload){
                core.reloadService();
            }else {
                // A fresh start also requires the withJavaDnsResolver boolean; if it is missing,
                // the exception is reported through the status callback.
                core.startService(jsonObject.getBoolean("withJavaDnsResolver"));
            }
        }catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,"Exception:" + e);
            // The status callback reports the unchanged state so script code is not left waiting
            // after a failure.
            vpnStatusUpdatedCallback(String.valueOf(connectState), "", "");
        }
    }

    public static <T>  KClass<T> getKClass(Class<T> java) {
        return JvmClassMappingKt.getKotlinClass(java);
    }

    public static String cryptoEncrypt(String data){
        return  Crypto.encrypt(data);
    }

    private static void socketConnect(final String ip, final int  port, final int timeoutSec, final String callback){
             // Runs on its own thread because Socket.connect blocks for up to timeoutSec seconds;
             // a timeout of 0 means the connect waits without limit. The callback receives 0 when
             // the TCP connect succeeds and -1 on any failure, including an unknown host.
             new Thread() { public void run() {

                 boolean isConnected = false;
                 int ping = 0;
                 try (Socket socket = new Socket()) {

                     InetSocketAddress endpointSocketAddr = new InetSocketAddress(ip, port);
                     Log.e(TAG, "socketConnect 1建立连接：" + socket+" isConnected:"+isConnected);
                     socket.connect(endpointSocketAddr, timeoutSec * 1000);
                     isConnected = socket.isConnected();
                     Log.e(TAG, "socketConnect 2建立连接：" + socket+" isConnected:"+isConnected);
                     ping=0;
                 } catch (UnknownHostException e) {
                             e.printStackTrace();
                     ping=-1;
                     Log.e(TAG, "socketConnect UnknownHostException:" + e);

                 }catch(Exception e){
                             e.printStackTrace();
                     Log.e(TAG, "socketConnect Exception:" + e);
                     ping=-1;
                 }

                         String str = String.format(Locale.US, "%s(%d);", callback, isConnected ? ping:-1);

                         SDKManager.getInstance().evalString(str);
               } }.start();
    }

         public static void ping(final String ip, final int  count, final int timeoutSec, final String callback){
             // Runs off the calling thread; whatever integer PingUtil.ping returns is passed
             // unchanged to the named script function.
             new Thread() { public void run() {
                     int time =  PingUtil.ping( ip, count, timeoutSec);

                     String str = String.format(Locale.US, "%s(%d);", callback, time);
                     SDKManager.getInstance().evalString(str);
                 } }.start();
         }

         /**
          * Picks the largest unit below which the size falls and formats with two decimals. For
          * example, 1536 is at least 1024 and below 1048576, so it gives 1.50K; 512 gives 512.00B.
          */
         public String FormetFileSize(long fileS) {
             DecimalFormat df = new DecimalFormat("#.00");
             String fileSizeString = "";
             if(fileS<1024){
                 fileSizeString = df.format((double) fileS) + "B";
             }else if (fileS < 1048576) {
                 fileSizeString = df.format((double) fileS / 1024.0) + "K";
             } else if (fileS < 1073741824) {
                 fileSizeString = df.format((double) fileS / 1048576.0) + "M";
             } else {
                 fileSizeString = df.format((double) fileS / 1073741824.0) + "G";
             }
             return fileSizeString;
         }

    @Override
    public void activityInit(Context context) {
        Intent intent = ((Activity)context).getIntent();

        String action = intent.getAction();
        Log.e(TAG,"action:"+action);
        if(intent !=null) {
            Log.e(TAG,"Uri data:"+intent.getData());

             // A nonzero display state from the launching intent is reported as a statistics event
             // with the state shifted by 3, so a state of 1 is sent as "4".
             int notificationDisplayState = intent.getIntExtra("notification_display_state", 0);
            if(notificationDisplayState != 0){
                String notificationDisplaySessionId = intent.getStringExtra("notification_display_sessionid");
                Map<String, String> attr = new HashMap<String, String>();
                attr.put("notification_display_state", "" + (notificationDisplayState + 3));
                attr.put("notification_display_sessionid", notificationDisplaySessionId);
                StatisticsManager.sendArgsEventByMap("show_notification",attr);
            }
        }

        connection = new ShadowsocksConnection(true);
        connection.connect(context,
            new ShadowsocksConnection.Callback() {
        @Override
        public void stateChanged(BaseService.State state, @Nullable String profileName, @Nullable String msg){
            // Caching the state here is what lets updateConnect, reloadConnect and addExecuteTime
            // see whether the VPN is up.
            connectState = state;
            vpnStatusUpdatedCallback(String.valueOf(connectState), profileName, msg);
        }

        @Override
        public void trafficUpdated(long profileId, TrafficStats stats) {
            Log.e(TAG, "trafficUpdated stats:" + stats.toString());

            Context ctx = SDKManager.getInstance().getContext();

            // These localized speed and total strings are built only for logging; the script
            // callback below receives the raw byte counts instead.
            String speed=ctx.getString(R.string.speed, ctx.getString(R.string.speed_one, FormetFileSize(stats.getTxRate())),
                                                            ctx.getString(R.string.speed_one, FormetFileSize(stats.getRxRate())));
            String traffic=ctx.getString(R.string.speed, FormetFileSize(stats.getTxTotal()), FormetFileSize(stats.getRxTotal()));

            Log.e(TAG, "trafficUpdated speed:" + speed+" total:"+traffic);

            String callback = sTrafficUpdatedCallback;
            if(callback ==null) return;
            // Arguments are sent in this order: upload rate, download rate, upload total, download
            // total.
            callback = String.format(Locale.US, "%s(%d, %d, %d, %d);", callback, stats.getTxRate(),stats.getRxRate(),stats.getTxTotal(),stats.getRxTotal());
            SDKManager.getInstance().evalString(callback);

            Log.e(TAG, "trafficUpdated call: " + callback);
        }

        @Override
        public void onServiceConnected(com.github.shadowsocks.aidl.IShadowsocksService service) {
        }

        @Override
        public void onServiceDisconnected() {
        }

        @Override
        public void onBinderDied() {
        }

         @Override
         public void trafficPersisted(long profileId) {
         }

        }
        );


        // A stop request is issued to the service right after binding.
        disConnect();
    }

    @Override
    public void applicationInit(Application application, boolean isDebug) {
        Core core = Core.INSTANCE;

        // Core is initialised with ReadOnly execute-time mode and the main activity's Kotlin
        // class; both runnables passed here do nothing.
        core.init(application, com.github.shadowsocks.ReadExecuteTimeMode.ReadOnly, getKClass(SDKManager.getInstance().getMainActivityClass()),
                new Runnable() {
                    @Override
                    public void run() {
                    }
                },new Runnable() {
                    @Override
                    public void run() {
                    }
                }
        );
    }

    @Override
        public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
                // Results for other request codes belong to other components and are left alone.
                if (requestCode != mRequestCode) return;
        if (resultCode == Activity.RESULT_OK){
                Log.e(TAG, "onActivityResult: ok");
                doService(false);
        }else{
                Log.e(TAG, "onActivityResult: cancel");
                // When permission is refused, the pending node is dropped and the state is forced
                // to Stopped, so script code learns the connect did not happen.
                mServerNodeJsonStr = null;
                connectState = BaseService.State.Stopped;
                vpnStatusUpdatedCallback(String.valueOf(connectState), "", "");
        }
            }
}
