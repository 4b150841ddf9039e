/*
 * Launches the game activity under Robolectric and calls app methods by class path and name
 * through Cocos2dxJavascriptJavaBridge.callStaticMethod. It checks their return values and
 * searches the standard output that Host records for the JavaScript callback text they produce.
 * Each bridge call is followed by a single idle pass so that work posted to the main looper has
 * run before the assertions. The cases cover hashing and app info, clipboard and toast, network
 * state, the time offset, saving base64 image data, deep links, back press routing and the
 * permission request flow.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.manager.SDKManager;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Returns the bridge's result unchanged. The idle(0) call afterwards advances the main looper
     * once, so callbacks posted by the called method are already in Host.evals() when the caller
     * asserts.
     */
    private static Object js(String cls, String method, Object... args) throws Exception {
        Object ret = Cocos2dxJavascriptJavaBridge.callStaticMethod(cls, method, args);
        Host.idle(0);
        return ret;
    }

    @Test
    public void utilitiesAnswerFromDeviceAndApp() throws Exception {
        Host.launch();
        // The expected values are the usual lower-case hex MD5 and SHA-1 digests of "hello".
        assertEquals("5d41402abc4b2a76b9719d911017c592", js("com/manager/SDKManager", "md5", "hello"));
        assertEquals("aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d", js("com/manager/SDKManager", "sha1Encrypt", "hello"));
        assertEquals("1.0.0", js("com/manager/SDKManager", "getVersionName"));
        assertEquals("Lansadex VPN", js("com/manager/SDKManager", "getAppName"));

        js("com/manager/SDKManager", "setPrimaryClip", "copied");
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", cm.getPrimaryClip().getItemAt(0).getText());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mapping TYPE_MOBILE to null in the shadow leaves no mobile network info, and the bridge
        // call must then report false.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals("no mobile radio, no mobile data", false, js("com/manager/SDKManager", "isMobileDataEnable"));

        SDKManager.setDeltaTimeSec(100);
        // The delta of 1 absorbs a second boundary crossed between the two clock reads. For
        // example, if now/1000 is 1000, the expected value is 1100, and a curTimeSec of 1101 still
        // passes.
        assertEquals(System.currentTimeMillis() / 1000 + 100, SDKManager.curTimeSec(), 1);

        // Base64 image data. The first save passes it with a data:image/png;base64, prefix and
        // must succeed. The last save passes the same text without the prefix and must return
        // false.
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==";
        assertEquals(true, js("com/manager/SDKManager", "saveBase64ImageToPhoto", "data:image/png;base64," + png));
        // Only the first broadcast of the application is inspected, so the save must be the first
        // thing to broadcast after launch.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertEquals(false, js("com/manager/SDKManager", "saveBase64ImageToPhoto", png));

        js("org/cocos2dx/javascript/GameActivity", "getAllInstalledAppInfo", "onApp");
        // Only the start of the callback is checked: the named function with 1, 1 and the opening
        // quote of a string argument.
        assertTrue(Host.evals().contains("onApp(1, 1, \""));
    }

    @Test
    public void deepLinkIsReadOnce() throws Exception {
        ActivityController<GameActivity> controller = Host.launch();
        // newIntent delivers the link to the running activity. The first read returns the id query
        // value, and the second returns empty because the argument is consumed by the read.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lansadex://open?id=42")));
        assertEquals("42", js("org/cocos2dx/javascript/GameActivity", "getDeeplinkArg"));
        assertEquals("", js("org/cocos2dx/javascript/GameActivity", "getDeeplinkArg"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lansadex://open")));
        // A link with no id query comes back as the whole URI.
        assertEquals("lansadex://open", js("org/cocos2dx/javascript/GameActivity", "getDeeplinkArg"));
    }

    @Test
    public void backPressGoesToJavaScriptOnlyWithCallback() throws Exception {
        GameActivity activity = Host.launch().get();
        js("org/cocos2dx/javascript/GameActivity", "setBackPressedCallBack", "onBack");
        // With a callback registered, back press must call onBack() in JavaScript and leave the
        // activity running.
        activity.onBackPressed();
        assertTrue(Host.evals().contains("onBack();"));
        assertFalse(activity.isFinishing());

        // A null callback restores the default back behaviour, which finishes the activity.
        GameActivity.setBackPressedCallBack(null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionRequestReportsGrantAndDenial() throws Exception {
        GameActivity activity = Host.launch().get();
        js("com/manager/SDKManager", "startRequestPermissions", "onPerm");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The requested permissions pass through a TreeSet, so request order and duplicates don't
        // matter. The expected array is written in that sorted order.
        assertArrayEquals("the app's own and the modules' permissions",
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new java.util.TreeSet<>(java.util.Arrays.asList(request.requestedPermissions)).toArray());
        // A fresh int array is all zeros, which is PERMISSION_GRANTED, so only the second
        // permission is denied. That single denial must produce a false callback while requesting
        // stays allowed.
        int[] results = new int[request.requestedPermissions.length];
        results[1] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertTrue(Host.evals().contains("onPerm(false);"));
        assertTrue(SDKManager.isCanRequestPermission());

        // Once every requested permission is granted, a new request must answer true through the
        // new callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        js("com/manager/SDKManager", "startRequestPermissions", "onPermAgain");
        assertTrue(Host.evals().contains("onPermAgain(true);"));
    }
}
