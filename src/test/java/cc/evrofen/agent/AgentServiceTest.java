package cc.evrofen.agent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;

import cc.evrofen.common.Instant;
import cc.evrofen.mode.VpnConfig;
import cc.evrofen.mode.VpnStatus;
import cc.evrofen.mode.VpnStopReason;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.cocos2dx.javascript.Host;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class AgentServiceTest {
    static final String VLESS = "vless://8e1c1c8e-0000-4000-8000-000000000001@127.0.0.1:443?type=tcp&security=reality&sni=example.com&pbk=key";

    static Intent start(String serverUri) {
        Bundle config = new Bundle();
        config.putString("serverUri", serverUri);
        config.putString("appSessionId", "app-1");
        return new Intent(RuntimeEnvironment.getApplication(), cc.lansadex.agent.VpnService.class).setAction("cc.evrofen.VpnService.START")
                .putExtra("config", config).putExtra("deviceId", "device-1").putExtra("deadline", System.currentTimeMillis() + 20000);
    }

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

    static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            VpnService.queue.callSync(() -> null);
            Host.idle(50);
        }
    }

    /** Sends message what (with data) to the bound service and returns the replies. */
    public static List<Message> send(VpnService service, int what, Bundle data) throws Exception {
        List<Message> replies = post(service, what, data);
        Host.idle(0);
        settle();
        return replies;
    }

    static List<Message> post(VpnService service, int what, Bundle data) throws Exception {
        List<Message> replies = new ArrayList<>();
        Message message = Message.obtain(null, what, 7, 0);
        if (data != null) message.setData(data);
        message.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                replies.add(Message.obtain(reply));
            }
        });
        new Messenger(service.onBind(new Intent("cc.evrofen.VpnService.BIND"))).send(message);
        return replies;
    }

    @Test
    public void startGoesConnectingThenOffWithItsStopReason() throws Exception {
        Host.launch();
        ShadowVpnService.setPrepareResult(null);
        VpnService service = Robolectric.buildService(cc.lansadex.agent.VpnService.class, start(VLESS)).create().startCommand(0, 1).get();
        settle();
        List<String> broadcasts = statusBroadcasts();
        assertEquals("CHANGED2:Connecting", broadcasts.get(0));
        assertTrue(broadcasts.toString(), broadcasts.get(broadcasts.size() - 1).startsWith("CHANGED2:Off:Internal:establish vpn interface failed"));
        assertEquals(VpnStatus.Off, service.vpnStatus());
        assertEquals("app-1", service.sessionInfo().appSessionId);
    }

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
        service.createCommand("echo", (name, args) -> {
            Bundle ret = new Bundle();
            ret.putString("echo", name + ":" + args.getString("v"));
            return ret;
        });

        // the stop (what 4) is queued behind the start, while the service is Connecting
        CountDownLatch hold = new CountDownLatch(1);
        VpnService.queue.post(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        service.onStartCommand(start(VLESS), 0, 1);
        post(service, 4, null);
        Host.idle(0);
        hold.countDown();
        settle();
        assertTrue(statusBroadcasts().toString(), statusBroadcasts().contains("CHANGED2:Off:User:user stoped"));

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
        assertEquals("echo:1", send(service, 254, command).get(0).getData().getBundle("data").getString("echo"));
        service.removeCommand("echo");
        assertFalse("a removed command answers without data", send(service, 254, command).get(0).getData().containsKey("data"));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cc.evrofen.VpnService.QUERY").setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        Host.idle(0);
        settle();
        assertTrue(statusBroadcasts().contains("INIT:Off"));
    }

    @Test
    public void sessionIdComesFromDeviceAndTimeAndRateLimitRules() throws Exception {
        Host.launch();
        VpnService service = Robolectric.buildService(cc.lansadex.agent.VpnService.class).create().get();
        Instant t = new Instant(1700000000000L);
        String id = service.generateSessionId("device-1", t);
        assertEquals(java.util.Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-256")
                .digest("device-11700000000000".getBytes())), id);
        assertNotEquals(id, service.generateSessionId("device-2", t));
        assertNotEquals(id, service.generateSessionId("device-1", t.plusMillis(1)));
        assertEquals(service.generateSessionId(null, t), service.generateSessionId("", t));

        service.updateRateLimit(4096L);
        settle();
        assertEquals(Long.valueOf(4096), service.rateLimit());
        service.updateRateLimit(0L);
        settle();
        assertNull("a rate of 0 or less means no limit", service.rateLimit());
    }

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

    /** The tunnel manager with an interface that a test can establish. */
    static class TestService extends VpnManip.VpnServiceWithBuilder {
        @Override
        Builder newBuilder() {
            return new Builder() {
                @Override
                public Builder setMtu(int mtu) {
                    return this;
                }

                @Override
                public Builder addAddress(String address, int prefixLength) {
                    return this;
                }

                @Override
                public Builder addDnsServer(String address) {
                    return this;
                }

                @Override
                public Builder addRoute(String address, int prefixLength) {
                    return this;
                }

                @Override
                public Builder allowFamily(int family) {
                    return this;
                }

                @Override
                public ParcelFileDescriptor establish() {
                    try {
                        return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            };
        }
    }

    private static JSONObject startTunnel(VpnConfig config, VpnStopReason[] result) throws Exception {
        Host.launch();
        VpnManip manip = new VpnManip(new TestService(), VpnService.queue, new File("unused"), (traffic, speed) -> { }, reason -> { });
        Host.evals.reset();
        VpnService.queue.callSync(() -> {
            manip.startVpn(config, null, sr -> result[0] = sr, Instant.now().plusMillis(20000), null);
            return null;
        });
        settle();
        String evals = Host.evals();
        int at = evals.indexOf("libv2ray.runLoop: ");
        return at < 0 ? null : new JSONObject(evals.substring(evals.indexOf(' ', at + 18) + 1, evals.indexOf('\n', at)));
    }

    @Test
    public void xrayConfigIsBuiltFromTheVpnConfigAndTheMissingNativeLibraryStopsTheStart() throws Exception {
        VpnConfig config = new VpnConfig();
        config.serverUri = VLESS;
        config.bypassCountries = new String[] {"cn"};
        config.remoteDns = "1.1.1.1:53";
        VpnStopReason[] result = new VpnStopReason[1];
        JSONObject xray = startTunnel(config, result);

        assertEquals("native library lansadex_sdk2 not loaded", result[0].msg);
        assertEquals("1.1.1.1:53", xray.getJSONObject("dns").getJSONArray("servers").getString(0));
        JSONObject vless = xray.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("vless", vless.getString("protocol"));
        assertEquals("key", vless.getJSONObject("streamSettings").getJSONObject("realitySettings").getString("publicKey"));
        assertEquals("freedom", xray.getJSONArray("outbounds").getJSONObject(1).getString("protocol"));
        JSONArray rules = xray.getJSONObject("routing").getJSONArray("rules");
        assertEquals("geoip:cn", rules.getJSONObject(0).getJSONArray("ip").getString(0));
        assertEquals("geosite:cn", rules.getJSONObject(1).getJSONArray("domain").getString(0));
        assertTrue(xray.getJSONArray("inbounds").getJSONObject(0).getLong("port") > 0);

        config.bypassCountries = null;
        config.remoteDns = null;
        xray = startTunnel(config, result);
        assertEquals("8.8.8.8", xray.getJSONObject("dns").getJSONArray("servers").getString(0));
        assertEquals("no bypass, no direct outbound", 1, xray.getJSONArray("outbounds").length());

        config.serverUri = "trojan://pw@127.0.0.1:443";
        startTunnel(config, result);
        assertEquals("not support protocol: trojan", result[0].msg);
    }
}
