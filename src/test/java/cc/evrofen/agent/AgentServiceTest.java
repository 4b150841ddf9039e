/*
 * Robolectric tests that drive the agent service from outside, through START intents, a Messenger
 * channel keyed by message what, status broadcasts, and calls recorded in the Host.evals text. The
 * helpers build the start intent, turn broadcasts into short strings, send messages with a reply
 * handler, and settle by draining the agent queue and calling Host.idle. holdQueue blocks that
 * queue, so a stop, rate change or config update can arrive while a start is still pending. The
 * tests check status order, session info, commands, session ids, rate limits, a Shadowsocks
 * deadline, config bundles and the Xray setup through tun2socks.
 */
package cc.evrofen.agent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import cc.evrofen.common.Instant;
import cc.evrofen.mode.VpnConfig;
import cc.evrofen.mode.VpnStatus;
import cc.lansadex.sdk2.NativeCore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.cocos2dx.javascript.Host;
import org.cocos2dx.lib.ShadowLocalSocket;
import org.cocos2dx.lib.ShadowVpnServiceBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnServiceBuilder.class, ShadowLocalSocket.class, NativeCore.SSLocal.class, NativeCore.Xray.class, NativeCore.Dns.class}, instrumentedPackages = "cc.evrofen.agent")
public class AgentServiceTest {
    // A Shadowsocks URI with Base64 user info; the first test expects the server, port 8388,
    // method and password taken from it to appear in the startSSLocal JSON.
    public static final String SS = "ss://YWVzLTI1Ni1nY206c2VjcmV0@127.0.0.1:8388";
    // A VLESS URI with REALITY security; the Xray test expects its pbk value as the outbound's
    // realitySettings publicKey.
    static final String VLESS = "vless://8e1c1c8e-0000-4000-8000-000000000001@127.0.0.1:443?type=tcp&security=reality&sni=example.com&pbk=key";

    // Each start carries serverUri, appSessionId app-1 and deviceId device-1, which tests read
    // back from session info, plus a deadline 20 s from now.
    public static Intent start(String serverUri) {
        Bundle config = new Bundle();
        config.putString("serverUri", serverUri);
        config.putString("appSessionId", "app-1");
        return new Intent(RuntimeEnvironment.getApplication(), cc.lansadex.agent.VpnService.class).setAction("cc.evrofen.VpnService.START")
                .putExtra("config", config).putExtra("deviceId", "device-1").putExtra("deadline", System.currentTimeMillis() + 20000);
    }

