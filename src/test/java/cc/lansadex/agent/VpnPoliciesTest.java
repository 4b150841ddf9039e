/*
 * Robolectric tests of the service's traffic speed policy. Stored rules split used traffic into
 * stages, each with its own rate limit. Traffic is kept as timed slices that expire, a high-speed
 * quota is used up before any slice, and VIP users have separate keys. The tests also cover the
 * foreground notification, saved session traffic, the report of a session left unfinished, and the
 * idle auto-stop. State lives in SharedDataManip's store, set directly or through the JS bridge.
 */
package cc.lansadex.agent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import cc.evrofen.common.Instant;
import cc.evrofen.agent.AgentServiceTest;
import cc.evrofen.mode.Traffic;
import cc.lansadex.sdk2.NativeCore;

import com.sharedData.SharedDataManip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.javascript.Host;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.ShadowVpnServiceBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnServiceBuilder.class, NativeCore.SSLocal.class, NativeCore.Xray.class, NativeCore.Dns.class}, instrumentedPackages = "cc.evrofen.agent")
public class VpnPoliciesTest {
    private static final long MB = 1024 * 1024;
    // Cumulative traffic bounds in MB with speeds in KB/s: up to 100 MB runs at 2048, 100 to 200
    // MB at 512, and the third stage at 128. The store holds bytes per second, for example 2048 *
    // 1024 for stage 0.
    private static final String RULES = "[{\"traffic\":100,\"speed\":2048},{\"traffic\":200,\"speed\":512},{\"traffic\":300,\"speed\":128}]";

    // Calls a SharedDataManip static method through the JS bridge to set stored values.
    private static void js(String method, Object... args) throws Exception {
        Cocos2dxJavascriptJavaBridge.callStaticMethod("com.sharedData.SharedDataManip", method, args);
    }

    // the service as constructed, without onCreate's timers, so that a test alone drives its traffic
    private static VpnService service() throws Exception {
        return Robolectric.buildService(VpnService.class).get();
    }

    private static long rateLimit() {
        // Returns -1 when no rate has been stored.
        return SharedDataManip.mmkv().decodeLong("rateLimit", -1);
    }

