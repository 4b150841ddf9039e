/*
 * Runs a VLESS proxy core behind an Android VPN tunnel and reports its start result, later
 * failures and traffic. start only reserves local SOCKS and HTTP ports, and configure fills the
 * VPN builder. startTunnel then, on the VpnService queue, generates a JSON config from the server
 * URI, starts the shared core, starts tun2socks over the tunnel descriptor, arms an establish
 * timeout and begins polling traffic every half second. The start result is delivered once through
 * stopCallback, and failures after start go through pendingCallback. Core callbacks reach the live
 * driver through a static instance field that startTunnel sets and stop clears.
 */
package cc.evrofen.agent.v2ray;

import android.net.ProxyInfo;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import util.PortAllocator;
import util.Tun2SocksRunner;
import util.QueryParams;
import util.VpnRouteHelper;

import cc.evrofen.agent.Driver;
import cc.evrofen.agent.FdProtector;
import cc.evrofen.agent.VpnService;
import cc.evrofen.common.AppContext;
import cc.evrofen.common.Instant;
import cc.evrofen.common.Log;
import cc.evrofen.common.TimeInterval;
import cc.evrofen.mode.Speed;
import cc.evrofen.mode.Traffic;
import cc.evrofen.mode.VpnConfig;
import cc.evrofen.mode.VpnRuntimeInfo;
import cc.evrofen.mode.VpnStopReason;
import cc.evrofen.tracing.TracingSystem;

import java.io.IOException;
import java.net.URI;

