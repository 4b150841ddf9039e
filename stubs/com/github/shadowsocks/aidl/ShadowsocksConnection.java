// Stand-in for the shadowsocks core's ShadowsocksConnection: connects a callback to the stand-in Core, which reports its
// state changes and traffic through it.
package com.github.shadowsocks.aidl;

import android.content.Context;

import com.github.shadowsocks.Core;
import com.github.shadowsocks.bg.BaseService;

public class ShadowsocksConnection {
    public interface Callback {
        void stateChanged(BaseService.State state, String profileName, String msg);

        void trafficUpdated(long profileId, TrafficStats stats);

        void trafficPersisted(long profileId);

        void onServiceConnected(IShadowsocksService service);

        void onServiceDisconnected();

        void onBinderDied();
    }

    private final boolean listenForDeath;

    public ShadowsocksConnection(boolean listenForDeath) {
        this.listenForDeath = listenForDeath;
    }

    /**
     * Binds nothing, unlike the core; onServiceConnected runs at once.
     */
    public void connect(Context context, Callback callback) {
        Core.INSTANCE.connect(callback);
        callback.onServiceConnected(new IShadowsocksService() {
        });
    }
}
