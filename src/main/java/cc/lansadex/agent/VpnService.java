/*
 * Runs the app's VPN service on top of an inherited base service, adding per-second traffic
 * accounting, a tiered speed limit driven by persisted rules, an idle auto-disconnect, an ongoing
 * notification and event reporting. The constructor loads settings from SharedDataManip and the
 * MMKV store, registers two named commands, and reports a previous session that ended without a
 * normal close. onCreate starts two Timers: a one-second one whose onTrafficUpdated feeds
 * addTrafficSlice and updateRateLimit and refreshes the notification, and a one-minute one that
 * calls checkIdleTraffic. Most state shared by these paths lives in the store, under keys that
 * switch to a Vip-suffixed variant when canStartFromSystem is true there, so each accessor rereads
 * that flag. onTunnelStoped reports the closing traffic and removes the notification, and
 * onDestroy cancels both Timers.
 */
package cc.lansadex.agent;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import cc.evrofen.common.Instant;
import cc.evrofen.common.Log;
import cc.evrofen.mode.Speed;
import cc.evrofen.mode.Traffic;
import cc.evrofen.mode.VpnSessionInfo;
import cc.evrofen.mode.VpnStatus;
import cc.evrofen.mode.VpnStopReason;
import cc.evrofen.tracing.TracingSystem;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.localPush.LocalPushManip;
import com.manager.SDKManager;
import com.sharedData.SharedDataManip;
import com.tencent.mmkv.MMKV;

import org.cocos2dx.javascript.GameActivity;
import org.cocos2dx.javascript.R;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Android VPN 服务实现类
 * 继承 cc.evrofen.agent.VpnService，提供 Android 平台特定的 VPN 功能
 * 包括：VPN 隧道管理、流量统计、速率限制、空闲检测、通知管理等
 */
public class VpnService extends cc.evrofen.agent.VpnService {
    final static String TAG = "VpnService-vstar";

    // ----- 初始化/资源管理 -----

    /**
     * 构造函数：初始化VPN服务上下文、加载持久化数据、配置速率限制等
     */
    public VpnService() {
        // 注册速率限制更新命令
        createCommand("updateRateLimit", new CommandCallback() {
            @Override
            public Bundle process(String command, Bundle extra) {
                // The command ignores its arguments, re-evaluates the limit from the debug
                // override, quota, rules and slices, and returns null, so no result bundle goes
                // back to the caller.
                Log.i(TAG, "updateRateLimit begin");


                // 根据流量使用情况更新VPN速率限制
                updateRateLimit();
                return null;
            }
        });

        // 注册取消自动停止的命令
        createCommand("autoStopBack", new CommandCallback() {
            // Cancels a pending idle disconnect. Only when checkIdleTraffic has scheduled
            // _autoStopTime does this call initCheckTraffic(false), which clears that time, moves
            // both baselines to the current session traffic and cancels the idle notification.
            // Otherwise the command does nothing.
            @Override
            public Bundle process(String command, Bundle extra) {
                // 如果处于自动停止状态，则重置检查流量
                if (_autoStopTime != null) {
                    Log.i(TAG, "autoStopBack.............");
                    initCheckTraffic(false);
                }
                return null;
            }
        });

        // 创建服务启动的黑匣子（用于性能追踪）
        TracingSystem.Span span1 = TracingSystem.createSpan("SvrStart");
        // The span is stopped and cleared by the first sendVpnTrafficNotification call, so it
        // covers construction up to the first notification. The null check lets createSpan return
        // no span.
        _startSpan = span1;
        if (span1 != null) {
            span1.start();
        }

        // 从共享数据中加载配置
        int rateLimit = SharedDataManip.getSharedDataInteger("rateLimit");
        // The stored limit is applied first so the tunnel begins with the previous value.
        // updateRateLimit then recomputes it at once from the debug override, quota and rule
        // tables, and may replace it.
        setRateLimit(rateLimit);

        updateRateLimit();

        // 加载是否允许系统启动VPN的标志
        canStartFromSystem = SharedDataManip.getSharedDataBool("canStartFromSystem");
        // 加载调试模式标志
        DEBUG = SharedDataManip.getSharedDataBool("debugMode");

        Log.i(TAG, "init rateLimit:" + rateLimit + " canStartFromSystem:" + canStartFromSystem + " debugMode:" + DEBUG);

        // 加载持久化的总流量数据
        loadPersistentData();

        // 加载本次连接的位置和协议信息
        locationId = SharedDataManip.getSharedDataInteger("locationId");
        // These values tag this connection's events in logTraffic. They are read only once, here,
        // so later changes in shared data are not seen until a new service instance is
        // constructed.
        groupId = SharedDataManip.getSharedDataInteger("groupId");
        host = SharedDataManip.getSharedDataString("host");
        retryCount = SharedDataManip.getSharedDataInteger("retryCount");
        protocol = SharedDataManip.getSharedDataString("protocol");
        deviceId = SharedDataManip.getSharedDataString("deviceId");

        // 记录连接开始时间（毫秒）
        startConnectTimeMs = System.currentTimeMillis();
        Log.i(TAG, "init startConnectTimeMs=" + startConnectTimeMs);

        // If sessionInfo is null this early, both traffic baselines stay at zero. The idle-check
        // deadlines are still set from trafficCheckMins and trafficCheckMinsPre.
        initCheckTraffic(false);

        // 补报上一次意外关闭的连接数据
        setLastConnectData();

        // 保存Context引用
        sContext = this;

    }

    /**
     * 加载持久化数据：累计总流量
     */
    private void loadPersistentData() {
        // readTraffic falls back to zero tx and rx when the key is absent, so a fresh install
        // starts the cumulative total at zero.
        _totalTraffic = readTraffic("totalTraffic");
    }

    /**
     * Picks the largest binary unit the value reaches and prints two decimals: 1023 gives 1023B,
     * 1536 gives 1.50KB, and 5,242,880 gives 5.00MB. Negative values fall into the byte branch.
     * 1024*1024*1024 still fits in an int, so the last branch covers everything from 1 GiB up.
     * DecimalFormat built from a pattern uses the default locale's symbols, so the separator may
     * be a comma.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            DecimalFormat df = new DecimalFormat("0.00");
            double kb = (double) bytes / 1024.0;
            return df.format(kb) + "KB";
        } else if (bytes < 1024 * 1024 * 1024) {
            DecimalFormat df = new DecimalFormat("0.00");
            double mb = (double) bytes / (1024.0 * 1024.0);
            return df.format(mb) + "MB";
        } else {
            DecimalFormat df = new DecimalFormat("0.00");
            double gb = (double) bytes / (1024.0 * 1024.0 * 1024.0);
            return df.format(gb) + "GB";
        }
    }
    
    /**
     * Set to the service at construction and cleared in onTunnelStoped. While it is null,
     * getContext falls back to the Application held by SDKManager.
     */
    private static Context sContext = null;

    /**
     * 获取Context：优先使用服务自身，否则使用Application
     */
    private static Context getContext() {
        if (sContext != null) return sContext;
        Application app = SDKManager.getInstance().getApplication();
        // A missing Application is only logged, and the null is still returned to the caller.
        if (app == null) {
            Log.i(TAG, "getContext: null");
        }
        return app;
    }

    /**
     * 记录事件到统计系统
     * @param event 事件名称
     * @param parameters 事件参数Map
     */
    private void logEvent(String event, Map<String, Object> parameters) {
        // Exceptions from the tracing system are caught here, so a failed report cannot abort the
        // timer tick or lifecycle callback that triggered it.
        try {
            TracingSystem.logEvent(event, parameters);
        } catch (Exception e) {
            Log.e(TAG, "logEvent: exception", e);
        }
    }