import libv2ray.Libv2ray;
import libv2ray.V2RayPoint;
import libv2ray.V2RayVPNServiceSupportsSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V2rayDriver implements Driver {

    private static final String TAG = "Sfox.Agent.V2ray";

    private final int driverId;
    private final URI serverUri;
    private final VpnConfig config;
    private final FdProtector protector;
    /**
     * Receives the single start result; set in startTunnel and cleared by completeStart, so a
     * non-null value means the start result is still pending.
     */
    private StopCallback stopCallback;
    /**
     * Reports a failure after start, such as tun2socks exiting on its own or the core asking to
     * shut down; stop clears it so a requested teardown is not reported as a failure.
     */
    private StopCallback pendingCallback;
    private final TrafficListener trafficListener;
    /**
     * Set by stop; makes the establish timeout and the traffic poll return without acting.
     */
    private boolean stopped = false;

    private Tun2SocksRunner tun2Socks = null; // Use on VpnService queue
    private ParcelFileDescriptor tunInterface = null;

    /**
     * Hook passed to stop, run once tun2socks has stopped.
     */
    Callback shutdownCallback = null;
    /**
     * The driver that the static core callbacks forward to; only one driver can receive them at a
     * time.
     */
    private static V2rayDriver instance = null;

    /**
     * Running total of proxy traffic, built by summing every sample taken by updateTraffic.
     */
    private Traffic lastTraffic = null;
    /**
     * Time of the previous sample, used as the start of the speed interval.
     */
    private Instant lastTrafficTime = null;

    /**
     * One core object for the whole process, shared by every driver; its callbacks find the
     * current driver through instance. The boolean passed is true only on API 25 and above.
     */
    private static final V2RayPoint v2rayPoint = Libv2ray.newV2RayPoint(
            new V2rayCallbacks(),
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
    );

    /**
     * Base MTU before the config adjustment applied in getMtuSize.
     */
    private static int mtuSize = 1500;
    private static String localAddress = "26.26.26.1"; // local route ip
    /**
     * Announced as the VPN DNS server when a local DNS port exists; configure also routes it as a
     * /32 into the tunnel.
     */
    private static String dnsAddress = "26.26.26.2";
    private static String localAddressV6 = "da26:2626::1";
    private static String dnsAddressV6 = "da26:2626::2";

    /**
     * Subtracts the optional adjMtu from the base MTU; for example adjMtu 100 gives 1500 - 100 =
     * 1400, and null gives 1500. The same value goes to the VPN builder and to tun2socks so both
     * sides agree.
     */
    int getMtuSize() {
        int reduction = 0;
        if (config.adjMtu != null) {
            reduction = config.adjMtu.intValue();
        }
        return mtuSize - reduction;
    }

    public V2rayDriver(
        int driverId,
        VpnConfig config,
        URI serverUri,
        FdProtector protector,
        StopCallback pendingCallback,
        TrafficListener trafficListener
    ) {
        this.driverId = driverId;
        this.serverUri = serverUri;
        this.config = config;
        this.protector = protector;
        this.pendingCallback = pendingCallback;
        this.trafficListener = trafficListener;
    }

    /**
     * Only reserves the local proxy ports, writing them into info for configure and buildConfig,
     * then reports success from the VpnService queue; the core itself starts later in startTunnel.
     */
    @Override
    public void start(
        VpnRuntimeInfo info,
        Long rateLimit,
        StopCallback stopCallback,
        Instant timeout
    ) {
        allocatePorts(info);
        VpnService.queue.post(() -> {
            reportSuccess(stopCallback);
        });
    }

    @Override
    public void startTunnel(
        ParcelFileDescriptor tunInterface,
        VpnRuntimeInfo info,
        Long rateLimit,
        StopCallback stopCallback,
        Instant timeout
    ) {

        // Order matters: the core must be up before tun2socks, which forwards tunnel traffic to
        // the core's SOCKS inbound. Each failure reports a reason through completeStart and
        // returns, so the later steps never run.
        assert VpnService.queue.isCurrent();
        this.stopCallback = stopCallback;
        this.tunInterface = tunInterface;
        // Publishing this driver before the core starts lets core callbacks such as protect,
        // status and shutdown reach it during startup.
        instance = this;
        try {
            startV2ray(info);
        } catch (Exception e) {
            Log.e(TAG,
                "[" + driverId + "]: start v2ray exception", e);
            VpnStopReason stopReason = VpnStopReason.unknownReason(
                "start v2ray exception"
            );
            completeStart(stopReason);
            return;
        }

        try {
            startTun2Socks(tunInterface, info);
        } catch (Exception e) {
            Log.e(TAG,
                "[" + driverId + "]: start tun2socks exception", e);
            VpnStopReason stopReason = VpnStopReason.unknownReason(
                "start tun2socks exception"
            );
            completeStart(stopReason);
            return;
        }
        // When the deadline has already passed, scheduleTimeout has already reported the timeout,
        // so neither traffic polling nor a success result follows.
        if (!scheduleTimeout(timeout)) {
            return;
        }
        scheduleTraffic();
        completeStart(null);
    }
    /**
     * Returns false after reporting a timeout when the deadline is already past; otherwise posts
     * onEstablishTimeout after the remaining time. For example, a deadline 2500 ms ahead gives
     * 2500 / 1000.0 = 2.5 seconds.
     */
    private boolean scheduleTimeout(Instant timeout) {
        assert VpnService.queue.isCurrent();

        Instant now = Instant.now();
        if (timeout.isBefore(now)) {
            Log.e(TAG,
                "[" + driverId + "]: timeout after v2ray start");
            VpnStopReason stopReason = VpnStopReason.timeout(
                "timeout after v2ray start"
            );
            completeStart(stopReason);
            return false;
        }
        double delaySecs = (timeout.getMillis() - now.getMillis())/1000.0;
        VpnService.queue.postDelayed(delaySecs, this::onEstablishTimeout);
        return true;
    }
    /**
     * Clears stopCallback before invoking it, so the start result is delivered once.
     * onEstablishTimeout, onEmitStatus and stop test the field and skip when it is null. Requires
     * a pending callback.
     */
    private void completeStart(VpnStopReason stopReason) {
        assert VpnService.queue.isCurrent();
        assert stopCallback != null;

        StopCallback callback = stopCallback;
        stopCallback = null;
        callback.onResult(stopReason);
    }

    /**
     * Runs after the deadline and reports a timeout only if the driver is not stopped and the
     * start result is still pending.
     */
    private void onEstablishTimeout() {
        assert VpnService.queue.isCurrent();

        if (stopped) {
            return;
        }
        if (stopCallback != null) {
            VpnStopReason stopReason = VpnStopReason.timeout(
                "wait established timeout"
            );
            completeStart(stopReason);
        }
    }

    /**
     * DNS points at dnsAddress only when a local DNS port was assigned, otherwise at the fixed
     * fallback resolver. The system HTTP proxy, available from API 29, is set to the local HTTP
     * inbound when that port exists.
     */
    @Override
    public void configure(android.net.VpnService.Builder builder, VpnRuntimeInfo info) {
        builder.setMtu(getMtuSize());

        builder.addAddress(localAddress, 30);

        String hijackDns = info.localDnsPort > 0 ? dnsAddress: "8.8.8.8";
        builder.addDnsServer(hijackDns);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info.httpProxyPort > 0) {
            builder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", (int)info.httpProxyPort));
        }
        // Routes from VpnRouteHelper plus a /32 host route for dnsAddress, so DNS queries to it
        // enter the tunnel.
        VpnRouteHelper.addRoutes(builder);
        VpnRouteHelper.addRoute(builder, dnsAddress, 32);
        builder.allowFamily(OsConstants.AF_INET);
    }

    /**
     * Teardown order: mark stopped, drop the failure callback, cancel a pending start with an
     * internal reason, stop tun2socks, close the tunnel descriptor, stop the core, and finally
     * unpublish this driver.
     */
    @Override
    public void stop(Callback completeHook) {
        assert VpnService.queue.isCurrent();

        stopped = true;
        pendingCallback = null;
        Log.i(TAG,"[" + driverId + "]: stop begin");
        if (stopCallback != null) {
            Log.i(TAG, "[" + driverId + "]: cancel in stop");
            VpnStopReason stopReason = VpnStopReason.internal(
                "cancel in stop"
            );
            completeStart(stopReason);
        }
        // Marks the next tun2socks stop as requested, so onTun2SocksStopped runs completeHook
        // instead of reporting a failure. If tun2socks never started, stopTun2Socks calls
        // onTun2SocksStopped at once and the hook runs inside this call.
        pendingStopCount = 1;
        shutdownCallback = completeHook;
        stopTun2Socks();
        closeInterface();
        stopV2ray();
        // After this, core callbacks log and return default values instead of reaching this
        // driver.
        instance = null;
    }

    /**
     * Number of requested tun2socks stops still awaited; zero means any stop notification is
     * unexpected.
     */
    int pendingStopCount = 0;

    /**
     * For a running tun2socks, the stop notification arrives later through its listener.
     * Exceptions from stop are logged and traced, and the reference is dropped either way.
     */
    private void stopTun2Socks() {
        assert VpnService.queue.isCurrent();

        // have setup
        if (tun2Socks != null) {
            try {
                tun2Socks.stop();
            } catch (Exception e) {
                Log.d(TAG,
                    "[" + driverId + "]: stopTun2Socks exception ", e);
                TracingSystem.logException("stopTun2Socks", e);
            }
            tun2Socks = null;
        } else {
            onTun2SocksStopped();
        }
    }

    // in VpnService run queue
    private void onTun2SocksStopped() {
        Log.e(TAG,
            "[" + driverId + "]: tun2socks stoped, setpLeft=" + pendingStopCount);

        assert VpnService.queue.isCurrent();

        // A positive count means stop asked for this, and reaching zero runs the shutdown hook
        // once and clears it. A zero count means tun2socks ended by itself, which is reported once
        // through pendingCallback as an unknown-reason stop.
        if (pendingStopCount > 0) {
            pendingStopCount = pendingStopCount - 1;
            if (pendingStopCount == 0) {
                if (shutdownCallback != null) {
                    Callback callback = shutdownCallback;
                    shutdownCallback = null;
                    callback.onResult();
                }
            }
        } else {
            if (pendingCallback != null) {
                StopCallback callback = pendingCallback;
                pendingCallback = null;
                VpnStopReason stopReason = VpnStopReason.unknownReason(
                    "tun2socks stoped"
                );
                callback.onResult(stopReason);
            }
        }
    }

    // in vpnService thread
    private void closeInterface() {
        assert VpnService.queue.isCurrent();

        // Close errors are logged and traced but not rethrown, so stop goes on to the core.
        if (tunInterface != null) {
            try {
                tunInterface.close();
            } catch (Exception e) {
                Log.d(TAG,
                    "[" + driverId + "]: close interface exception ", e);
                TracingSystem.logException("stopVpnService", e);
            }
        }
    }

    /**
     * Stops the shared core only when it reports running; errors are logged and traced so teardown
     * keeps going.
     */
    private void stopV2ray() {
        assert VpnService.queue.isCurrent();

        if (v2rayPoint.getIsRunning()) {
            try {
                Log.i(TAG,
                    "[" + driverId + "]: stopLoop begin");
                v2rayPoint.stopLoop();
                Log.i(TAG,
                    "[" + driverId + "]: stopLoop complete");
            } catch (Exception e) {
                Log.d(TAG,
                    "[" + driverId + "]: stopLoop exception ", e);
                TracingSystem.logException("stopV2ray", e);
            }
        } else {
            Log.d(TAG, "[" + driverId + "]: stopLoop ignore");
        }
    }

    /**
     * Called from the core's shutdown callback. It moves the failure report onto the VpnService
     * queue and returns 0, or -1 if posting throws.
     */
    private long requestShutdown() {
        try {
            Log.d(TAG, "[" + driverId + "]: shutdown begin");
            VpnService.queue.post(this::failPending);
            return 0;
        } catch (Exception e) {
            Log.d(TAG, "[" + driverId + "]: shutdown exception", e);
            return -1;
        }
    }

    /**
     * Posts a single poll half a second ahead; updateTraffic reposts itself, giving one poll every
     * 0.5 s.
     */
    private void scheduleTraffic() {
        VpnService.queue.postDelayed(0.5, this::updateTraffic);
    }

    /**
     * Polling ends by itself once the driver is stopped or the core is not running, because only
     * the running branch reschedules.
     */
    private void updateTraffic() {
        if (stopped) {
            Log.d(TAG,
                "[" + driverId + "]: update traffic: stoped");
        } else if (v2rayPoint.getIsRunning()) {
            Traffic traffic = queryTraffic("proxy");

            if (lastTraffic == null) {
                lastTraffic = traffic;
            } else {
                // lastTraffic is the sum of all samples, while the speed below uses only the
                // current sample.
                lastTraffic = lastTraffic.add(traffic);
            }
            Instant now = Instant.now();

            Speed speed = Speed.ZERO;
            if (lastTrafficTime != null) {
                assert lastTraffic != null;
                TimeInterval interval = TimeInterval.between(lastTrafficTime, now);
                // Speed is the current sample divided by the seconds since the previous poll; for
                // example tx 1000 over 500 ms gives 1000 / 0.5 = 2000 up. The first poll has no
                // previous time and reports zero speed.
                if (interval.isPositive()) {
                    double secs = interval.getMillis() / 1000.0;
                    assert secs > 0;
                    long up = (long)(traffic.tx / secs);
                    long down = (long)(traffic.rx / secs);
                    speed = new Speed(up, down);
                }
            }

            // A throwing listener is only logged, so polling keeps rescheduling.
            try {
                trafficListener.onTrafficUpdated(lastTraffic, speed);
            } catch (Exception e) {
                Log.d(TAG, "[" + driverId + "]: update traffic: exception", e);
            }
            lastTrafficTime = now;
            scheduleTraffic();
        } else {
            Log.d(TAG,
                "[" + driverId + "]: update traffic: v2rayPoint is not runing, stoped");
        }
    }

    /**
     * Rate limits are accepted but not applied by this driver.
     */
    @Override
    public void updateRateLimit(VpnRuntimeInfo info, Long rateLimit) {
        Log.d(TAG,
            "[" + driverId + "]: ignore updateRateLimit");
    }

    /**
     * Reads the core's uplink and downlink counters for an outbound tag. "proxy" matches the tag
     * buildConfig gives the server outbound, and the counters exist because policyConfig turns on
     * outbound stats.
     */
    private Traffic queryTraffic(String tag) {
        long tx = v2rayPoint.queryStats(tag, "uplink");
        long rx = v2rayPoint.queryStats(tag, "downlink");
        return new Traffic(tx, rx);
    }

    /**
     * Reports a core-requested shutdown once as an unknown-reason stop; does nothing once stop has
     * cleared pendingCallback.
     */
    private void failPending() {
        if (pendingCallback != null) {
            StopCallback callback = pendingCallback;
            pendingCallback = null;
            VpnStopReason stopReason = VpnStopReason.unknownReason(
                "shutdown"
            );
            callback.onResult(stopReason);
        }
    }
    private static void reportSuccess(StopCallback stopCallback) {
        stopCallback.onResult(null);
    }

    /**
     * Reserves a SOCKS port, then an HTTP port, into info; release runs even when an allocation
     * throws.
     */
    private static void allocatePorts(VpnRuntimeInfo info) {
        PortAllocator portAllocator = new PortAllocator();
        try {
            info.socksProxyPort = portAllocator.allocate(true);
            info.httpProxyPort = portAllocator.allocate(false);
        } finally {
            portAllocator.release();
        }
    }

    /**
     * Only the "Running" status matters: it reports a successful start if the start result is
     * still pending. Other messages are only logged, and the core always gets 0 back.
     */
    private long onEmitStatus(long status, String message) {
        Log.d(TAG,
                "[" + driverId + "]: onEmitStatus: l=" + status + ", s=" + message);

        if ("Running".equals(message)) {
            if (stopCallback != null) {
                Log.i(TAG,
                    "[" + driverId + "]: onEstablished");
                completeStart(null);
            } else {
                Log.e(TAG,
                    "[" + driverId + "]: onEstablished: no callback");
            }
        }
        return 0;
    }

    // callbacks from the v2ray core.
    private static class V2rayCallbacks implements V2RayVPNServiceSupportsSet {
        @Override
        public long onEmitStatus(long l, String s) {
            // Each callback reads the static instance once and falls back to logging when no
            // driver is published.
            V2rayDriver instance = V2rayDriver.instance;
            if (instance != null) {
                return instance.onEmitStatus(l, s);
            } else {
                Log.e(TAG, "V2rayPoint: onEmitStatus no driver");
            }
            return 0;
        }

        @Override
        public long prepare() {
            Log.d(TAG, "V2rayPoint: prepare");
            return 0;
        }

        @Override
        public boolean protect(long l) {
            V2rayDriver instance = V2rayDriver.instance;
            if (instance != null) {
                FdProtector protector = instance.protector;
                // Socket protection is delegated to the driver's FdProtector, with the core's long
                // descriptor narrowed to int.
                return protector.protectFd((int)l);
            } else {
                Log.e(TAG, "V2rayPoint: protect no driver");
                return false;
            }
        }

        @Override
        public long setup(String s) {
            Log.d(TAG, "V2rayPoint: setup: s="+s);
            return 0;
        }

        @Override
        public long shutdown() {
            V2rayDriver instance = V2rayDriver.instance;
            if (instance != null) {
                return instance.requestShutdown();
            }
            // Without a published driver the shutdown request gets -1.
            Log.e(TAG, "V2rayPoint: shutdown no driver");
            return -1;
        }
    }

    /**
     * Builds tun2socks with the same MTU as the tunnel and the /30 mask matching configure,
     * pointing it at the local SOCKS inbound and the local DNS port. Its listener reports every
     * stop back through onTun2SocksStopped.
     */
    private void startTun2Socks(
        ParcelFileDescriptor tunInterface,
        VpnRuntimeInfo info
    ) throws IOException {
        assert VpnService.queue.isCurrent();

        tun2Socks = new Tun2SocksRunner(
            VpnService.queue,
            tunInterface,
            dnsAddress,
            "255.255.255.252",
            null,
            getMtuSize(),
            info.socksProxyPort,
            info.localDnsPort,
            new Tun2SocksRunner.Tun2SocksListener() {
                @Override
                public void call() {
                    onTun2SocksStopped();
                }
            }
        );
        // An IOException here becomes an unknown-reason start failure in startTunnel.
        tun2Socks.start();
    }

    private static native void startXray(Driver.Callback callback);

    /**
     * Feeds the generated JSON and the server's host:port to the shared core, then runs it. A
     * RuntimeException from buildConfig, such as one for an unsupported scheme, ends startTunnel
     * with a start failure before the core is touched.
     */
    private void startV2ray(VpnRuntimeInfo info) {
        assert VpnService.queue.isCurrent();

        String config = buildConfig(this.config, serverUri, info);
        Log.e(TAG,
            "[" + driverId + "]: config generated, length=" + config.length());
        final int driverId = this.driverId;

        V2RayPoint v2rayPoint = V2rayDriver.v2rayPoint;
        v2rayPoint.setConfigureFileContent(config);

        // A URI without a port yields -1 here, giving "host:-1".
        String domainName = serverUri.getHost()+":"+serverUri.getPort();
        Log.e(TAG,
            "[" + driverId + "]: domain=" + domainName);
        v2rayPoint.setDomainName(domainName);

        Log.i(TAG,
            "[" + driverId + "]: runLoop begin");
        v2rayPoint.runLoop(false);
        Log.i(TAG,
            "[" + driverId + "]: runLoop complete");

        // boot success: register shutdown hook
        startXray(new Callback() {
            @Override
            public void onResult() {
                if (V2rayDriver.this.driverId == driverId) {
                    try {
                        // stopV2ray asserts it runs on the VpnService queue, so the stop is posted
                        // there instead of running on the calling thread.
                        VpnService.queue.post(() -> {
                            V2rayDriver.this.stopV2ray();
                        });

                    } catch (Exception e) {
                        Log.d(TAG,
                            "[" + V2rayDriver.this.driverId + "]: shutdown exception", e);
                    }
                }
            }
        });
    }

    /**
     * rules and outbounds are put into config before later entries are appended, and org.json
     * keeps the same array objects, so those appends still reach the output. The proxy outbound is
     * added first; the direct outbound and per-country rules follow only when bypassCountries is
     * set. A JSONException becomes a RuntimeException.
     */
    private static String buildConfig(VpnConfig vpnConfig, URI serverUri, VpnRuntimeInfo info) {
        try {
            JSONObject config = new JSONObject();
            JSONArray rules = new JSONArray();
            JSONArray inbounds = new JSONArray();

            // log
            config.put("log", logConfig());

            // policy
            config.put("stats", new JSONObject());
            config.put("policy", policyConfig());

            // api
            config.put("api", withTag(statsConfig(), "api"));
            // The API inbound listens on the local control port and is routed to the "api" tag of
            // the stats API; it is added only when a control port is assigned.
            if (info.controlPort > 0) {
                long controlPort = info.controlPort;
                inbounds.put(withTag(
                    dokodemoInbound("127.0.0.1", controlPort, "127.0.0.1"),
                    "api"
                ));
                rules.put(inboundRule("api", "api"));
            }

            // dns
            config.put("dns", withTag(dnsConfig(vpnConfig), "dns_out"));
            // Local DNS queries enter as dns_in and are routed to dns_out, the tag set on the DNS
            // section.
            if (info.localDnsPort > 0) {
                long localDnsPort = info.localDnsPort;
                inbounds.put(
                    withTag(
                        dokodemoInbound("127.0.0.1", localDnsPort, "127.0.0.1"),
                        "dns_in"
                    ));
                rules.put(inboundRule("dns_in", "dns_out"));
            }

            // inbound
            if (info.socksProxyPort > 0) {
                // The SOCKS inbound is what tun2socks forwards to, and the HTTP inbound backs the
                // system HTTP proxy set in configure.
                inbounds.put(
                    withTag(socksInbound(info.socksProxyPort), "socks-in")
                );
            }
            if (info.httpProxyPort > 0) {
                inbounds.put(
                    withTag(httpInbound(info.httpProxyPort), "http-in")
                );
            }
            config.put("inbounds", inbounds);

            // outbound
            JSONArray outbounds = new JSONArray();
            // queryTraffic reads outbound stats under the "proxy" tag, so the two must match.
            outbounds.put(withTag(buildOutbound(serverUri), "proxy"));
            config.put("outbounds", outbounds);

            // rules
            JSONObject routing = new JSONObject();
            routing.put("rules", rules);
            config.put("routing", routing);

            // Each bypass country code becomes a geoip and a geosite entry routed to the freedom
            // outbound "direct"; without bypassCountries no direct outbound exists.
            if (vpnConfig.bypassCountries != null) {
                outbounds.put(withTag(directOutbound(), "direct"));

                //per country rule
                rules.put(geoIpRule(vpnConfig.bypassCountries, "direct"));
                rules.put(geoSiteRule(vpnConfig.bypassCountries, "direct"));
            }
            return config.toString();
        } catch (JSONException e) {
            Log.e(TAG,  "generate config error");
            throw new RuntimeException("generate config JSON error", e);
        }
    }

    /**
     * required inbound rule
     */
    private static JSONObject inboundRule(String inboundTag, String outboundTag) throws JSONException {
        // Builds a field rule that sends traffic from one inbound tag to one outbound tag.
        JSONObject rule = new JSONObject();
        rule.put("type", "field");
        JSONArray inboundTags = new JSONArray();
        inboundTags.put(inboundTag);
        rule.put("inboundTag", inboundTags);
        rule.put("outboundTag", outboundTag);
        return rule;
    }

    /**
     * required log config
     */
    private static JSONObject logConfig() throws JSONException {
        JSONObject log = new JSONObject();
        String loglevel;
        // Maps the app log level to the core's level: 0, 1, 3 and 4 map directly, and any other
        // value, such as 2, becomes "Warning".
        switch (AppContext.getLogLevel()) {
            case 0:
                loglevel = "Unknown";
                break;
            case 1:
                loglevel = "Error";
                break;
            case 3:
                loglevel = "Info";
                break;
            case 4:
                loglevel = "Debug";
                break;
            default:
                loglevel = "Warning";
                break;
        }
        log.put("loglevel", loglevel);
        return log;
    }

    /**
     * required policy config
     */
    private static JSONObject policyConfig() throws JSONException {
        JSONObject policy = new JSONObject();
        JSONObject levels = new JSONObject();
        policy.put("levels", levels);
        JSONObject system = new JSONObject();
        policy.put("system", system);
        // These two flags make the core count outbound uplink and downlink bytes, which
        // queryTraffic reads.
        system.put("statsOutboundUplink", true);
        system.put("statsOutboundDownlink", true);
        return policy;
    }

    /**
     * init dns config
     */
    private static JSONObject dnsConfig(VpnConfig vpnConfig) throws JSONException {
        JSONObject dns = new JSONObject();
        JSONArray servers = new JSONArray();
        dns.put("servers", servers);
        try {
            // With no remoteDns, the fixed fallback resolver is the only server.
            if (vpnConfig.remoteDns == null) {
                String defaultServer = "8.8.8.8";
                servers.put(defaultServer);
            } else {
                URI remoteDnsUri = new URI("dns://"+vpnConfig.remoteDns);
                if (remoteDnsUri.getHost() == null) {
                    throw new RuntimeException("generate config remoteDns no host: " + vpnConfig.remoteDns);
                }

                servers.put(remoteDnsUri.getPort() > 0 ?
                    remoteDnsUri.getHost() + ":" + remoteDnsUri.getPort() : remoteDnsUri.getHost());
            }
        } catch (Exception e) {
            // Every failure, including the no-host case thrown above, is rewrapped as a format
            // error that names the input.
            throw new RuntimeException("generate config remoteDns format error: " + vpnConfig.remoteDns, e);
        }
        return dns;
    }

    /**
     * init inbound config set for stats
     */
    private static JSONObject statsConfig() throws JSONException {
        // Enables only the stats service on the API.
        JSONObject api = new JSONObject();
        JSONArray services = new JSONArray();
        api.put("services", services);
        services.put("StatsService");
        return api;
    }

    /**
     * init inbound config socks
     */
    private static JSONObject socksInbound(long socksProxyPort) throws JSONException {
        JSONObject socks = new JSONObject();

        // Listens on loopback only, with UDP relaying enabled.
        socks.put("port", socksProxyPort);
        socks.put("listen", "127.0.0.1");
        socks.put("protocol", "socks");
        JSONObject settings = new JSONObject();
        settings.put("udp", true);
        socks.put("settings", settings);
        return socks;
    }

    /**
     * init inbound config http
     */
    private static JSONObject httpInbound(long httpProxyPort) throws JSONException {
        JSONObject socks = new JSONObject();

        // Loopback-only HTTP proxy on the allocated port.
        socks.put("port", httpProxyPort);
        socks.put("listen", "127.0.0.1");
        socks.put("protocol", "http");
        return socks;
    }

    /**
     * init inbound config dokodemo-door.
     */
    private static JSONObject dokodemoInbound(String listenIp, long listenPort, String forwardIp) throws JSONException {
        // A dokodemo-door inbound on listenIp:listenPort whose settings address is forwardIp.
        JSONObject dokodemo = new JSONObject();
        dokodemo.put("port", listenPort);
        dokodemo.put("listen", listenIp);
        dokodemo.put("protocol", "dokodemo-door");
        JSONObject settings = new JSONObject();
        settings.put("address", forwardIp);
        dokodemo.put("settings", settings);
        return dokodemo;
    }

    /**
     * geoSite traffic split
     */
    private static JSONObject geoSiteRule(String[] geoSites, String outboundTag) throws JSONException {
        // Turns each code into a "geosite:" entry, so "xx" gives "geosite:xx", all under one rule
        // to outboundTag.
        JSONObject rule = new JSONObject();
        rule.put("type", "field");
        JSONArray domains = new JSONArray();
        rule.put("domain", domains);
        for (String site : geoSites) {
            domains.put("geosite:" + site);
        }
        rule.put("outboundTag", outboundTag);
        return rule;
    }

    /**
     * geoIp traffic split
     */
    private static JSONObject geoIpRule(String[] geoIps, String outboundTag) throws JSONException {
        // Same shape as geoSiteRule, but it fills the rule's ip list with "geoip:" entries.
        JSONObject rule = new JSONObject();
        rule.put("type", "field");
        JSONArray ips = new JSONArray();
        rule.put("ip", ips);
        for (String site : geoIps) {
            ips.put("geoip:" + site);
        }
        rule.put("outboundTag", outboundTag);
        return rule;
    }

    /**
     * A freedom outbound, used as the direct route for bypassed countries.
     */
    private static JSONObject directOutbound() throws JSONException {
        JSONObject outbound = new JSONObject();
        outbound.put("protocol", "freedom");
        return outbound;
    }


    /**
     * Only the "vless" scheme is accepted; any other or missing scheme throws. Stream settings
     * come from the query and are omitted when the query has no type.
     */
    private static JSONObject buildOutbound(URI serverUri) throws JSONException {
        QueryParams queryParams = new QueryParams(serverUri.getQuery());
        String protocol = serverUri.getScheme();
        JSONObject outbound = null;
        if (protocol != null && protocol.equals("vless")) {
            outbound = vlessOutbound(serverUri, queryParams);
        } else {
            throw new RuntimeException("generateOutbound: not support protocol: " + protocol);
        }
        JSONObject streamSettings =
            outboundStreamSettings(serverUri, queryParams);
        if (streamSettings != null) {
            outbound.put("streamSettings", streamSettings);
        }
        return outbound;
    }

    /**
     * init vless service
     */
    private static JSONObject vlessOutbound(URI serverUri, QueryParams queryParams) throws JSONException {
        JSONObject outbound = new JSONObject();
        outbound.put("protocol", "vless");
        JSONObject settings = new JSONObject();
        outbound.put("settings", settings);
        JSONArray vnextArray = new JSONArray();
        settings.put("vnext", vnextArray);
        JSONObject vnext0 = new JSONObject();
        vnextArray.put(vnext0);
        vnext0.put("address", serverUri.getHost());
        vnext0.put("port", serverUri.getPort());
        JSONArray usersArray = new JSONArray();
        vnext0.put("users", usersArray);
        JSONObject user0 = new JSONObject();
        usersArray.put(user0);
        user0.put("id", serverUri.getUserInfo());
        user0.put("encryption", "none");
        user0.put("security", "auto");
        user0.put("level", 0);
        String flow = queryParams.get("flow");
        if (flow != null) {
            user0.put("flow", flow);
        }
        return outbound;
    }


    private static JSONObject outboundStreamSettings(URI serverUri, QueryParams queryParams) throws JSONException {
        // A type of "wss" gives WebSocket over TLS. "tcp" gives plain TCP, or TCP with tls or
        // reality when security names one, and any other security value throws. Any other type
        // also throws.
        String network = queryParams.get("type");
        if (network == null) {
        return null;
        }
        if (network.equals("wss")) {
            JSONObject streamSettings = new JSONObject();
            streamSettings.put("network", "ws");
            streamSettings.put("security", "tls");
            streamSettings.put("wsSettings", wsSettings(queryParams));
            streamSettings.put("tlsSettings", tlsSettings(queryParams));
            return streamSettings;
        } else if (network.equals("tcp")) {
            JSONObject streamSettings = new JSONObject();
            streamSettings.put("network", "tcp");
            String security = queryParams.get("security");
            if (security != null) {
                switch (security) {
                    case "tls":
                        streamSettings.put("security", "tls");
                        streamSettings.put("tlsSettings", tlsSettings(queryParams));
                        break;
                    case "reality":
                        streamSettings.put("security", security);
                        streamSettings.put("realitySettings", realitySettings(queryParams));
                        break;
                    default:
                        throw new RuntimeException("generateOutboundStreamSettings: not support security " + security);
                }
            }
            return streamSettings;
        } else {
            throw new RuntimeException("generateOutboundStreamSettings: not support type " + network);
        }
    }

    private static JSONObject wsSettings(QueryParams queryParams) throws JSONException {
        JSONObject wsSettings = new JSONObject();
        // Path defaults to "/" when the query has none; host is copied only if given.
        String path = queryParams.get("path");
        wsSettings.put("path", path == null ? "/" : path);
        String host = queryParams.get("host");
        if (host != null) {
            wsSettings.put("host", host);
        }
        return wsSettings;
    }

    private static JSONObject tlsSettings(QueryParams queryParams) throws JSONException {
        JSONObject tlsSettings = new JSONObject();
        // info: not support allowInsecure options.
        String sni = queryParams.get("host");
        // The TLS server name comes from the query's host parameter.
        if (sni != null) {
            tlsSettings.put("serverName", sni);
        }
        return tlsSettings;
    }

    private static JSONObject realitySettings(QueryParams queryParams) throws JSONException {
        JSONObject realitySettings = new JSONObject();
        // Reality reads sni, fp, pbk and sid when present. show is true only for the exact string
        // "true", and spiderX defaults to an empty string.
        String serverName = queryParams.get("sni");
        if (serverName != null) {
            realitySettings.put("serverName", serverName);
        }
        String fingerprint = queryParams.get("fp");
        if (fingerprint != null) {
            realitySettings.put("fingerprint", fingerprint);
        }
        String show = queryParams.get("show");
        realitySettings.put("show", show == null ? false : show.equals("true"));
        String publicKey = queryParams.get("pbk");
        if (publicKey != null) {
            realitySettings.put("publicKey", publicKey);
        }
        String shortId = queryParams.get("sid");
        if (shortId != null) {
            realitySettings.put("shortId", shortId);
        }
        String spiderX = queryParams.get("spiderX");
        realitySettings.put("spiderX", spiderX == null ? "" : spiderX);
        return realitySettings;
    }

    /**
     * Sets the tag on the given object and returns that same object, so it can wrap builder calls
     * inline.
     */
    private static JSONObject withTag(JSONObject item, String tag) throws JSONException {
        item.put("tag", tag);
        return item;
    }

}
