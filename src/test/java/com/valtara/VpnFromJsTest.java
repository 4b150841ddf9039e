/*
 * Calls the VPN bridge classes through Cocos2dxJavascriptJavaBridge as the game's JS would, then
 * checks return values and the JS callbacks in Host.evals(). It covers the ignore-host ACL file,
 * VPN permission through VpnService.prepare, socket probes, and the connect flow with its status
 * and traffic callbacks. It also covers the stored execute time, a notification tap at launch and
 * a failed ping.
 */
package com.valtara;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.github.shadowsocks.Core;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.cocos2dx.javascript.GameActivity;
import org.cocos2dx.javascript.Host;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnFromJsTest {
    /**
     * The node JSON is left open at the end so tests append "}" to use it; it has no cipher, speed
     * mode or MTU field.
     */
    private static final String NODE = "{\"name\":\"de1\",\"ip\":\"127.0.0.1\",\"port\":8388,\"pw\":\"pw\",\"individual\":\"\",\"withJavaDnsResolver\":false";

    /**
     * Each bridge call is followed by an idle pass, so any callback it posts is already in the log
     * when js returns.
     */
    private static Object js(String cls, String method, Object... args) throws Exception {
        Object ret = Cocos2dxJavascriptJavaBridge.callStaticMethod(cls, method, args);
        Host.idle(0);
        return ret;
    }

    private static int count(String text) {
        return Host.evals().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test
    public void vpnManipWritesAclAndChecksSockets() throws Exception {
        Host.launch();
        js("com.cocos.game.VpnManip", "pushIgnoreHost", 1, 2, "example.com");
        js("com.cocos.game.VpnManip", "pushIgnoreHost", 2, 2, "example.org");
        String acl = (String) js("com.cocos.game.VpnManip", "aclFilePath");
        // Hosts pushed one at a time are written to the ACL file in push order, joined by
        // semicolons.
        assertEquals("example.com;example.org", new String(Files.readAllBytes(new File(acl).toPath())));

        // VpnService.prepare returning null means VPN permission is already held, and returning an
        // Intent means the user must still be asked.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, js("com.cocos.game.VpnManip", "hasVpnConnectPermission"));
        ShadowVpnService.setPrepareResult(new Intent());
        assertEquals(false, js("com.cocos.game.VpnManip", "hasVpnConnectPermission"));

        // Both probes connect to a loopback listener with a backlog of one and answer 0 on
        // success.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            js("com.cocos.game.VpnManip", "socketConnect", "127.0.0.1", server.getLocalPort(), 2, "onOpen");
            js("com.valtara.VcoreManip", "socketConnect", "127.0.0.1", server.getLocalPort(), 2, "onOpenCore");
            Host.idle(500);
        }
        assertEquals(1, count("onOpen(0);"));
        assertEquals(1, count("onOpenCore(0);"));
        int closed;
        // Binding and then closing a ServerSocket leaves a port nothing listens on, so the probe
        // answers -1.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        js("com.valtara.VcoreManip", "socketConnect", "127.0.0.1", closed, 2, "onClosed");
        Host.idle(500);
        assertEquals(1, count("onClosed(-1);"));
    }

    @Test
    public void connectReportsStatesTrafficExecuteTimeAndRefusals() throws Exception {
        GameActivity activity = Host.launch().get();
        js("com.valtara.VcoreManip", "setVpnStatusUpdatedCallback", "onStatus");
        js("com.valtara.VcoreManip", "setTrafficUpdatedCallback", "onTraffic");

        js("com.valtara.VcoreManip", "reloadConnect", NODE + "}");
        // Before any connect, reloading a node only reports Idle with empty name and extra fields.
        assertEquals(1, count("onStatus(\"Idle\", \"\", \"\");"));

        // With prepare returning an Intent, startConnect asks for permission through
        // startActivityForResult with that action.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        js("com.valtara.VcoreManip", "startConnect", NODE + "}");
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.net.vpn.PREPARE", asked.intent.getAction());
        // Cancelling that request ends as Stopped instead of connecting.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        Host.idle(0);
        assertEquals(1, count("onStatus(\"Stopped\", \"\", \"\");"));

        ShadowVpnService.setPrepareResult(null);
        js("com.valtara.VcoreManip", "startConnect", NODE + "}");
        assertEquals(1, count("onStatus(\"Connected\", \"de1\", \"null\");"));
        // The node gave no cipher, speed mode or MTU, so the logged profile shows the values
        // filled in for them.
        assertTrue(ShadowLog.getLogsForTag("VcoreManip").stream().anyMatch(log -> log.msg.startsWith("Profile.toJson:")
                && log.msg.contains("\"method\":\"chacha20-ietf\"") && log.msg.contains("\"speed_mode\":\"Normal\"") && log.msg.contains("\"mtu\":0")));

        // Traffic reported through Core reaches the traffic callback with its four numbers in the
        // same order.
        Core.reportTraffic(1024, 2048, 10240, 20480);
        assertEquals(1, count("onTraffic(1024, 2048, 10240, 20480);"));

        js("com.valtara.VcoreManip", "reloadConnect", "{\"ip\":\"127.0.0.1\"}");
        // The count stays at 1: a node with only an ip does not lead to another Connected report.
        assertEquals("a node without its required fields does not reload", 1, count("onStatus(\"Connected\", \"de1\", \"null\");"));

        js("com.valtara.VcoreManip", "writeExecuteTime", 60000);
        js("com.valtara.VcoreManip", "addExecuteTime", 30000);
        // While connected, adding 30000 to the written 60000 reads back as 90000.
        assertEquals("renewed while connected", 90000L, js("com.valtara.VcoreManip", "readExecuteTime"));

        js("com.valtara.VcoreManip", "disConnect");
        assertEquals(1, count("onStatus(\"Stopped\", \"de1\", \"null\");"));

        js("com.valtara.VcoreManip", "writeExecuteTime", -5);
        // A negative execute time reads back as 0.
        assertEquals(0L, js("com.valtara.VcoreManip", "readExecuteTime"));
        js("com.valtara.VcoreManip", "addExecuteTime", 60000);
        assertEquals("rewritten while stopped", 60000L, js("com.valtara.VcoreManip", "readExecuteTime"));
    }

    @Test
    public void notificationTapIsCountedAtStart() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("notification_display_state", 2).putExtra("notification_display_sessionid", "s1");
        Robolectric.buildActivity(GameActivity.class, intent).setup();
        // Either key order is accepted because the test does not rely on the order in which Bundle
        // prints its entries; the state read back is 5 although the intent carried 2.
        assertTrue(Host.evals().contains("show_notification Bundle[{notification_display_state=5, notification_display_sessionid=s1}]")
                || Host.evals().contains("show_notification Bundle[{notification_display_sessionid=s1, notification_display_state=5}]"));
    }

    @Test
    public void pingOfAnUnknownHostAnswersMinusOne() throws Exception {
        Host.launch();
        // Names under .invalid never resolve, so the ping answers -1; Host.idle(3000) leaves time
        // for the lookup to fail.
        js("com.valtara.VcoreManip", "ping", "no-such-host.invalid", 1, 1, "onPing");
        Host.idle(3000);
        assertEquals(1, count("onPing(-1);"));
    }
}
