/*
 * Tests the Play billing bridge in GooglepayManip as JS would use it, reading each answer from the
 * JS callback text. The product list comes from a JSON file named by the play.billing.products
 * property. Availability and given purchases are switched through PlayStore. Purchase checks go to
 * a local HTTP server that issues an access token and echoes each request. Product payloads in
 * answers are Base64 of the product JSON without line wrapping.
 */
package com.fennotec;

import static org.junit.Assert.*;

import android.util.Base64;

import com.android.billingclient.api.PlayStore;
import com.manager.SDKManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.cocos2dx.javascript.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglepayTest {
    /**
     * Uses the same occurrence count as the ad tests: with a limit of -1, N matches give N+1
     * pieces.
     */
    private static int count(String text) {
        return Host.evals().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /**
     * Writes one subscription and one in-app product to a temp file and names it in a system
     * property; the test calls this before Host.launch.
     */
    private static void products() throws Exception {
        File file = File.createTempFile("products", ".json");
        Files.write(file.toPath(), ("[{\"productId\":\"vip_month\",\"type\":\"subs\",\"price\":\"$4.99\"},"
                + "{\"productId\":\"time_pack\",\"type\":\"inapp\",\"price\":\"$0.99\"}]").getBytes(StandardCharsets.UTF_8));
        System.setProperty("play.billing.products", file.getPath());
    }

    @Test
    public void skuDetailsPayAndPurchasesAnswerUnpaid() throws Exception {
        products();
        Host.launch();
        GooglepayManip.querySkuDetailsAsync("[\"vip_month\", \"time_pack\"]", "subs", "onSku");
        GooglepayManip.querySkuDetailsAsync("[\"time_pack\"]", "inapp", "onSku");
        Host.idle(0);
        assertEquals(1, count("onSku(1, 1, \"" + Base64.encodeToString("{\"productId\":\"vip_month\",\"type\":\"subs\",\"price\":\"$4.99\"}".getBytes(), Base64.NO_WRAP) + "\");"));
        // There are two answers in all, one per query, and the exact vip_month payload appears
        // once, so the subs query answered with vip_month alone.
        assertEquals(2, count("onSku(1, 1,"));
        GooglepayManip.querySkuDetailsAsync("[\"no_such_sku\"]", "inapp", "onNoSku");
        Host.idle(0);
        // An unknown SKU answers zeros and an empty payload.
        assertEquals(1, count("onNoSku(0, 0, \"\");"));

        GooglepayManip.startPay("vip_month", "subs", "onPay");
        Host.idle(0);
        assertEquals(1, count("onPay(\"vip_month\", 1, \"\");"));
        GooglepayManip.startPay("no_such_sku", "inapp", "onPay");
        Host.idle(0);
        assertEquals("an unknown SKU ends as ITEM_UNAVAILABLE", 1, count("onPay(\"no_such_sku\", 4, \"\");"));

        GooglepayManip.queryPurchasesAsync("inapp", "onPurchases");
        GooglepayManip.queryPurchasesAsyncByOriginal("inapp", "onOriginal");
        Host.idle(0);
        // With no purchases given, both query styles answer zeros and empty strings.
        assertEquals(1, count("onPurchases(0, 0, 0, \"\", \"\");"));
        assertEquals(1, count("onOriginal(0, 0, 0, \"\", \"\");"));

        org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge.callStaticMethod("com.fennotec.GooglepayManip", "getAdvertisingIdInfo", "onAdId");
        Host.idle(300);
        // The answer must be a 36-character id of hex digits and dashes followed by false.
        assertTrue(Host.evals().matches("(?s).*onAdId\\(\"[0-9a-f-]{36}\", false\\);.*"));
    }

    @Test
    public void unavailableBillingAnswersItsCode() throws Exception {
        // Availability is switched off before launch, and the finally block turns it back on
        // because setAvailable is a static switch that later tests would otherwise inherit.
        PlayStore.setAvailable(false);
        try {
            Host.launch();
            GooglepayManip.startPay("vip_month", "subs", "onPay");
            GooglepayManip.queryPurchasesAsync("subs", "onPurchases");
            Host.idle(0);
            // While billing is unavailable, startPay answers -1 and queryPurchasesAsync answers 3.
            assertEquals(1, count("onPay(\"vip_month\", -1, \"\");"));
            assertEquals(1, count("onPurchases(3, 0, 0, \"\", \"\");"));
        } finally {
            PlayStore.setAvailable(true);
        }
    }

    @Test
    public void givenPurchasesAreConsumedOrAcknowledgedAndCheckedWithTheServer() throws Exception {
        // keytool from the running JDK writes a PKCS12 file holding one 2048-bit RSA key pair,
        // which is later given as p12FilePath.
        File p12 = new File(Files.createTempDirectory("p12").toFile(), "key.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "privatekey", "-keyalg", "RSA",
                "-keysize", "2048", "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "notasecret", "-keypass", "notasecret",
                "-dname", "CN=test").redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());

        // Port 0 lets the system pick a free loopback port, which is read back below to build
        // rootUrl.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The /token path returns a bearer token. Any other path returns a subscription
            // purchase that echoes the request path and Authorization header, so the test can see
            // where the check went and with which token.
            String body = path.equals("/token") ? "{\"access_token\":\"local-token\",\"token_type\":\"Bearer\",\"expires_in\":3600}"
                    : "{\"kind\":\"androidpublisher#subscriptionPurchase\",\"orderId\":\"GPA.1\",\"path\":\"" + path + "\",\"auth\":\""
                    + exchange.getRequestHeaders().getFirst("Authorization") + "\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            Host.launch();
            // Pointing rootUrl at the local server sends both the token request and the purchase
            // check there.
            SDKManager.getInstance().getLocalCfg("GooglepayManip").put("p12FilePath", p12.getPath())
                    .put("rootUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");

            String pkg = SDKManager.getPackgeName();
            PlayStore.givePurchase("{\"packageName\":\"" + pkg + "\",\"productId\":\"vip_month\",\"purchaseToken\":\"sub-token\",\"purchaseState\":0}", "subs");
            PlayStore.givePurchase("{\"packageName\":\"" + pkg + "\",\"productId\":\"time_pack\",\"purchaseToken\":\"inapp-token\",\"purchaseState\":0}", "inapp");
            // After two idle passes the subscription must have been acknowledged and the in-app
            // purchase consumed.
            Host.idle(0);
            Host.idle(0);
            assertEquals("a subscription can't be consumed and is acknowledged", 1, count("PlayBilling.acknowledged: sub-token"));
            assertEquals(1, count("PlayBilling.consumed: inapp-token"));

            GooglepayManip.queryPurchasesAsync("subs", "onPurchases");
            GooglepayManip.queryPurchasesAsync("inapp", "onConsumed");
            Host.idle(0);
            // A consumed in-app purchase no longer appears in a query.
            assertEquals(1, count("onConsumed(0, 0, 0, \"\", \"\");"));
            // The regex keeps the second string argument of the subs answer, which is Base64 of
            // the server's response.
            String line = Host.evals().replaceAll("(?s).*onPurchases\\(0, 1, 1, \"([^\"]*)\", \"([^\"]*)\"\\);.*", "$2");
            String serverCheck = new String(Base64.decode(line, Base64.DEFAULT), StandardCharsets.UTF_8);
            // The decoded response shows the check used the v3 subscription path for this package,
            // product and token, and sent the token from /token.
            assertTrue(serverCheck, serverCheck.contains("/androidpublisher/v3/applications/" + pkg + "/purchases/subscriptions/vip_month/tokens/sub-token"));
            assertTrue(serverCheck, serverCheck.contains("Bearer local-token"));
        } finally {
            server.stop(0);
        }
    }
}
