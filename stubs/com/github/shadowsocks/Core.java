// Stand-in for the shadowsocks core's Core (an outside project's VPN engine, not here): it keeps the profile and the
// execute time it is given and moves through the states a start, reload and stop imply, reporting them to the
// connected callbacks on the main thread. reportTraffic stands for what a running tunnel reports; only a test or try calls it.
package com.github.shadowsocks;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.github.shadowsocks.aidl.ShadowsocksConnection;
import com.github.shadowsocks.aidl.TrafficStats;
import com.github.shadowsocks.bg.BaseService;
import com.github.shadowsocks.database.Profile;

import java.util.ArrayList;
import java.util.List;

import kotlin.reflect.KClass;

public class Core {
    public static final Core INSTANCE = new Core();
    private final List<ShadowsocksConnection.Callback> callbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BaseService.State state = BaseService.State.Idle;
    private Profile profile;
    private long executeTimeMs;

    public void init(Application app, ReadExecuteTimeMode mode, KClass<?> configureClass, Runnable onStart, Runnable onStop) {
    }

    public void connect(ShadowsocksConnection.Callback callback) {
        callbacks.add(callback);
    }

    private void changeState(BaseService.State newState, String msg) {
        state = newState;
        String name = profile == null ? null : profile.name;
        handler.post(() -> {
            for (ShadowsocksConnection.Callback callback : callbacks) {
                callback.stateChanged(newState, name, msg);
            }
        });
    }

    public void switchProfile(Profile profile) {
        this.profile = profile;
    }

    /**
     * Unlike the shadowsocks core, starts no service: it only reports Connecting, then Connected.
     */
    public void startService(boolean withJavaDnsResolver) {
        changeState(BaseService.State.Connecting, null);
        changeState(BaseService.State.Connected, null);
    }

    public void reloadService() {
        startService(false);
    }

    public void stopService() {
        if (state == BaseService.State.Connecting || state == BaseService.State.Connected) {
            changeState(BaseService.State.Stopping, null);
            changeState(BaseService.State.Stopped, null);
        }
    }

    public void speedUp(long limitSpeed) {
        profile.limitSpeed = limitSpeed;
    }

    public void writeExecuteTime(long timeMs) {
        executeTimeMs = timeMs;
    }

    public long readExecuteTime() {
        return executeTimeMs;
    }

    public void renew(long timeMs) {
        executeTimeMs += timeMs;
    }

    public static void reportTraffic(long txRate, long rxRate, long txTotal, long rxTotal) {
        for (ShadowsocksConnection.Callback callback : INSTANCE.callbacks) {
            callback.trafficUpdated(INSTANCE.profile == null ? 0 : INSTANCE.profile.id, new TrafficStats(txRate, rxRate, txTotal, rxTotal));
        }
    }
}
