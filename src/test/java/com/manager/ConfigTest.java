/*
 * Tests how SDKManager picks a config section among keys qualified by channel, version name and
 * country, and how it fetches and drops the server config. The first test removes the winning key
 * at each step to expose the order of precedence. The second serves a valid config and then an
 * unparsable one from a local HTTP server.
 */
package com.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.cocos2dx.javascript.GameApplication;
import org.cocos2dx.javascript.Host;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    /**
     * Channel plus version beats channel alone, which beats version, which beats the plain key.
     * Once the operator is set, the key with all three qualifiers wins, channel still beats
     * country, and country beats the plain key.
     */
    @Test
    public void cfgKeysGoFromChannelAndVersionToPlain() throws Exception {
        Host.launch();
        SDKManager manager = SDKManager.getInstance();
        JSONObject cfg = new JSONObject()
                .put("Ad", new JSONObject().put("k", "plain"))
                .put("Ad:countryIR", new JSONObject().put("k", "country"))
                .put("Ad:versionName(1.0.0)", new JSONObject().put("k", "version"))
                .put("Ad:channelID(google)", new JSONObject().put("k", "channel"))
                .put("Ad:channelID(google):versionName(1.0.0)", new JSONObject().put("k", "channelVersion"))
                .put("Ad:channelID(google):versionName(1.0.0):countryIR", new JSONObject().put("k", "all"));
        // Each pass checks the current winner and then removes it, so the next most specific key
        // must win.
        String[] expected = {"channelVersion", "channel", "version", "plain"};
        String[] keys = {"Ad:channelID(google):versionName(1.0.0)", "Ad:channelID(google)", "Ad:versionName(1.0.0)", "Ad"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], manager.getCfg(cfg, "Ad").getString("k"));
            cfg.remove(keys[i]);
        }
        // Only country-qualified keys are left and no network operator is set yet, so nothing
        // matches and getCfg returns null.
        assertNull(manager.getCfg(cfg, "Ad"));

        cfg.put("Ad", new JSONObject().put("k", "plain"));
        cfg.put("Ad:channelID(google)", new JSONObject().put("k", "channel"));
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Setting this network operator makes the countryIR qualifier match.
        shadowOf(tm).setNetworkOperator("43211");
        assertEquals("all", manager.getCfg(cfg.put("Ad:channelID(google):versionName(1.0.0):countryIR",
                new JSONObject().put("k", "all")), "Ad").getString("k"));
        cfg.remove("Ad:channelID(google):versionName(1.0.0):countryIR");
        assertEquals("channel", manager.getCfg(cfg, "Ad").getString("k"));
        cfg.remove("Ad:channelID(google)");
        assertEquals("country", manager.getCfg(cfg, "Ad").getString("k"));
    }

    @Test
    public void serverCfgLoadsFromConfiguredUrlAndFailsSoft() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cfg", exchange -> {
            // The served key has a channel qualifier, yet it is read back below as plain
            // "AdManager", so the server config is resolved by the same qualifier rules.
            byte[] body = "{\"AdManager:channelID(google)\":{\"interval\":30}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/bad", exchange -> {
            // Eight bytes is the length of "not json", a body that cannot parse.
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("not json".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            Host.launch();
            GameApplication app = (GameApplication) RuntimeEnvironment.getApplication();
            SDKManager.getInstance().getLocalCfg("SDKManager").put("serverCfgUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/cfg");
            // loadServerCfg fetches the URL set in SDKManager's local config and passes the result
            // to the callback; Host.idle(1000) gives the request time to finish.
            app.loadServerCfg(SDKManager.sLoadServerCfgCallback);
            Host.idle(1000);
            assertEquals(30, SDKManager.getInstance().getServerCfg("AdManager").getInt("interval"));

            SDKManager.getInstance().getLocalCfg("SDKManager").put("serverCfgUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/bad");
            app.loadServerCfg(SDKManager.sLoadServerCfgCallback);
            Host.idle(1000);
            // An unparsable response leaves no AdManager server config, even though a valid one
            // was loaded just before.
            assertNull(SDKManager.getInstance().getServerCfg("AdManager"));
        } finally {
            server.stop(0);
        }
    }
}