    // Produces one string per status broadcast, in the order sent: the action without its prefix,
    // then the state, then the reason and its message when stopReason is present. For example,
    // CHANGED2:Off:User:user stoped. Tests can compare a whole sequence or only its last entry.
    static List<String> statusBroadcasts() {
        List<String> out = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (intent.getAction().startsWith("cc.evrofen.VpnService.VPN_STATUS")) {
                out.add(intent.getAction().replace("cc.evrofen.VpnService.VPN_STATUS_", "") + ":" + intent.getStringExtra("state")
                        + (intent.hasExtra("stopReason") ? ":" + intent.getStringExtra("stopReason") + ":" + intent.getStringExtra("stopReasonMsg") : ""));
            }
        }
        return out;
    }

    // Each round makes a no-op callSync, which returns only once the tasks already queued ahead of
    // it on the single queue thread have run, and then calls Host.idle(50). Three rounds let work
    // that is passed back and forth finish.
    public static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            VpnService.queue.callSync(() -> null);
            Host.idle(50);
        }
    }

    /** Sends message what (with data) to the bound service and returns the replies. */
    public static List<Message> send(VpnService service, int what, Bundle data) throws Exception {
        // post only hands the message over; Host.idle(0) and settle let the service handle it and
        // let the reply handler fill the list. Because settle blocks on the queue, send must not
        // be used while the queue is held.
        List<Message> replies = post(service, what, data);
        Host.idle(0);
        settle();
        return replies;
    }

    static List<Message> post(VpnService service, int what, Bundle data) throws Exception {
        List<Message> replies = new ArrayList<>();
        // arg1 7 is a tag that replies carry back; the query test checks that a reply's arg1 is 7.
        Message message = Message.obtain(null, what, 7, 0);
        if (data != null) message.setData(data);
        message.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                // obtain(reply) copies the reply, because the looper recycles the original Message
                // once handleMessage returns.
                replies.add(Message.obtain(reply));
            }
        });
        new Messenger(service.onBind(new Intent("cc.evrofen.VpnService.BIND"))).send(message);
        return replies;
    }

    /** Holds the agent's queue until the latch is counted down, so that what is sent meanwhile queues behind. */
    static CountDownLatch holdQueue() {
        CountDownLatch hold = new CountDownLatch(1);
        // This task takes the only queue thread and waits for countDown, so later work queues
        // behind it. Every caller must count the latch down, or the next settle blocks forever in
        // callSync.
        VpnService.queue.post(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        return hold;
    }

    // Starts with the SS URI and consent granted, then checks Connecting followed by On, the SS
    // core call, traffic in the session reply (what 2), and a stop by what 4 with reason User.
    @Test
    public void startReachesOnCarriesTrafficAndAStopFromTheMessengerEndsIt() throws Exception {
        Host.launch();
        ShadowVpnService.setPrepareResult(null);
        VpnService service = Robolectric.buildService(cc.lansadex.agent.VpnService.class, start(SS)).create().startCommand(0, 1).get();
        settle();
        assertEquals("[CHANGED2:Connecting, CHANGED2:On]", statusBroadcasts().toString());
        assertTrue(Host.evals().contains("lansadex_sdk2.startSSLocal: {\"server\":\"127.0.0.1\",\"server_port\":8388,\"method\":\"aes-256-gcm\",\"password\":\"secret\""));

        // Reported back as tx 100, rx 200 and, from the last argument, rxSpeed 20 in the session
        // reply.
        NativeCore.reportTraffic(100, 200, 10, 20);
        settle();
        Bundle session = send(service, 2, null).get(0).getData();
        assertEquals("On", session.getString("endCode"));
        assertEquals("app-1", session.getString("appSessionId"));
        assertEquals(100L, session.getLong("tx"));
        assertEquals(200L, session.getLong("rx"));
        assertEquals(20L, session.getLong("rxSpeed"));

        send(service, 4, null);
        assertTrue(Host.evals().contains("lansadex_sdk2.stopSSLocal"));
        List<String> broadcasts = statusBroadcasts();
        // subList(2, size) skips the Connecting and On broadcasts checked above.
        assertEquals("[CHANGED2:Disconnecting:User:user stoped, CHANGED2:Off:User:user stoped]", broadcasts.subList(2, broadcasts.size()).toString());
        assertEquals(VpnStatus.Off, service.vpnStatus());
    }

    // A non-null prepare intent means VPN consent is still needed, so the start must leave the
    // service Off with no session and no status broadcast.
    @Test
    public void startWithoutVpnPermissionLeavesTheServiceOff() throws Exception {
        Host.launch();
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        VpnService service = Robolectric.buildService(cc.lansadex.agent.VpnService.class, start(VLESS)).create().startCommand(0, 1).get();
        settle();
        assertEquals(VpnStatus.Off, service.vpnStatus());
        assertNull(service.sessionInfo());
        assertTrue(statusBroadcasts().isEmpty());
    }

    @Test
    public void messengerAnswersQueriesCommandsAndStop() throws Exception {
        Host.launch();
        ShadowVpnService.setPrepareResult(null);
        VpnService service = Robolectric.buildService(cc.lansadex.agent.VpnService.class).create().get();
        // Registers an op named echo whose handler returns name:v; the what 254 calls below use
        // it.
        service.createCommand("echo", (name, args) -> {
            Bundle ret = new Bundle();
            ret.putString("echo", name + ":" + args.getString("v"));
            return ret;
        });

        // the stop (what 4) is queued behind the start, while the service is Connecting
        CountDownLatch hold = holdQueue();
        service.onStartCommand(start(VLESS), 0, 1);
        // post rather than send, because send would settle, and settle's callSync would wait
        // forever behind the held task.
        post(service, 4, null);
        Host.idle(0);
        hold.countDown();
        settle();
        assertTrue(statusBroadcasts().toString(), statusBroadcasts().contains("CHANGED2:Off:User:user stoped"));

        // what 1 asks for runtime info; the reply comes as what 255 with arg1 echoed, and it still
        // reports a SOCKS port above 0 after the stop.
        Message runtime = send(service, 1, null).get(0);
        assertEquals(255, runtime.what);
        assertEquals(7, runtime.arg1);
        assertTrue(runtime.getData().getLong("socksProxyPort") > 0);

        Bundle session = send(service, 2, null).get(0).getData();
        assertEquals("app-1", session.getString("appSessionId"));
        assertEquals(0L, session.getLong("txSpeed"));

        Bundle command = new Bundle();
        Bundle args = new Bundle();
        args.putString("v", "1");
        command.putString("op", "echo");
        command.putBundle("args", args);
        // what 254 runs the op named in the bundle with its args, and the handler's Bundle comes
        // back under data.
        assertEquals("echo:1", send(service, 254, command).get(0).getData().getBundle("data").getString("echo"));
        service.removeCommand("echo");
        assertFalse("a removed command answers without data", send(service, 254, command).get(0).getData().containsKey("data"));

        // A QUERY broadcast to this package makes the service broadcast INIT with its current
        // state, which is Off here.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cc.evrofen.VpnService.QUERY").setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        Host.idle(0);
        settle();
        assertTrue(statusBroadcasts().contains("INIT:Off"));
    }

    // Session ids are the Base64 SHA-256 of the device id followed by epoch milliseconds. Rate
    // limits set directly, while Connecting, or during the reconnect after message 3 must all
    // reach the core after the latest core start.
    @Test
    public void sessionIdComesFromDeviceAndTimeAndRateLimitRules() throws Exception {
        Host.launch();
        VpnService service = Robolectric.buildService(cc.lansadex.agent.VpnService.class).create().get();
        Instant t = new Instant(1700000000000L);
        String id = service.generateSessionId("device-1", t);
        // For device-1 and 1700000000000 the hashed text is device-11700000000000, so changing
        // either part must change the id.
        assertEquals(java.util.Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-256")
                .digest("device-11700000000000".getBytes())), id);
        assertNotEquals(id, service.generateSessionId("device-2", t));
        assertNotEquals(id, service.generateSessionId("device-1", t.plusMillis(1)));
        assertEquals(service.generateSessionId(null, t), service.generateSessionId("", t));

        // updateRateLimit goes through the agent queue, so settle comes before each check.
        service.updateRateLimit(4096L);
        settle();
        assertEquals(Long.valueOf(4096), service.rateLimit());
        service.updateRateLimit(0L);
        settle();
        assertNull("a rate of 0 or less means no limit", service.rateLimit());

        // a rate set while Connecting goes to the core once On
        ShadowVpnService.setPrepareResult(null);
        CountDownLatch hold = holdQueue();
        service.onStartCommand(start(SS), 0, 1);
        // Arrives while the start is held behind the queue, so the service is still Connecting and
        // must keep the rate until later.
        service.updateRateLimit(4096L);
        hold.countDown();
        settle();
        assertEquals(VpnStatus.On, service.vpnStatus());
        String evals = Host.evals();
        // Positions in the log prove the order: the rate call must come after startSSLocal.
        assertTrue(evals.indexOf("lansadex_sdk2.updateRateLimit: 4096") > evals.indexOf("lansadex_sdk2.startSSLocal"));

        // and so does one set while a config update (message 3) reconnects
        hold = holdQueue();
        Bundle update = new Bundle();
        update.putLong("deadline", System.currentTimeMillis() + 20000);
        post(service, 3, update);
        Host.idle(0);
        service.updateRateLimit(8192L);
        hold.countDown();
        settle();
        assertEquals(VpnStatus.On, service.vpnStatus());
        evals = Host.evals();
        // lastIndexOf targets the restart caused by the update, not the first start.
        assertTrue(evals.indexOf("lansadex_sdk2.updateRateLimit: 8192") > evals.lastIndexOf("lansadex_sdk2.startSSLocal"));
        send(service, 4, null);
    }

    // Drives SSDriver directly with a deadline of Instant(0), which is already past. startTunnel
    // must report the timeout once and must not also report the establishment that follows. A
    // password containing + must reach the core unchanged.
    @Test
    public void ssTunnelPastItsDeadlineAnswersOnceAndKeepsAPlainPassword() throws Exception {
        Host.launch();
        VpnConfig config = new VpnConfig();
        config.serverUri = "ss://aes-256-gcm:pa+ss@127.0.0.1:8388";
        List<String> results = new ArrayList<>();
        cc.evrofen.agent.ss.SSDriver driver = new cc.evrofen.agent.ss.SSDriver(VpnService.queue, 1, config, new java.net.URI(config.serverUri), fd -> true, reason -> { }, (traffic, speed) -> { });
        android.os.ParcelFileDescriptor tun = android.os.ParcelFileDescriptor.open(File.createTempFile("tun", null), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        // Runs startTunnel on the agent queue thread through callSync.
        VpnService.queue.callSync(() -> {
            driver.startTunnel(tun, new cc.evrofen.mode.VpnRuntimeInfo(), null, reason -> results.add(String.valueOf(reason)), new Instant(0));
            return null;
        });
        settle();
        assertEquals("the timeout only, not the establishment after it", 1, results.size());
        assertTrue(results.get(0), results.get(0).contains("timeout after local start"));
        // The + is kept as is, not turned into a space as URL form decoding would do.
        assertTrue(Host.evals().contains("\"password\":\"pa+ss\""));
    }

    // toBundle followed by fromBundle keeps every field. fromBundle with only serverUri leaves the
    // other fields alone. clone gives the copy its own bypassCountries array.
    @Test
    public void configBundleRoundTripAndPartialUpdate() throws Exception {
        VpnConfig config = new VpnConfig();
        config.serverUri = VLESS;
        config.bypassCountries = new String[] {"cn", "ir"};
        config.remoteDns = "1.1.1.1:53";
        config.adjMtu = 20;
        VpnConfig copy = new VpnConfig();
        copy.fromBundle(config.toBundle());
        assertEquals(config.toString(), copy.toString());

        VpnConfig updated = (VpnConfig) copy.clone();
        Bundle update = new Bundle();
        update.putString("serverUri", "ss://YWVzLTI1Ni1nY206cHc@127.0.0.1:8388");
        updated.fromBundle(update);
        assertEquals("ss://YWVzLTI1Ni1nY206cHc@127.0.0.1:8388", updated.serverUri);
        assertEquals("1.1.1.1:53", updated.remoteDns);
        assertEquals(Integer.valueOf(20), updated.adjMtu);
        updated.bypassCountries[0] = "us";
        assertEquals("a clone has its own countries", "cn", copy.bypassCountries[0]);
    }

    // Clears the log, starts with this config's Bundle in place of the default one, settles, then
    // parses the JSON that follows the runLoop marker up to the end of the line. at + 18 is the
    // marker's length; the JSON starts after the next space, so one token after the marker is
    // skipped. Returns null when runLoop was never logged.
    private static JSONObject startVless(VpnService service, VpnConfig config) throws Exception {
        Host.evals.reset();
        service.onStartCommand(start(VLESS).putExtra("config", config.toBundle()), 0, 1);
        settle();
        String evals = Host.evals();
        int at = evals.indexOf("libv2ray.runLoop: ");
        return at < 0 ? null : new JSONObject(evals.substring(evals.indexOf(' ', at + 18) + 1, evals.indexOf('\n', at)));
    }

    // With consent granted and the stubs library folder, a VLESS start goes through startXray and
    // the tun hand-off to reach On, and its stop waits for tun2socks. The Xray JSON follows
    // remoteDns and bypassCountries.
    @Test
    public void xrayStartGoesThroughTun2socksToOnAndItsConfigFollowsTheVpnConfig() throws Exception {
        Host.launch();
        ShadowVpnService.setPrepareResult(null);
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("stubs/host/lib").getAbsolutePath();
        VpnService service = Robolectric.buildService(cc.lansadex.agent.VpnService.class).create().get();
        VpnConfig config = new VpnConfig();
        config.serverUri = VLESS;
        config.bypassCountries = new String[] {"cn"};
        config.remoteDns = "1.1.1.1:53";
        JSONObject xray = startVless(service, config);

        assertTrue(Host.evals().contains("lansadex_sdk2.startXray"));
        assertTrue("the tun is handed to tun2socks", Host.evals().contains("LocalSocket.connect: "));
        assertEquals(VpnStatus.On, service.vpnStatus());
        assertEquals("On", send(service, 2, null).get(0).getData().getString("endCode"));
        send(service, 4, null);
        // Up to 20 settle rounds, because Off comes only after tun2socks ends and its callback has
        // run on the queue.
        for (int i = 0; i < 20 && service.vpnStatus() != VpnStatus.Off; i++) settle();
        List<String> broadcasts = statusBroadcasts();
        assertEquals("the stop waits for tun2socks to end", "CHANGED2:Off:User:user stoped", broadcasts.get(broadcasts.size() - 1));
        assertEquals("1.1.1.1:53", xray.getJSONObject("dns").getJSONArray("servers").getString(0));
        JSONObject vless = xray.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("vless", vless.getString("protocol"));
        assertEquals("key", vless.getJSONObject("streamSettings").getJSONObject("realitySettings").getString("publicKey"));
        assertEquals("freedom", xray.getJSONArray("outbounds").getJSONObject(1).getString("protocol"));
        JSONArray rules = xray.getJSONObject("routing").getJSONArray("rules");
        // bypassCountries cn yields a geoip:cn rule first and a geosite:cn rule second, alongside
        // the freedom outbound at index 1.
        assertEquals("geoip:cn", rules.getJSONObject(0).getJSONArray("ip").getString(0));
        assertEquals("geosite:cn", rules.getJSONObject(1).getJSONArray("domain").getString(0));
        assertTrue(xray.getJSONArray("inbounds").getJSONObject(0).getLong("port") > 0);

        // no tun2socks in the native library folder: the start stops, and the stop completes
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = null;
        config.bypassCountries = null;
        config.remoteDns = null;
        xray = startVless(service, config);
        broadcasts = statusBroadcasts();
        assertEquals("CHANGED2:Off:Unknown:start tun2socks exception", broadcasts.get(broadcasts.size() - 1));
        // With remoteDns null, the DNS server defaults to 8.8.8.8.
        assertEquals("8.8.8.8", xray.getJSONObject("dns").getJSONArray("servers").getString(0));
        assertEquals("no bypass, no direct outbound", 1, xray.getJSONArray("outbounds").length());

        // The config Bundle overrides the START intent's serverUri, so the trojan URI is tried and
        // ends Off with reason Internal.
        config.serverUri = "trojan://pw@127.0.0.1:443";
        startVless(service, config);
        broadcasts = statusBroadcasts();
        assertEquals("CHANGED2:Off:Internal:not support protocol: trojan", broadcasts.get(broadcasts.size() - 1));
    }
}
