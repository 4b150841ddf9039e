/*
 * Checks that the app's analytics, remote config, Firestore, tracing and install referrer code
 * reach the Firebase calls, by searching the captured standard output for logged calls and
 * JavaScript callbacks. Remote config and Firestore data are read from JSON files whose paths the
 * tests put in the system properties firebase.remoteconfig and firebase.firestore. Each case
 * asserts both the success callbacks and the codes reported for absent, missing or unparseable
 * data.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;

import cc.evrofen.tracing.TracingSystem;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;
import com.statistics.StatisticsManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseModulesTest {
    /**
     * Drops the bridge result and runs one idle pass so that posted callbacks are recorded before
     * the caller asserts.
     */
    private static void js(String cls, String method, Object... args) throws Exception {
        Cocos2dxJavascriptJavaBridge.callStaticMethod(cls, method, args);
        Host.idle(0);
    }

    /**
     * Writes the JSON as UTF-8 to a new temp file and returns its path, for use as a system
     * property value.
     */
    private static String file(String json) throws Exception {
        File file = File.createTempFile("firebase", ".json");
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        return file.getPath();
    }

    @Test
    public void eventsReachAnalytics() throws Exception {
        Host.launch();
        StatisticsManager.sendArgsEventByMap("connect", Map.of("node", "de1"));
        // The map argument is expected to be logged as a Bundle holding the same pairs.
        assertTrue(Host.evals().contains("FirebaseAnalytics.logEvent: connect Bundle[{node=de1}]"));
        js("com.gallaZo.FirebaseAnalyticsManip", "setUserProperty", "vip", "1");
        assertTrue(Host.evals().contains("FirebaseAnalytics.setUserProperty: vip=1"));
    }

    @Test
    public void remoteConfigAnswersDefaultsThenFetchedValues() throws Exception {
        Host.launch();
        // Before any fetch, the servers key reads as the string "[]", and an array lookup on it
        // reports 0, 0.
        assertEquals("[]", com.talneZa.FirebaseRemoteConfigManip.getString("servers"));
        js("com.talneZa.FirebaseRemoteConfigManip", "getMetaArray", "servers", false, "onEmpty");
        assertTrue(Host.evals().contains("onEmpty(0, 0);"));

        // With no data file property set, a fetch must report -1.
        System.clearProperty("firebase.remoteconfig");
        js("com.talneZa.FirebaseRemoteConfigManip", "fetchAndActivate", "onNoServer");
        assertTrue(Host.evals().contains("onNoServer(-1);"));

        // The servers value is itself a JSON string holding an object with a two-entry list. That
        // nesting is what the path servers.list has to reach into.
        System.setProperty("firebase.remoteconfig", file("{\"servers\": \"{\\\"list\\\": [\\\"de1\\\", \\\"us2\\\"]}\"}"));
        js("com.talneZa.FirebaseRemoteConfigManip", "fetchAndActivate", "onFetched");
        // Two fetches in a row: the first must report 1 and the second 0.
        js("com.talneZa.FirebaseRemoteConfigManip", "fetchAndActivate", "onFetchedAgain");
        assertTrue(Host.evals().contains("onFetched(1);"));
        assertTrue(Host.evals().contains("onFetchedAgain(0);"));
        List<Boolean> fetched = new ArrayList<>();
        // The Java variant hands the task to a plain listener. The list collects isSuccessful, so
        // a single completion shows as [true].
        com.talneZa.FirebaseRemoteConfigManip.fetchAndActivateByOnCompleteListener(task -> fetched.add(task.isSuccessful()));
        Host.idle(0);
        assertEquals("the Java listener gets the task", "[true]", fetched.toString());
        js("com.talneZa.FirebaseRemoteConfigManip", "getMetaArray", "servers.list", true, "onServer");
        // Only the callback for the second of the two list entries is checked: 2 of 2 with its
        // encoded value, the same numbering as onAll(1, 2, …) and onAll(2, 2, …) below.
        assertTrue(Host.evals().contains("onServer(2, 2, \"dXMy\");"));
        js("com.talneZa.FirebaseRemoteConfigManip", "getMetaArray", "servers.missing", false, "onMissing");
        // A path that does not resolve reports 0, 0, the same as the empty key above.
        assertTrue(Host.evals().contains("onMissing(0, 0);"));
    }

    @Test
    public void firestoreListsDocumentsAndReportsMissingAndFailure() throws Exception {
        Host.launch();
        System.setProperty("firebase.firestore", file("{\"notices\": {\"n1\": {\"t\": \"a\"}, \"n2\": {\"t\": \"b\"}}}"));
        js("com.talmeVio.FirebaseFirestoreManip", "getAllDocument", "notices", "onAll");
        // Each document comes back as its own callback with its position, the total, its id and
        // its encoded content.
        assertTrue(Host.evals().contains("onAll(1, 2, \"n1\", \"eyJ0IjoiYSJ9\");"));
        assertTrue(Host.evals().contains("onAll(2, 2, \"n2\", \"eyJ0IjoiYiJ9\");"));
        js("com.talmeVio.FirebaseFirestoreManip", "getDocument", "notices", "n2", "onDoc");
        assertTrue(Host.evals().contains("onDoc(0, \"eyJ0IjoiYiJ9\");"));
        js("com.talmeVio.FirebaseFirestoreManip", "getDocument", "notices", "n9", "onNone");
        // A missing document reports -1, and a collection absent from the file reports 0, 0.
        assertTrue(Host.evals().contains("onNone(-1);"));
        js("com.talmeVio.FirebaseFirestoreManip", "getAllDocument", "empty", "onEmpty");
        assertTrue(Host.evals().contains("onEmpty(0, 0);"));

        // Unparseable data must give the same codes as absent data: 0, 0 for the list call and -1
        // for the single read.
        System.setProperty("firebase.firestore", file("not json"));
        js("com.talmeVio.FirebaseFirestoreManip", "getAllDocument", "notices", "onFail");
        js("com.talmeVio.FirebaseFirestoreManip", "getDocument", "notices", "n1", "onDocFail");
        assertTrue(Host.evals().contains("onFail(0, 0);"));
        assertTrue(Host.evals().contains("onDocFail(-1);"));
    }

    @Test
    public void tracingReachesPerformanceAnalyticsAndCrashlytics() {
        Host.launch();
        TracingSystem.Span span = TracingSystem.createSpan("connect");
        span.start();
        span.setValue("node", "de1");
        span.incrementMetric("retries", 2);
        // Increments add up, 2 then 1, and the result must be logged as retries=3 beside the
        // string attribute.
        span.incrementMetric("retries", 1);
        span.stop();
        assertTrue(Host.evals().contains("Trace: connect "));
        assertTrue(Host.evals().contains("{node=de1, retries=3}"));

        TracingSystem.HttpSpan http = TracingSystem.createHttpSpan("http://127.0.0.1/cfg", "GET");
        http.start();
        http.setResponseCode(200);
        http.setExecuteResult("ok");
        http.stop();
        // The response code stays readable after stop. The logged line carries the method, the
        // URL, and a map with the code and the result.
        assertEquals(Integer.valueOf(200), http.getResponseCode());
        assertTrue(Host.evals().contains("HttpMetric: GET http://127.0.0.1/cfg "));
        assertTrue(Host.evals().contains("{responseCode=200, result=ok}"));

        TracingSystem.logEvent("vpn_stop", Map.of("reason", "user"));
        assertTrue(Host.evals().contains("FirebaseAnalytics.logEvent: vpn_stop Bundle[{reason=user}]"));
        // The exception is expected to appear as its toString after the crash record prefix.
        TracingSystem.logException("connect", new IllegalStateException("boom"));
        assertTrue(Host.evals().contains("FirebaseCrashlytics.recordException: java.lang.IllegalStateException: boom"));
    }

    @Test
    public void referrerFromPlayStoreReachesStatistics() {
        // Seconds taken before the referrer is installed and the app launched. Both timestamps in
        // the event must lie within 1 of this value.
        long start = System.currentTimeMillis() / 1000;
        // The %26 in the supplied referrer must appear decoded as & in the logged installReferrer.
        GetInstallReferrerService.install("utm_source=test%26utm_medium=cpc");
        Host.launch();
        // The pattern escapes [ and { of the Bundle text and captures the two timestamps as groups
        // 1 and 2. installVersion must match the version name that BridgeTest also reads.
        Matcher event = Pattern.compile("logEvent: referrer Bundle\\[\\{installBeginSeconds=(\\d+), referrerClickSeconds=(\\d+), "
                + "installReferrer=utm_source=test&utm_medium=cpc, installVersion=1.0.0}]").matcher(Host.evals());
        assertTrue(event.find());
        assertEquals(start, Long.parseLong(event.group(1)), 1);
        assertEquals(start, Long.parseLong(event.group(2)), 1);
    }
}