    /**
     * 记录流量统计到日志系统
     * @param closed true表示连接已关闭，额外上报关闭事件
     */
    private void logTraffic(Traffic traffic, boolean closed) {


        // Precondition: sessionInfo() must be non-null here, because it is dereferenced at once.
        // onTunnelStoped checks this before calling. Besides the events, the method stores the
        // last* keys that setLastConnectData reads on a later start.
        VpnSessionInfo sessionInfo = sessionInfo();


        Map<String, Object> params = new HashMap<>();
        params.put("txTotal", traffic.tx);
        params.put("rxTotal", traffic.rx);

        if (sessionInfo.appSessionId != null) {
            params.put("sessionId", sessionInfo.appSessionId);
            // Saving the id lets the close event below and a later setLastConnectData report the
            // same session. When appSessionId is null, the previously stored id stays and is
            // reused.
            SharedDataManip.setSharedDataString("lastSessionId", sessionInfo.appSessionId);
        }

        params.put("location", host);
        params.put("groupId", groupId);
        params.put("deviceId", deviceId);
        params.put("locationId", locationId);
        params.put("retryCount", retryCount);
        params.put("protocol", protocol);
        // These are the location and protocol that setLastConnectData reports if a later session
        // never reaches the closed branch.
        SharedDataManip.setSharedDataInteger("lastLocationId", locationId);
        SharedDataManip.setSharedDataString("lastProtocol", protocol);

        // 计算连接时长（秒）
        long currentTimeMs = System.currentTimeMillis();
        // Whole seconds since construction, truncated: 125,900 ms gives 125. The value is
        // persisted so that an unexpectedly ended session can still report it.
        long connectTime = (currentTimeMs - startConnectTimeMs) / 1000;
        SharedDataManip.setSharedDataLong("connectTime", connectTime);

        // 总流量大小（字节）
        params.put("trafficTotal", _totalTraffic.sum());
        params.put("action", "Closed");
        params.put("connectTime", connectTime);

        // Status 2 marks a normal close. setLastConnectData treats 0 and 2 as nothing to report
        // and any other value as an unexpected end.
        if (closed) {
            // 记录连接关闭状态
            SharedDataManip.setSharedDataInteger("lastConnectStatus", 2);

            HashMap<String, Object> params2 = new HashMap<>();
            params2.put("tx", traffic.tx);
            params2.put("rx", traffic.rx);
            params2.put("action", "connect_closed");
            params2.put("session_id", SharedDataManip.getSharedDataString("lastSessionId"));
            params2.put("device_id", deviceId);
            // connectTime was already truncated to seconds, so this millisecond field is always a
            // multiple of 1000.
            params2.put("connect_time_ms", connectTime * 1000);
            params2.put("location_id", locationId);
            params2.put("group_id", groupId);
            params2.put("protocol", protocol);
            params2.put("trigger", "stop");
            logEvent("pro_action2", params2);

            // Zeroing the saved session traffic keeps these bytes from being reported again by
            // setLastConnectData.
            saveTraffic("lastSessionTraffic", Traffic.ZERO);
        }

        // The summary event is sent after the close event. It is sent whether or not closed is
        // true.
        logEvent("pro_action", params);
    }

    /**
     * Every persisted counter, slice list, rule table and limit in this class is read and written
     * through this single store.
     */
    private static MMKV mmkv() {
        return SharedDataManip.mmkv();
    }

    // ----- VPN 生命周期回调 -----

    /**
     * VPN隧道启动的回调
     */
    @Override
    public void onTunnelStarted() {
        Log.i(TAG, "onTunnelStarted");
    }

    /**
     * VPN隧道状态更新回调
     * @param state 当前隧道状态
     */
    @Override
    public void onTunnelStateChanged(VpnStatus state) {
        Log.i(TAG, "onTunnelStateChanged: state=" + state);
    }

