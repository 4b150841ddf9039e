// Stand-in for the shadowsocks core's Profile: the server node a connection uses, with the fields VcoreManip gives it.
package com.github.shadowsocks.database;

import android.util.LongSparseArray;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile {
    public enum SubscriptionStatus {
        UserConfigured,
        Active,
        Obsolete
    }

    public final long id;
    public final String name;
    public final String host;
    public final int remotePort;
    public final String password;
    public final String method;
    public final String route;
    public final String remoteDns;
    public final boolean proxyApps;
    public final boolean bypass;
    public final boolean udpdns;
    public final boolean ipv6;
    public final boolean metered;
    public final String individual;
    public final String plugin;
    public final SubscriptionStatus subscription;
    public final long tx;
    public final long rx;
    public final long userOrder;
    public final boolean dirty;
    public final String ignoreHosts;
    public long limitSpeed;
    public final String speedMode;
    public final boolean rejectBt;
    public final boolean option; // its meaning is the core's; VcoreManip always passes false
    public final String network;
    public final int mtu;

    public Profile(long id, String name, String host, int remotePort, String password, String method, String route, String remoteDns,
            boolean proxyApps, boolean bypass, boolean udpdns, boolean ipv6, boolean metered, String individual, String plugin,
            SubscriptionStatus subscription, long tx, long rx, long userOrder, boolean dirty, String ignoreHosts, long limitSpeed,
            String speedMode, boolean rejectBt, boolean option, String network, int mtu) {
        this.id = id;
        this.name = name;
        this.host = host;
        this.remotePort = remotePort;
        this.password = password;
        this.method = method;
        this.route = route;
        this.remoteDns = remoteDns;
        this.proxyApps = proxyApps;
        this.bypass = bypass;
        this.udpdns = udpdns;
        this.ipv6 = ipv6;
        this.metered = metered;
        this.individual = individual;
        this.plugin = plugin;
        this.subscription = subscription;
        this.tx = tx;
        this.rx = rx;
        this.userOrder = userOrder;
        this.dirty = dirty;
        this.ignoreHosts = ignoreHosts;
        this.limitSpeed = limitSpeed;
        this.speedMode = speedMode;
        this.rejectBt = rejectBt;
        this.option = option;
        this.network = network;
        this.mtu = mtu;
    }

    /**
     * The profiles argument is ignored; the shadowsocks core uses it to find a UDP fallback
     * profile.
     */
    public JSONObject toJson(LongSparseArray<Profile> profiles) throws JSONException {
        return new JSONObject().put("server", host).put("server_port", remotePort).put("password", password).put("method", method)
                .put("remarks", name).put("remote_dns", remoteDns).put("ignore_hosts", ignoreHosts).put("limit_speed", limitSpeed)
                .put("speed_mode", speedMode).put("reject_bt", rejectBt).put("network", network).put("mtu", mtu);
    }
}