    private static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void startAppliesTheStoredRulesReportsAnUncleanSessionAndTheTunnelsTrafficMovesTheStage() throws Exception {
        Host.launch();
        js("setSharedDataString", "trafficSpeedLimitRules", RULES);
        js("setSharedDataString", "connectTitle", "Lansadex VPN");
        // lastConnectStatus 1, with a stored id and traffic, makes the start report session s-0
        // with trigger=restart; status 2 at the end of the test does not.
        js("setSharedDataInteger", "lastConnectStatus", 1);
        js("setSharedDataString", "lastSessionId", "s-0");
        js("setSharedDataString", "lastSessionTraffic", "{\"tx\":10,\"rx\":20}");
        ShadowVpnService.setPrepareResult(null);
        ServiceController<VpnService> controller = Robolectric.buildService(VpnService.class, AgentServiceTest.start(AgentServiceTest.SS)).create().startCommand(0, 1);
        VpnService service = controller.get();
        AgentServiceTest.settle();

        assertEquals(cc.evrofen.mode.VpnStatus.On, service.vpnStatus());
        assertEquals("the first stage's rate", 2048 * 1024, rateLimit());
        assertEquals(Long.valueOf(2048 * 1024), service.rateLimit());
        // 2048 * 1024 = 2097152 goes into the core's start JSON as rate-limit.
        assertTrue("the core starts with it", Host.evals().contains("\"rate-limit\":2097152"));
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("Lansadex VPN", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("0B/s↑ 0B/s↓", foreground.extras.getString(Notification.EXTRA_TEXT));

        String evals = Host.evals();
        assertTrue(evals, evals.matches("(?s).*pro_action2 Bundle\\[\\{.*trigger=restart.*\\}\\].*"));
        assertTrue(evals.matches("(?s).*pro_action2 Bundle\\[\\{.*session_id=s-0.*\\}\\].*"));
        // Saved session traffic is reset to zero for the new session.
        assertEquals("{\"tx\":0,\"rx\":0}", SharedDataManip.getSharedDataString("lastSessionTraffic"));

        // the tunnel's traffic, taken by the one-second timer, moves the stage, reaches the notification and is persisted
        NativeCore.reportTraffic(150 * MB, 0, MB, 2 * MB);
        AgentServiceTest.settle();
        // Cleared before the timer tick; the check below then expects 150 MB, which is 157286400
        // bytes, to be saved as tx.
        service._trafficNextSaveTime = null;
        Host.idle(1500);
        AgentServiceTest.settle();
        assertEquals(1, service.speedLimitRuleIndex());
        assertEquals(512 * 1024, rateLimit());
        assertTrue(Host.evals().contains("lansadex_sdk2.updateRateLimit: 524288"));
        foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("150.00MB↑ 0B↓", foreground.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals("1.00MB/s↑ 2.00MB/s↓", foreground.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("{\"tx\":157286400,\"rx\":0}", SharedDataManip.getSharedDataString("lastSessionTraffic"));

        Bundle command = new Bundle();
        command.putString("op", "updateRateLimit");
        assertEquals(255, AgentServiceTest.send(service, 254, command).get(0).what);

        controller.destroy();
        Host.evals.reset();
        // After destroy, and with status 2 stored, building a new service must not send
        // pro_action2 again.
        SharedDataManip.setSharedDataInteger("lastConnectStatus", 2);
        service();
        assertFalse("a clean stop is not reported again", Host.evals().contains("pro_action2"));
    }

    // 150 MB gives stage 1, 200 MB stays in stage 1, and 260 MB gives stage 2. With
    // limitSpeedDurationSec 10, a lone saved slice 11 s old falls outside the window, so the stage
    // returns to 0.
    @Test
    public void stagesMoveWithTheSlicesAndReturnAfterTheInterval() throws Exception {
        Host.launch();
        SharedDataManip.setSharedDataString("trafficSpeedLimitRules", RULES);
        VpnService service = service();
        service.addTrafficSlice(150 * MB);
        assertEquals(1, service.speedLimitRuleIndex());
        assertEquals(512 * 1024, rateLimit());

        service.addTrafficSlice(50 * MB);
        assertEquals("the second stage allows 200-100 MB", 1, service.speedLimitRuleIndex());
        service.addTrafficSlice(60 * MB);
        assertEquals(2, service.speedLimitRuleIndex());
        assertEquals(128 * 1024, rateLimit());

        SharedDataManip.mmkv().encode("limitSpeedDurationSec", 10);
        List<Object> slices = new ArrayList<>();
        Map<String, Object> old = new HashMap<>();
        old.put("timeSec", System.currentTimeMillis() / 1000 - 11);
        old.put("trafficByte", 0L);
        slices.add(old);
        service.trafficSlicesSave(slices);
        service.updateRateLimit();
        assertEquals("back to the first stage after limitSpeedDurationSec", 0, service.speedLimitRuleIndex());
        assertEquals(2048 * 1024, rateLimit());
    }

    // With 10 s slices and a last slice 35 s old holding 5 bytes, adding 400 bytes spreads evenly
    // over the slices that span the gap (t0, t0+10, t0+20, t0+30). Each gets 100, so the first
    // ends at 105.
    @Test
    public void trafficSplitsIntoSlicesOverAGap() throws Exception {
        Host.launch();
        SharedDataManip.setSharedDataString("trafficSpeedLimitRules", RULES);
        SharedDataManip.mmkv().encode("limitSpeedSliceTimeSec", 10);
        VpnService service = service();
        long t0 = System.currentTimeMillis() / 1000 - 35;
        List<Object> slices = new ArrayList<>();
        Map<String, Object> last = new HashMap<>();
        last.put("timeSec", t0);
        last.put("trafficByte", 5L);
        slices.add(last);
        service.trafficSlicesSave(slices);

        service.addTrafficSlice(400);
        List<Object> after = service.trafficSlices();
        assertEquals(4, after.size());
        long[] expected = {105, 100, 100, 100};
        for (int i = 0; i < 4; i++) {
            Map<?, ?> slice = (Map<?, ?>) after.get(i);
            assertEquals(t0 + 10L * i, ((Number) slice.get("timeSec")).longValue());
            assertEquals(expected[i], ((Number) slice.get("trafficByte")).longValue());
        }
    }

    // A 10 MB high-speed quota absorbs 4 MB, leaving 6 MB, with no slice and the stage still 0.
    // Once canStartFromSystem is true, the VIP rules apply: 150 MB moves speedLimitRuleIndexVip to
    // 1 at 4096 KB/s.
    @Test
    public void highSpeedQuotaIsConsumedInsteadAndVipUsesItsOwnKeys() throws Exception {
        Host.launch();
        SharedDataManip.setSharedDataString("trafficSpeedLimitRules", RULES);
        SharedDataManip.setSharedDataString("trafficSpeedLimitRulesVip", "[{\"traffic\":100,\"speed\":8192},{\"traffic\":200,\"speed\":4096}]");
        VpnService service = service();
        service.setHighSpeedTrafficByte(10 * MB);
        service.addTrafficSlice(4 * MB);
        assertEquals(6 * MB, service.highSpeedTrafficByte());
        assertTrue(service.trafficSlices().isEmpty());
        assertEquals(2048 * 1024, rateLimit());

        SharedDataManip.setSharedDataBool("canStartFromSystem", true);
        service.addTrafficSlice(150 * MB);
        assertEquals("a VIP does not use the quota", 6 * MB, service.highSpeedTrafficByte());
        assertEquals(1, service.speedLimitRuleIndex());
        assertEquals(4096 * 1024, rateLimit());
        assertEquals(1, SharedDataManip.mmkv().decodeInt("speedLimitRuleIndexVip", -1));
        assertEquals("the non-VIP stage is untouched", -1, SharedDataManip.mmkv().decodeInt("speedLimitRuleIndex", -1));
    }

    // Zero traffic sets _autoStopTime and, about a second later, a warning notification; op
    // autoStopBack clears both. An _autoStopTime already in the past makes the next check stop the
    // service and store notUsedLongTimeStopTimeSec. Within trafficCheckMinsPre only a third
    // argument of 1024 with 2 MB of traffic sets the stop.
    @Test
    public void idleCheckWarnsThenStopsAutoStopBackCancelsAndForcedDisconnectSkipsTheWait() throws Exception {
        Host.launch();
        VpnService service = service();
        Traffic idle = new Traffic(0, 0);

        service.checkIdleTraffic(idle, 1024, 0);
        assertNotNull(service._autoStopTime);
        Host.idle(1100);
        assertEquals("Star VPN", notification(service.notificationIdCheckIdleTraffic).extras.getString(Notification.EXTRA_TITLE));

        Bundle command = new Bundle();
        command.putString("op", "autoStopBack");
        assertEquals(255, AgentServiceTest.send(service, 254, command).get(0).what);
        assertNull("autoStopBack cancels the stop", service._autoStopTime);
        assertNull(notification(service.notificationIdCheckIdleTraffic));
        service.checkIdleTraffic(idle, 1024, 0);
        AgentServiceTest.send(service, 254, command);
        Host.idle(1100);
        assertNull("a warning cancelled before it is due never comes", notification(service.notificationIdCheckIdleTraffic));

        service.checkIdleTraffic(idle, 1024, 0);
        // Moved one second into the past so that the next check finds the stop due.
        service._autoStopTime = Instant.now().plusSeconds(-1);
        service.checkIdleTraffic(idle, 1024, 0);
        Host.idle(1100);
        assertEquals("VPN disconnected", notification(service.notificationIdCheckIdleTraffic).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(SharedDataManip.getSharedDataInteger("notUsedLongTimeStopTimeSec") > 0);

        SharedDataManip.setSharedDataInteger("trafficCheckMinsPre", 60);
        service._autoStopTime = Instant.now();
        AgentServiceTest.send(service, 254, command);
        service.checkIdleTraffic(new Traffic(0, 10 * 1024), 1024 * MB, 0);
        assertNull("inside trafficCheckMinsPre nothing happens", service._autoStopTime);
        service.checkIdleTraffic(new Traffic(0, 2 * MB), 1024 * MB, 1024);
        assertNotNull("past forcedDisconnectKB the stop is announced at once", service._autoStopTime);
    }
}