    /**
     * VPN隧道停止的回调
     * @param reason 停止原因
     */
    @Override
    public void onTunnelStoped(VpnStopReason reason) {
        Log.i(TAG, "onTunnelStoped reason=" + reason);

        // 获取当前会话信息
        VpnSessionInfo sessionInfo = sessionInfo();
        // Without session info, the close is not reported and lastConnectStatus is not set to 2.
        // The next construction then reports the last saved traffic as an unexpected end.
        if (sessionInfo == null) {
            Log.e(TAG, "onTunnelStoped sessionInfo == null");
        }else {
            logTraffic(sessionInfo.traffic, true);
        }

        // Re-evaluating after the session applies and persists any rule change that elapsed time
        // has caused before the next connection starts.
        updateRateLimit();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);//停止本服务的同时也把通知取消
        // 明确清除Context，防止内存泄漏
        sContext = null;
    }

    // ----- 流量统计相关 -----

    // 流量更新定时器
    Timer _trafficUpdateTimer = null;
    // 下次保存流量的时间（每分钟保存一次）
    Instant _trafficNextSaveTime = null;
    // 总流量统计（持久化累计）
    Traffic _totalTraffic = Traffic.ZERO;

    /**
     * 每秒执行一次，统计总流量和速度，并更新通知显示
     */
    private void onTrafficUpdated() {
        // Runs on the one-second Timer thread started in onCreate. When no session exists, the
        // traffic is taken as zero.
        VpnSessionInfo sessionInfo = sessionInfo();
        Traffic traffic = sessionInfo != null ? sessionInfo.traffic : Traffic.ZERO;
        Speed speed = speed();

        // 获取从上一秒到现在的流量增量
        Traffic diff = traffic.protectSub(_lastProcessedTotalTraffic);
        // The protectSub result against the previously seen session total is this tick's
        // increment. Storing the new total makes the next tick measure from here, while
        // _totalTraffic keeps accumulating the increments across sessions.
        _lastProcessedTotalTraffic = traffic;
        _totalTraffic = _totalTraffic.add(diff);

        // 记录本秒流量增量（用于流量切片统计）
        addTrafficSlice(diff.sum());

        // The notification is rebuilt on every tick; setOnlyAlertOnce keeps the repeats from
        // sounding or vibrating.
        updateNotification(traffic, speed);

        Instant current = Instant.now();
        // Saves at most once a minute. The first tick saves immediately because
        // _trafficNextSaveTime is null; later ticks save only once 60 seconds have passed. Up to a
        // minute of traffic can therefore be missing from the stored values if the process ends.
        if (_trafficNextSaveTime == null || current.isAfter(_trafficNextSaveTime)) {
            _trafficNextSaveTime = current.plusSeconds(60);
            saveTraffic("lastSessionTraffic", traffic);
            saveTraffic("totalTraffic", _totalTraffic);
        }
    }

    /**
     * 从MMKV读取保存的流量数据
     * @param key 存储键（如"lastSessionTraffic"、"totalTraffic"）
     * @return Traffic对象
     */
    private Traffic readTraffic(String key) {
        // The default JSON holds zero tx and rx, so a missing key decodes to a zero Traffic
        // through Gson rather than to null.
        String jsonStr = mmkv().decodeString(key, "{\"tx\":" + 0 + ", \"rx\":" + 0 + "}");
        Log.i(TAG, "readTraffic key:" + key + " jsonStr:" + jsonStr);
        Gson gson = new Gson();
        Type type = new TypeToken<Traffic>(){}.getType();
        Traffic traffic = gson.fromJson(jsonStr, type);
        if (DEBUG) {
            Log.i(TAG, "readTraffic key:" + key + " jsonStr: " + jsonStr + " traffic:" + traffic);
        }
        return traffic;
    }

    /**
     * 保存流量数据到MMKV
     * @param key 存储键
     * @param traffic 要保存的流量数据
     */
    private void saveTraffic(String key, Traffic traffic) {
        // Only tx and rx are written, matching the shape readTraffic parses.
        Map<String, Long> trafficMap = new HashMap<>();
        trafficMap.put("tx", traffic.tx);
        trafficMap.put("rx", traffic.rx);
        Gson gson = new Gson();
        String jsonStr = gson.toJson(trafficMap);
        mmkv().encode(key, jsonStr);
        if (DEBUG) {
            Log.i(TAG, "saveTraffic: key:" + key + " jsonStr:" + jsonStr);
        }
    }

    // 上一次处理的总流量（用于计算增量）
    private Traffic _lastProcessedTotalTraffic = Traffic.ZERO;

    // 服务启动的性能追踪，首次发出通知后结束
    TracingSystem.Span _startSpan;

    // ----- 通知相关 -----

    // 主通知ID
    int notificationId = 999999999;
    // 速率限制警告通知ID
    int notificationIdSpeedLimitWarning = 999999998;
    // 空闲检测断开通知ID
    int notificationIdCheckIdleTraffic = 999999997;

    /**
     * 更新VPN通知（显示实时流量和速度）
     */
    private void updateNotification(Traffic traffic, Speed speed) {
        // The subtitle shows session totals, the text shows current rates, and the title comes
        // from shared data. Example: tx 1536 and rx 2,097,152 give "1.50KB↑ 2.00MB↓".
        String title = SharedDataManip.getSharedDataString("connectTitle");

        sendVpnTrafficNotification(String.format(Locale.US, "%s↑ %s↓",
                formatBytes(traffic.tx), formatBytes(traffic.rx)), title,
                String.format(Locale.US, "%s/s↑ %s/s↓",
                formatBytes(speed.tx), formatBytes(speed.rx)));
    }

    // ----- 速率限制相关 -----

    // 空闲检测定时器
    Timer _checkIdleTrafficTimer = null;

    // 下次检查流量的时间（定期检查）
    Instant _checkStepTrafficTime = null;

    // 上次检查时的总流量（用于计算这段时间的流量使用）
    long _lastStepLaunchTraffic = 0;

    // 启动时的总流量（用于计算本次启动以来的流量使用）
    long _lastLaunchTraffic = 0;

    // 空闲检测开始时间（此时间之前不触发断开连接）
    Instant _trafficCheckIdleTime = null;

    // 预检查阈值（KB）- 连接以来的流量使用低于此值时不进行空闲断开
    int _trafficCheckTotalPreKB = 0;

    // 自动断开时间（空闲检测触发后的断开时间）
    Instant _autoStopTime = null;

    // ----- 流量切片速度限制相关 -----

    // 流量切片数组（记录每个时间段的流量使用）
    // 每个切片格式为 {"timeSec": 时间戳, "trafficByte": 流量字节数}

    /**
     * 添加流量切片到列表
     * 用于跟踪一定时间窗口内的流量使用情况，以实现基于流量的速率限制
     * @param trafficByte 当前增量流量（字节）
     */
    public void addTrafficSlice(long trafficByte) {
        // Called each second with that second's byte count. While canStartFromSystem is false in
        // the store and the high-speed quota is positive, the bytes are deducted from the quota
        // instead of being recorded, clamped at zero: a quota of 1,000 after 1,500 bytes is stored
        // as 0. Otherwise the bytes go into the persisted slice list, and updateRateLimit
        // re-evaluates.
        long highSpeedTrafficByte = highSpeedTrafficByte();
        // This flag is read from the store, not from the canStartFromSystem field that the
        // constructor loads from shared data.
        boolean canStartFromSystem = mmkv().decodeBool("canStartFromSystem", false);
        // 对于非VIP用户且有高速流量额度，消耗额度而不是生成流量切片
        if (canStartFromSystem == false && highSpeedTrafficByte > 0) {
            long highSpeedTrafficByteNew = highSpeedTrafficByte - trafficByte;
            setHighSpeedTrafficByte(highSpeedTrafficByteNew >= 0 ? highSpeedTrafficByteNew : 0);
            // Once the quota reaches zero, later calls take the slice path below.
            updateRateLimit();
        } else {
            List<Object> trafficSlices = trafficSlices();
            // Slice timestamps are whole epoch seconds.
            long timestampSec = System.currentTimeMillis() / 1000;
            int limitSpeedDurationSec = limitSpeedSliceTimeSec();
            
            // 如果是初始规则（index=0），需要创建流量切片
            if (speedLimitRuleIndex() == 0) {
                // At rule index 0, an empty list gets a zero slice opened now, and stage 0 is
                // reported. Reporting stage 0 also stamps a new speedLimitRuleStartTimeSec,
                // starting a new reporting session.
                if (trafficSlices.size() == 0) {
                    Map<String, Object> slice = new HashMap<>();
                    slice.put("timeSec", timestampSec);
                    slice.put("trafficByte", 0L);
                    trafficSlices.add(slice);
                    sendStatistics_speed_limit(0);
                }
                else {
                    // The division below needs a nonzero slice length. With zero, this call
                    // returns without recording the bytes or re-evaluating the limit.
                    if (limitSpeedDurationSec == 0) {
                        return;
                    }
                    
                    Map<String, Object> lastSlice = (Map<String, Object>)trafficSlices.get(trafficSlices.size() - 1);
                    // addCount is how many slice lengths have begun since the last slice's time,
                    // rounded up. With 1800-second slices, a last slice at 1,000 and now 4,700
                    // give ceil(3700/1800) = 3. Now 1,500 gives 1, and an equal time gives 0.
                    int addCount = (int)Math.ceil((double)(timestampSec - (long)lastSlice.get("timeSec")) / limitSpeedDurationSec);
                    // With addCount of 0 or 1, nothing is split and all the bytes go to the last
                    // slice below. For addCount 3 and 1,000 bytes, each share is floor(1000/3) =
                    // 333. The old last slice gets 333, and new slices at its time +1800 and +3600
                    // get 333 each. The 1 byte left over is added to the newest slice after the
                    // loop.
                    if (addCount > 1) {
                        long sliceTrafficByte = (long)Math.floor((double)trafficByte / addCount);
                        for (int i = 0; i < addCount; ++i) {
                            trafficByte -= sliceTrafficByte;
                            if (i == 0) {
                                lastSlice.put("trafficByte", (long)lastSlice.get("trafficByte") + sliceTrafficByte);
                                trafficSlices.set(trafficSlices.size() - 1, lastSlice);
                            }
                            else {
                                Map<String, Object> newSlice = new HashMap<>();
                                newSlice.put("timeSec", (long)lastSlice.get("timeSec") + i * limitSpeedDurationSec);
                                newSlice.put("trafficByte", sliceTrafficByte);
                                trafficSlices.add(newSlice);
                                if (DEBUG) {
                                    Log.i(TAG, "addTrafficSlice new slice addIntervalTimeSec: " + limitSpeedDurationSec
                                            + " timeSec: " + newSlice.get("timeSec") + " sliceTrafficByte: " + sliceTrafficByte);
                                }
                            }
                        }
                    }
                }
            }
            else {
                // After index 0 there is no back-filling. Only an empty list gets a first slice,
                // and every byte joins the last slice, however old it is.
                if (trafficSlices.size() == 0) {
                    Map<String, Object> slice = new HashMap<>();
                    slice.put("timeSec", timestampSec);
                    slice.put("trafficByte", (long)0);
                    trafficSlices.add(slice);
                }
            }
            
            // 将流量添加到最后一个切片
            Map<String, Object> lastSlice = (Map<String, Object>)trafficSlices.get(trafficSlices.size() - 1);
            if (DEBUG) {
                Log.i(TAG, "addTrafficSlice start sliceCount:" + trafficSlices.size() + "lastSlice:" + lastSlice.toString() + "trafficByte:" + trafficByte);
            }
            // A zero-byte tick leaves the slice unchanged, but the list is still saved and the
            // limit re-evaluated.
            if (trafficByte > 0) {
                lastSlice.put("trafficByte", (long)lastSlice.get("trafficByte") + trafficByte);
                trafficSlices.set(trafficSlices.size() - 1, lastSlice);
            }
            if (DEBUG) {
                Log.i(TAG, "addTrafficSlice end sliceCount:" + trafficSlices.size() + "lastSlice:" + lastSlice.toString() + "trafficByte:" + trafficByte);
            }
            // 保存流量切片并更新速率限制
            trafficSlicesSave(trafficSlices);
            updateRateLimit();
        }
    }
    
    // 获取最近几个小时（trafficSliceIntervalTimeSec）内使用的流量
    public long calcUseTrafficSliceByte() {
        // Sums trafficByte over the slices younger than trafficSliceIntervalTimeSec and deletes
        // the expired ones. The result is in bytes; useTrafficMB holds bytes and is divided down
        // only for the log.
        long timeSec = System.currentTimeMillis() / 1000;
        long useTrafficMB = 0;
        boolean needSave = false;
        List<Object> trafficSlices = trafficSlices();
        // The index advances only when a slice is kept, because remove shifts the next slice into
        // position i.
        for (int i = 0; i < trafficSlices.size(); ) {
            // A slice is dropped once its age reaches the interval, but the size check keeps at
            // least one, so the last survivor is counted even when expired. With a 43,200-second
            // interval, slices aged 50,000 and 100 count only the second. A lone slice aged 50,000
            // still counts.
            Map<String, Object> slice = (Map<String, Object>)trafficSlices.get(i);
            // 如过切片数据离现在已经超时则删除
            if (timeSec - (long)slice.get("timeSec") >= (long)trafficSliceIntervalTimeSec() && trafficSlices.size() > 1) {
                if (DEBUG) {
                    Log.i(TAG, "calcUseTrafficSliceByte diffTimeSec" + (timeSec - (long)slice.get("timeSec"))
                            + ">=" + trafficSliceIntervalTimeSec() + " delete");
                }
                needSave = true;
                trafficSlices.remove(i);
            }
            else {
                useTrafficMB += (long)slice.get("trafficByte");
                i++;
            }
        }
        // Writes back only when something was removed.
        if (needSave) {
            trafficSlicesSave(trafficSlices);
        }
        if (DEBUG) {
            Log.i(TAG, "calcUseTrafficSliceByte useTrafficMB:" + useTrafficMB / 1024 / 1024);
        }
        return useTrafficMB;
    }
    
    // 是否为VIP（允许系统启动VPN）
    boolean canStartFromSystem = false;
    // 调试模式标志
    boolean DEBUG = false;
    // 连接启动时间（用于计算连接时长）
    long startConnectTimeMs = System.currentTimeMillis();
    
    // 检测一段时间里面有没有使用流量，如果长时间没有使用流量则断开
    void checkIdleTraffic(Traffic sessionTraffic, long trafficCheckTotal, long forcedDisconnectKB) {
        // Called once a minute by the Timer from onCreate with the session traffic and the
        // thresholds read there. It works in two phases. First, when the windows allow it and too
        // little traffic has passed in the last step, it sets _autoStopTime five minutes ahead and
        // posts a warning. Then a later call past that time decides again and may call autoStop.
        // The skip uses the canStartFromSystem field loaded in the constructor.
        if (canStartFromSystem) {
            Log.i(TAG, "checkIdleTraffic: skip for vip");
            return;
        }
        Instant now = now();
        // Counts kilobytes since the last full reset by initCheckTraffic(false), not since the
        // session began. For example, 5,000,000 bytes now against a 1,000,000 baseline gives 3906
        // KB.
        long trafficUseKB = (sessionTraffic.sum() - _lastLaunchTraffic) / 1024;

        // 处理已检查过流量为空之后的循环状态
        if (_autoStopTime != null) {
            // 尚未到自动断开时间
            if (now.isBefore(_autoStopTime)) {
                // Before the deadline nothing happens, which leaves the announced five minutes for
                // autoStopBack to cancel.
                Log.i(TAG, "checkIdleTraffic: now=" + now + " < autoStopTime=" + _autoStopTime);
                return;
            }
            // A nonzero forcedDisconnectKB stops the connection as soon as usage since the
            // baseline reaches it, skipping the step test. Zero disables this path.
            if (forcedDisconnectKB != 0 && trafficUseKB >= forcedDisconnectKB) {
                Log.i(TAG, "checkIdleTraffic: auto stop, useTrafficKB=" + trafficUseKB
                        + " >= forcedDisconnectKB=" + forcedDisconnectKB);
            }
            else {
                // 防误判：在断开时，还需要满足近期没有联网记录
                if (now.isBefore(_checkStepTrafficTime)) {
                    // When trafficCheckMins exceeds the five-minute wait, the step deadline set at
                    // warning time is still ahead. The pending stop is then abandoned through a
                    // full reset instead of being decided.
                    Log.i(TAG, "checkIdleTraffic: auto stop skip, now=" + now + ", checkStepTrafficTime=" + _checkStepTrafficTime);
                    initCheckTraffic(false);
                    return;
                }
                // Bytes since the step baseline, which initCheckTraffic(true) moved to the session
                // total when the warning was issued. Reaching trafficCheckTotal counts as activity
                // and triggers a full reset.
                long useStepTraffic = sessionTraffic.sum() - _lastStepLaunchTraffic;
                // 这段时间的流量达到阈值则不断开并重新计算；否则断开
                if (useStepTraffic >= trafficCheckTotal) {
                    Log.i(TAG, "checkIdleTraffic: auto stop skip, useStepTraffic=" + useStepTraffic + ", >= limitTraffic=" + trafficCheckTotal);
                    initCheckTraffic(false);
                    return;
                }
                Log.i(TAG, "checkIdleTraffic: auto stop, useStepTraffic=" + useStepTraffic + " < limitTraffic=" + trafficCheckTotal);
            }

            // The full reset runs before autoStop, clearing _autoStopTime and moving the baselines
            // so that the next minute's call does not stop again.
            initCheckTraffic(false);

            autoStop("idle check too slow");

            // Stores the stop moment as whole epoch seconds in an int.
            SharedDataManip.setSharedDataInteger("notUsedLongTimeStopTimeSec", (int)(System.currentTimeMillis() / 1000));
            LocalPushManip.addNoticfy(getContext(), "VPN disconnected", "Do you want to reconnect?", 1, notificationIdCheckIdleTraffic, 0);
            logEvent("AutoDisconnect", null);
            return;
        }

        // First phase: forced usage bypasses every idle window and goes straight to scheduling the
        // stop.
        if (forcedDisconnectKB != 0 && trafficUseKB >= forcedDisconnectKB) {
            Log.i(TAG, "checkIdleTraffic: auto stop start, useTrafficKB=" + trafficUseKB
                    + " >= forcedDisconnectKB=" + forcedDisconnectKB);
        }
        else {
            // Three gates must all pass before a connection can be judged idle. The pre window
            // from trafficCheckMinsPre must be over. Usage since the baseline must reach
            // trafficCheckTotalPreKB. The step deadline from trafficCheckMins must also have
            // passed.
            if (now.isBefore(_trafficCheckIdleTime)) {  // 尚未到空闲检测开始时间
                Log.i(TAG, "checkIdleTraffic: not limit, now=" + now + ", trafficCheckIdleTime=" + _trafficCheckIdleTime);
                return;
            }
            // 连接以来使用的流量低于预检查阈值时，不触发空闲关闭
            if (trafficUseKB < _trafficCheckTotalPreKB) {
                Log.i(TAG, "checkIdleTraffic: not limit, useTrafficKB:" + trafficUseKB + " < trafficCheckTotalPreKB:" + _trafficCheckTotalPreKB);
                return;
            }
            // 已经达到空闲时间，但尚未到下一次检测时间
            if (now.isBefore(_checkStepTrafficTime)) {
                Log.i(TAG, "checkIdleTraffic: not limit, now=" + now + ", checkStepTrafficTime=" + _checkStepTrafficTime);
                return;
            }

            // 检查空闲时间内的历史流量使用
            long useStepTraffic = sessionTraffic.sum() - _lastStepLaunchTraffic;
            // Both outcomes restart only the step window and keep the launch baseline. Enough
            // traffic returns; too little falls through to schedule the stop. Example:
            // trafficCheckTotal 102,400 with 40,000 bytes in the step schedules it.
            if (useStepTraffic >= trafficCheckTotal) {
                Log.i(TAG, "checkIdleTraffic: not limit, useStepTraffic=" + useStepTraffic + ", >= limitTraffic=" + trafficCheckTotal);
                initCheckTraffic(true);
                return;
            }
            Log.i(TAG, "checkIdleTraffic: auto stop start, useStepTraffic=" + useStepTraffic + " < limitTraffic=" + trafficCheckTotal);
            // The method then falls through, sets _autoStopTime 300 seconds ahead and posts the
            // warning. Later calls take the branch above.
            initCheckTraffic(true);
        }

        // 通知并延迟断开
        _autoStopTime = now().plusSeconds(300);
        // 显示5分钟后自动断开的通知
        LocalPushManip.addNoticfy(getContext(), "Star VPN", "VPN will stop in 5 minutes due to inactivity. Click to cancel.", 1, notificationIdCheckIdleTraffic, 0);
    }

    /**
     * 重置空闲检测
     * @param resetCheckTrafficTime 如果为true，只重置检查时间，不清除通知
     */
    private void initCheckTraffic(boolean resetCheckTrafficTime) {
        // 更新基准线
        _lastStepLaunchTraffic = 0;
        // Takes the current session traffic as the new step baseline, or zero when there is no
        // session or sessionInfo throws, and sets the next step deadline trafficCheckMins minutes
        // ahead. With false, it also clears _autoStopTime, copies the baseline into
        // _lastLaunchTraffic, reloads the pre window and pre threshold, and cancels the idle
        // notification.
        try {
            VpnSessionInfo sessionInfo = sessionInfo();
            if (sessionInfo != null) {
                Log.i(TAG, "initCheckTraffic sessionInfo != null");
                _lastStepLaunchTraffic = sessionInfo.traffic.sum();
            } else {
                Log.i(TAG, "initCheckTraffic sessionInfo == null");
            }
        }catch (Exception e) {
            Log.i(TAG,"sessionInfo e:" + e);
        }

        int diff = SharedDataManip.getSharedDataInteger("trafficCheckMins");
        // A value of 10 gives now plus 600 seconds. A zero value puts the deadline at now, so the
        // step gate passes on the next minute's call.
        _checkStepTrafficTime = now().plusSeconds(diff * 60L);
        Log.i(TAG, "initCheckTraffic trafficCheckMins=" + diff + " _checkStepTrafficTime=" + _checkStepTrafficTime);
        if (resetCheckTrafficTime) {
            return;
        }

        _autoStopTime = null;

        // _lastLaunchTraffic moves only on a full reset, so trafficUseKB keeps counting from that
        // reset across step restarts.
        _lastLaunchTraffic = _lastStepLaunchTraffic;
        Log.i(TAG, "initCheckTraffic lastLaunchTrafficKB:" + (_lastLaunchTraffic/1024));

        diff = SharedDataManip.getSharedDataInteger("trafficCheckMinsPre");
        // Multiplying by 60L does the arithmetic in long, so a large minute count cannot overflow
        // int.
        _trafficCheckIdleTime = now().plusSeconds(diff * 60L);
        Log.i(TAG, "initCheckTraffic trafficCheckMinsPre=" + diff + " _trafficCheckIdleTime=" + _trafficCheckIdleTime);
        _trafficCheckTotalPreKB = SharedDataManip.getSharedDataInteger("trafficCheckTotalPreKB");
        Log.i(TAG, "initCheckTraffic _trafficCheckTotalPreKB=" + _trafficCheckTotalPreKB);
        // 完整重置时，取消之前的通知
        LocalPushManip.cancelNotify(getContext(), notificationIdCheckIdleTraffic);
    }

    // 连接时重试次数
    int retryCount = 0;

    // 连接的位置ID
    int locationId = 0;
    
    // 用于记录当前连接的用户组标识
    int groupId = 0;

    // 连接的路由域名
    String host = "";
    // 连接使用的协议
    String protocol = "";

    // 设备标识
    String deviceId = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // Posting a zero-traffic notification at once calls startForeground on Android 8.0 and
        // later before the first timer tick, and it also ends _startSpan.
        updateNotification(Traffic.ZERO, Speed.ZERO);

        // 每秒更新一次流量统计
        _trafficUpdateTimer = new Timer();
        // The first tick comes 600 ms after creation and then every 1000 ms, on this Timer's own
        // thread.
        _trafficUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTrafficUpdated();
            }
        }, 600L, 1000L);

        // Both thresholds are read once and captured by the task below, so changes in shared data
        // apply only to a new service instance.
        long trafficCheckTotal = SharedDataManip.getSharedDataInteger("trafficCheckTotal");
        long forcedDisconnectKB = SharedDataManip.getSharedDataInteger("forcedDisconnectKB");
        Log.i(TAG, "init limitTraffic=" + trafficCheckTotal);

        // 每分钟进行一次空闲检测
        _checkIdleTrafficTimer = new Timer();
        // The first idle check runs a minute after creation, on a separate Timer thread from the
        // traffic tick. Ticks without a session are skipped.
        _checkIdleTrafficTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                VpnSessionInfo sessionInfo = sessionInfo();
                if (sessionInfo != null) {
                    checkIdleTraffic(sessionInfo.traffic, trafficCheckTotal, forcedDisconnectKB);
                }
            }
        }, 60000L, 60000L);
    }
    
    @Override
    public void onDestroy() {
        // Timer.cancel stops future ticks, but a tick that is already running is allowed to
        // finish.
        super.onDestroy();
        if (_trafficUpdateTimer != null) {
            _trafficUpdateTimer.cancel();
            _trafficUpdateTimer = null;
        }
        if (_checkIdleTrafficTimer != null) {
            _checkIdleTrafficTimer.cancel();
            _checkIdleTrafficTimer = null;
        }
    }

    public void sendStatistics_speed_limit(int stage) {
        try {
            // Stage 0 stamps a new speedLimitRuleStartTimeSec. Every report then carries deviceId
            // followed by that stamp, so events from one rule cycle share a session: deviceId "d1"
            // and stamp 1000 give "d11000". Other callers pass one more than the index being left.
            if (stage == 0) {
                int speedLimitRuleStartTimeS = (int) (System.currentTimeMillis() / 1000);
                mmkv().encode("speedLimitRuleStartTimeSec", speedLimitRuleStartTimeS);
            }
            int speedLimitRuleStartTimeS = mmkv().decodeInt("speedLimitRuleStartTimeSec", 0);
            HashMap<String, Object> params = new HashMap<>();// session 由speedlimitstarttime || deviceID组成，每次stage =0时一个新session。
            params.put("stage", stage);
            params.put("session", deviceId + String.valueOf(speedLimitRuleStartTimeS));
            logEvent("speed_limit", params);
        } catch (Exception e) {
            Log.e(TAG, "sendStatistics_speed_limit e:" +e);
        }
    }

    // 发送速率限制警告通知
    public void sendSpeedLimitWarningNotification() {
        try {
            // Title and body come from shared data. A dedicated id keeps this notification apart
            // from the ongoing and idle ones.
            String title = SharedDataManip.getSharedDataString("connectTitle");
            String msg = SharedDataManip.getSharedDataString("speedLimitWarning");
            LocalPushManip.addNoticfy(getContext(), title, msg, 1, notificationIdSpeedLimitWarning, 0);
        } catch (Exception e) {
            Log.e(TAG, "sendSpeedLimitWarningNotification: exception", e);
        }
    }

    /**
     * On Android 8.0 and later, this builds the ongoing silent notification, creates its channel
     * with minimum importance and no sound, and promotes the service through startForeground.
     * Below that level nothing is posted, but the startup span is still ended on the first call.
     */
    public void sendVpnTrafficNotification(String contentSubtitle, String contentTitle, String contentText) {
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Resources resources = null;
            try {
                // A failure here only drops the large icon below.
                resources = getResources();
            } catch (Exception e) {
                Log.e(TAG, "sendVpnTrafficNotification e:" + e);
            }

            if (resources == null) {
                Log.e(TAG, "resources is nil");
            }
            
            Context context = getContext();

            Intent resultIntent = new Intent(context, SDKManager.getInstance().getMainActivityClass());
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The intent brings back the main activity; CLEAR_TOP with SINGLE_TOP reuses a running
            // instance instead of stacking a new one. FLAG_IMMUTABLE is required for
            // PendingIntents on Android 12 targets.
            PendingIntent pendingActivityIntent = PendingIntent.getActivity(
                    context,
                    0,
                    resultIntent,
                    PendingIntent.FLAG_IMMUTABLE
            );

            String channelId = context.getString(R.string.notification_channel_id);
            String channelName = context.getString(R.string.notification_channel_name);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(contentTitle)
                    .setSubText(contentSubtitle)
                    .setContentText(contentText)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setAutoCancel(false)
                    .setSound(null)
                    .setContentIntent(pendingActivityIntent)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true);
            
            if (resources != null) {
                Bitmap largeIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_notification_large);
                builder.setLargeIcon(largeIcon);
            }

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_MIN
            );
            
            
            channel.setSound(null, null);
            
            manager.createNotificationChannel(channel);

            builder.setChannelId(channelId);
            // Exceptions from startForeground, such as platform restrictions on starting
            // foreground services, are caught and logged rather than thrown.
            try{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {  // android 10
                    startForeground(notificationId, builder.build(),ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED );
                }
                else {
                    startForeground(notificationId, builder.build());
                }
            }catch (Exception e) {
                Log.e(TAG, "sendSpeedLimitWarningNotification: exception", e);
            }

        }

        if(_startSpan!=null) {
            _startSpan.stop();
            _startSpan = null;
        }
    }

    @Override
    public PendingIntent vpnConfigureIntent() {
        // Returns an immutable PendingIntent for GameActivity. REORDER_TO_FRONT brings a running
        // instance forward instead of starting another.
        Intent resultIntent = new Intent(this, GameActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return PendingIntent.getActivity(
                this,
                0,
                resultIntent,
                PendingIntent.FLAG_IMMUTABLE
        );
    }

    public long highSpeedTrafficByte() {
        // Remaining high-speed quota in bytes, zero when unset. While it is positive and
        // canStartFromSystem is false, addTrafficSlice drains it and updateRateLimit holds rule
        // 0's speed.
        return mmkv().decodeLong("highSpeedTrafficByte", 0);
    }
    
    public void setHighSpeedTrafficByte(long value) {
        mmkv().encode("highSpeedTrafficByte", value);
    }
    
    public int speedLimitRuleIndex() {
        // The index and slices use separate keys for each value of canStartFromSystem in the
        // store, so switching the flag resumes the other set's progress. A missing index reads as
        // 0.
        boolean canStartFromSystem = mmkv().decodeBool("canStartFromSystem", false);
        String keyName = "speedLimitRuleIndex";
        if (canStartFromSystem) {
            keyName = "speedLimitRuleIndexVip";
        }
        return mmkv().decodeInt(keyName, 0);
    }
    
    public void setSpeedLimitRuleIndex(int value) {
        boolean canStartFromSystem = mmkv().decodeBool("canStartFromSystem", false);
        String keyName = "speedLimitRuleIndex";
        if (canStartFromSystem) {
            keyName = "speedLimitRuleIndexVip";
        }
        mmkv().encode(keyName, value);
    }

    /**
     * Chooses the limit in this order. A positive debugSpeedKbit wins outright. An empty rule
     * table sets the index to -1 and leaves the limit unchanged. A positive quota, when
     * canStartFromSystem is false, pins rule 0. Otherwise the stored index is clamped into range,
     * advanced when window usage reaches the rule's traffic, or reset to 0 once the last slice is
     * older than the window. Finally the chosen rule's speed times 1024 is applied.
     */
    public void updateRateLimit() {
        long rateLimit = mmkv().decodeLong("rateLimit", 0);
        
        long debugSpeedKbit = mmkv().decodeLong("debugSpeedKbit", 0);
        // 测试用开关进行调整速度
        if (debugSpeedKbit > 0) {
            if (DEBUG) {
                Log.i(TAG, "updateRateLimit use debugSpeedKbit: " + debugSpeedKbit);
            }
            
            // Example: debugSpeedKbit 512 gives 524,288 passed to setRateLimit. The method then
            // returns before any rule logic runs.
            long debugSpeed = debugSpeedKbit * 1024;
            if (rateLimit != debugSpeed) {
                if (DEBUG) {
                    Log.i(TAG, "updateRateLimit: oldRateLimit: " + rateLimit + " rateLimit: " + debugSpeed);
                }
                setRateLimit(debugSpeed);
            }
            return;
        }
        
        List<Object> rule = trafficSpeedLimitRules();
        
        if (rule.size() == 0) {
            setSpeedLimitRuleIndex(-1);
            if (DEBUG) {
                Log.i(TAG, "updateRateLimit rule.count == 0");
            }
            return;
        }

        // 一次性消耗
        boolean canStartFromSystem = mmkv().decodeBool("canStartFromSystem", false);
        if (canStartFromSystem == false && highSpeedTrafficByte() > 0) {// 非vip用户才消耗高速流量额度
            // Rule speeds are multiplied by 1024 here, so {speed:256} gives 262,144.
            Map<String, Integer> rule2 = (Map<String, Integer>)rule.get(0);
            int speedLimitSpeed = rule2.get("speed") * 1024;
            if (rateLimit != speedLimitSpeed) {
                if (DEBUG) {
                    Log.i(TAG, "updateRateLimit: " + speedLimitRuleIndex() + " oldRateLimit: " + rateLimit + " rateLimit: " + speedLimitSpeed);
                }
                setRateLimit(speedLimitSpeed);
            }
            
            List<Object> trafficSlices = trafficSlices();
            // Slices gathered before the quota arrived are discarded, the stage being left is
            // reported, and the index returns to 0, so usage under the quota never counts toward
            // the tiers.
            if (trafficSlices.size() > 0) {
                sendStatistics_speed_limit(speedLimitRuleIndex() + 1);
                trafficSlicesSave(new ArrayList<>());
                if (DEBUG) {
                    Log.i(TAG, "updateRateLimit " + (speedLimitRuleIndex() + 1) + "->1 highSpeedTrafficByte clear slices");
                }
                setSpeedLimitRuleIndex(0);
            }
            return;
        }
        
        // Clamping repairs the -1 left by an empty table, or an index past a shortened table:
        // index 5 with three rules becomes 2.
        if (speedLimitRuleIndex() < 0) {
            setSpeedLimitRuleIndex(0);
            
            if (DEBUG) {
                Log.i(TAG, "updateRateLimit index err first -> " + speedLimitRuleIndex());
            }
        }
        else if (speedLimitRuleIndex() >= rule.size()) {
            setSpeedLimitRuleIndex(rule.size() - 1);
            
            if (DEBUG) {
                Log.i(TAG, "updateRateLimit index err end -> " + speedLimitRuleIndex());
            }
        }
        
        long timestampSec = System.currentTimeMillis() / 1000;
        
        /**
         * 处理第一阶段限速：起始阶段
         * 当规则数量多于1条且当前处于第一阶段时，判断是否已达到指定流量阈值
         */
        if (rule.size() > 1 && speedLimitRuleIndex() == 0) {
            // In the first stage every slice in the window counts, and the rule's traffic is in
            // megabytes: with {traffic:500}, 524,288,000 bytes move the index to 1. The slices
            // then restart as one zero slice at now, and isShowGetHighSpeedPopup is set. There is
            // no time-based reset at index 0; expired slices simply drop out of the sum.
            long useTrafficMB = calcUseTrafficSliceByte();
            Map<String, Integer> rule2 = (Map<String, Integer>)rule.get(speedLimitRuleIndex());
            long sliceTrafficLimitMb = rule2.get("traffic");
            long sliceTrafficLimitByte = sliceTrafficLimitMb * 1024 * 1024;
            // 已达到当前阶段的流量限制，切换到限速阶段并重置流量切片
            if (useTrafficMB >= sliceTrafficLimitByte) {
                List<Object> trafficSlices = new ArrayList<>();
                Map<String, Object> lastSlice = new HashMap<>();
                lastSlice.put("timeSec", timestampSec);
                lastSlice.put("trafficByte", (long)0);
                trafficSlices.add(lastSlice);
                trafficSlicesSave(trafficSlices);
                if (DEBUG) {
                    Log.i(TAG, "updateRateLimit 1->2: " + trafficSliceIntervalTimeSec() + "sec, useTrafficMB: " + 
                            useTrafficMB / 1024 / 1024 + ">=" + sliceTrafficLimitByte / 1024 / 1024);
                }
                
                sendStatistics_speed_limit(speedLimitRuleIndex() + 1);
                setSpeedLimitRuleIndex(speedLimitRuleIndex() + 1);
                mmkv().encode("isShowGetHighSpeedPopup", true);
            }
            else {
                if (DEBUG) {
                    Log.i(TAG, "updateRateLimit 1->2 wait: " + trafficSliceIntervalTimeSec() + "sec, useTrafficMB: "
                            + useTrafficMB / 1024 / 1024 + "<" + sliceTrafficLimitByte / 1024 / 1024);
                }
            }
        }

        /**
         * 处理中间阶段限速：非起始和结束阶段
         * 当当前处于非起始和非最后一个阶段时，判断是否达到动态流量阈值
         * 阈值计算：当前阶段流量限制 - 上一阶段流量限制（确保阶段间流量不重叠）
         */
        else if (speedLimitRuleIndex() < rule.size() - 1) {
            // Middle stages need only the difference from the previous rule's traffic, floored at
            // 0. With traffic values 500 and 800, index 1 needs 300 MB (314,572,800 bytes) within
            // the window to advance.
            long useTrafficMB = calcUseTrafficSliceByte();
            Map<String, Integer> rule2 = (Map<String, Integer>)rule.get(speedLimitRuleIndex());
            long sliceTrafficLimitMb = rule2.get("traffic");
            // 计算阶段流量限制：除首阶段外，需要减去前一阶段的限额
            if (speedLimitRuleIndex() > 0) {
                Map<String, Integer> rule3 = (Map<String, Integer>)rule.get(speedLimitRuleIndex() - 1);
                sliceTrafficLimitMb = rule2.get("traffic") - rule3.get("traffic");
                if (sliceTrafficLimitMb < 0) {
                    sliceTrafficLimitMb = 0;
                }
            }
            long sliceTrafficLimitByte = sliceTrafficLimitMb * 1024 * 1024;
            // 已达到当前阶段的流量限制，切换到下一阶段并重置流量切片
            if (useTrafficMB >= sliceTrafficLimitByte) {
                sendStatistics_speed_limit(speedLimitRuleIndex() + 1);
                List<Object> trafficSlices = new ArrayList<>();
                Map<String, Object> lastSlice = new HashMap<>();
                lastSlice.put("timeSec", timestampSec);
                lastSlice.put("trafficByte", (long)0);
                trafficSlices.add(lastSlice);
                trafficSlicesSave(trafficSlices);
                if (DEBUG) {
                    Log.i(TAG, "updateRateLimit ->" + (speedLimitRuleIndex() + 1) + ": " + trafficSliceIntervalTimeSec() + "sec, use: "
                            + useTrafficMB / 1024 / 1024 + ">=" + sliceTrafficLimitByte / 1024 / 1024);
                }
                
                setSpeedLimitRuleIndex(speedLimitRuleIndex() + 1);
                // Entering a slower middle or last stage posts this warning. The move from index 0
                // sets the popup flag instead.
                sendSpeedLimitWarningNotification();
            }
            // 未达到阈值，检查是否需要重置流量切片
            else {
                // After index 0, addTrafficSlice opens no new slices, so the last slice is the one
                // created at the stage change. This reset therefore comes a full window after
                // entering the stage, whatever the traffic since then. With no slices, d stays at
                // the full epoch seconds, so an empty list counts as expired unless the window is
                // larger than that.
                List<Object> trafficSlices = trafficSlices();
                long d = timestampSec;
                if (trafficSlices.size() > 0) {
                    // 获取最后一个切片，计算与当前时间的时间差（秒）
                    Map<String, Object> lastSlice = (Map<String, Object>)trafficSlices.get(trafficSlices.size() - 1);
                    d = timestampSec - (long)lastSlice.get("timeSec");
                }
                // 若时间差达到流量切片间隔时间，则重置流量切片以重新开始计数
                if (d >= (long)trafficSliceIntervalTimeSec()) {
                    // Reports the stage being left, then clears the slices. At index 0,
                    // addTrafficSlice will open a fresh first slice and report stage 0.
                    sendStatistics_speed_limit(speedLimitRuleIndex() + 1);
                    trafficSlicesSave(new ArrayList<>());
                    if (DEBUG) {
                        Log.i(TAG, "updateRateLimit " + (speedLimitRuleIndex() + 1) + "->1  diffTimeSec: " + d
                                + ">=" + trafficSliceIntervalTimeSec());
                    }
                    setSpeedLimitRuleIndex(0);
                }
                else {
                    if (DEBUG) {
                        Log.i(TAG, "updateRateLimit " + (speedLimitRuleIndex() + 1) + "->1 wait"
                                + "   diffTimeSec: " + d + "<" + trafficSliceIntervalTimeSec());
                    }
                }
            }
        }

        /**
         * 处理最后阶段限速：最后一个阶段
         * 在最后阶段中，仅通过时间间隔来判断是否需要重置流量切片，不进行阈值检查
         */
        else {
            // The last stage never advances; it waits out the window since the last slice and then
            // resets to index 0. A one-rule table always lands here, so its single speed stays
            // applied and the window only clears the slices.
            List<Object> trafficSlices = trafficSlices();
            long d = timestampSec;
            if (trafficSlices.size() > 0) {
                // 获取最后一个切片，计算与当前时间的时间差（秒）
                Map<String, Object> lastSlice = (Map<String, Object>)trafficSlices.get(trafficSlices.size() - 1);
                d = timestampSec - (long)lastSlice.get("timeSec");
            }
            // 若时间差达到流量切片间隔时间，则重置流量切片以重新开始计数
            if (d >= (long)trafficSliceIntervalTimeSec()) {
                trafficSlicesSave(new ArrayList<>());
                if (DEBUG) {
                    Log.i(TAG, "updateRateLimit end->1: diffTimeSec" + d + ">=" + trafficSliceIntervalTimeSec());
                }
                sendStatistics_speed_limit(speedLimitRuleIndex() + 1);
                setSpeedLimitRuleIndex(0);
            }
            else {
                if (DEBUG) {
                    Log.i(TAG, "updateRateLimit end->1 wait: diffTimeSec" + d + "<" + trafficSliceIntervalTimeSec());
                }
            }
        }

        
        
        // Applies the speed of whatever index the branches above left, and calls setRateLimit only
        // when the value differs. For example, {speed:1024} gives 1,048,576.
        Map<String, Integer> rule2 = (Map<String, Integer>)rule.get(speedLimitRuleIndex());
        int speedLimitSpeed = rule2.get("speed") * 1024;
        if (rateLimit != speedLimitSpeed) {
            if (DEBUG) {
                Log.i(TAG, "updateRateLimit: " + speedLimitRuleIndex() + " oldRateLimit: " + rateLimit + " rateLimit: " + speedLimitSpeed);
            }
            setRateLimit(speedLimitSpeed);
        }
        if (DEBUG) {
            Log.i(TAG, "updateRateLimit: " + speedLimitRuleIndex() + " oldRateLimit: " + rateLimit + " newRateLimit: " + speedLimitSpeed);
        }
    }

    // 0.5小时
    public int limitSpeedSliceTimeSec() {
        // Length in seconds of one back-filled slice, 1800 when unset. Only addTrafficSlice uses
        // it.
        return mmkv().decodeInt("limitSpeedSliceTimeSec", 1800);
    }
    
    public int trafficSliceIntervalTimeSec() {
        // Window in seconds over which slice traffic is summed and after which slices expire or a
        // stage resets. It is read from limitSpeedDurationSec, and is 43,200 (12 hours) when
        // unset.
        return mmkv().decodeInt("limitSpeedDurationSec", 3600 * 12);
    }
    
    /**
     * Gson decodes the values as Long, and slices created in code also hold Long values, so the
     * (long) casts elsewhere treat both alike. An absent key yields an empty list.
     */
    public List<Object> trafficSlices() {
        boolean canStartFromSystem = mmkv().decodeBool("canStartFromSystem", false);
        String keyName = "trafficSlices";
        if (canStartFromSystem) {
            keyName = "trafficSlicesVip";
        }
        String jsonArray = mmkv().decodeString(keyName, "[]");
        Gson gson = new Gson();
        Type type = new TypeToken<List<Map<String, Long>>>(){}.getType();
        List<Object> slices = gson.fromJson(jsonArray, type);
        if (DEBUG) {
            Log.i(TAG, "trafficSlices jsonArray:" + jsonArray + " slices:" + slices);
        }
        return slices;
    }
    
    /**
     * The whole list is serialized and written again on each save, under the same flag-dependent
     * key that trafficSlices reads.
     */
    public void trafficSlicesSave(List<Object> trafficSlices) {
        boolean canStartFromSystem = mmkv().decodeBool("canStartFromSystem", false);
        String keyName = "trafficSlices";
        if (canStartFromSystem) {
            keyName = "trafficSlicesVip";
        }
        Gson gson = new Gson();
        String jsonArray = gson.toJson(trafficSlices);
        if (DEBUG) {
            Log.i(TAG, "trafficSlicesSave: key:" + keyName + " value:" + jsonArray);
        }
        mmkv().encode(keyName, jsonArray);
    }
    
    /**
     * Each rule is read for speed, multiplied by 1024 for the limit, and for traffic, in
     * megabytes. List order sets the stages, index 0 first. An absent key yields an empty list.
     */
    public List<Object> trafficSpeedLimitRules() {
        boolean canStartFromSystem = mmkv().decodeBool("canStartFromSystem", false);
        String keyName = "trafficSpeedLimitRules";
        if (canStartFromSystem) {
            keyName = "trafficSpeedLimitRulesVip";
        }
        String jsonArray = mmkv().decodeString(keyName, "[]");  // JSON格式数组字符串
        Gson gson = new Gson();
        Type type = new TypeToken<List<Map<String, Integer>>>(){}.getType();
        List<Object> newTrafficSpeedLimitRules = gson.fromJson(jsonArray, type);
        if (DEBUG) {
            Log.i(TAG, "trafficSpeedLimitRules jsonArray:" + jsonArray + " rules:" + newTrafficSpeedLimitRules);
        }
        return newTrafficSpeedLimitRules;
    }

    private void setRateLimit(long rateLimit) {
        // Hands the limit to the inherited updateRateLimit(long), then stores it truncated to int.
        // The next comparison in updateRateLimit reads it back as the current limit.
        updateRateLimit(rateLimit);
        mmkv().encode("rateLimit", (int)rateLimit);
    }

    private void setLastConnectData() {
        // Runs once per construction. A status of 0 or 2 means nothing to report, and it is set to
        // 1. Any other value means the previous instance never reached the closed branch of
        // logTraffic. Its saved traffic, session id, location, protocol and duration are then
        // reported, with trigger "restart".
        Log.i(TAG, "----------setLastConnectData start");
        // 第一次连接
        int status = SharedDataManip.getSharedDataInteger("lastConnectStatus");
        if (status == 0) {
            SharedDataManip.setSharedDataInteger("lastConnectStatus", 1);
            return;
        }
        
        // 上一次正常退出
        if (SharedDataManip.getSharedDataInteger("lastConnectStatus") == 2) {
            SharedDataManip.setSharedDataInteger("lastConnectStatus", 1);
            return;
        }
        
        // 根据最后一次保存的流量等信息在启动时使用，记录上一次的连接状态（相当于意外关闭的情况）
        Traffic traffic = readTraffic("lastSessionTraffic");

        // The saved traffic is at most about a minute old, since onTrafficUpdated writes it once a
        // minute.
        Map<String, Object> params = new HashMap<>();
        params.put("txTotal", traffic.tx);
        params.put("rxTotal", traffic.rx);
        params.put("deviceId", deviceId);
        params.put("locationId", SharedDataManip.getSharedDataInteger("lastLocationId"));
        
        params.put("sessionId", SharedDataManip.getSharedDataString("lastSessionId"));
        params.put("connectTime", SharedDataManip.getSharedDataLong("connectTime"));
        params.put("action", "Closed");
        logEvent("pro_action", params);

        HashMap<String, Object> params2 = new HashMap<>();
        params2.put("tx", traffic.tx);
        params2.put("rx", traffic.rx);
        params2.put("action", "connect_closed");
        params2.put("session_id", SharedDataManip.getSharedDataString("lastSessionId"));
        params2.put("device_id", deviceId);
        params2.put("connect_time_ms", SharedDataManip.getSharedDataLong("connectTime") * 1000);
        params2.put("location_id", SharedDataManip.getSharedDataInteger("lastLocationId"));
        params2.put("group_id", groupId);
        params2.put("protocol", SharedDataManip.getSharedDataString("lastProtocol"));
        params2.put("trigger", "restart");
        // The status stays at 1, so the saved traffic is zeroed next to keep a later start from
        // reporting these bytes again.
        logEvent("pro_action2", params2);

        // 清除统计信息，以免多次计算
        saveTraffic("lastSessionTraffic", Traffic.ZERO);
    }
}
