/*
 * Hosts the Cocos2d-x game in one activity that forwards each lifecycle, result and configuration
 * callback to SDKWrapper and SDKManager. It also shows a splash overlay with a Lottie animation
 * until hideSplash is called. Deep-link and back-key state live in static fields that the static
 * helpers read and set. Static once-only flags make each lifecycle statistics event fire at most
 * once per process. onCreate and onDestroy skip all setup and teardown when this instance is not
 * the task root.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.manager.SDKManager;
import com.statistics.StatisticsManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;

public class GameActivity extends Cocos2dxActivity{
    private static final String TAG = "GameActivity";

    /**
     * Set only by a task-root onCreate. showSplash and hideSplash dereference it, so they must not
     * run before that.
     */
    public static GameActivity ccActivity;
    /**
     * Pending deep-link value from the latest intent. It is held until getDeeplinkArg consumes it.
     */
    private static String mDeeplinkArg = null;
    /**
     * Name of a script function. While it is non-null, the back key calls that function instead of
     * the default handling.
     */
    private static String mBackPressedCallBack = null;

    /**
     * These flags are static, so they survive activity recreation within the process. Each
     * lifecycle event is therefore reported once per process, not once per activity instance.
     */
    private static boolean firstEnterFlag_onCreate = true;
    private static boolean firstEnterFlag_onDestroy = true;
    private static boolean firstEnterFlag_onRestart = true;
    private static boolean firstEnterFlag_onPause = true;
    private static boolean firstEnterFlag_onResume = true;
    private static boolean firstEnterFlag_onCreateView = true;
    private static boolean firstEnterFlag_onStart = true;
    private static boolean firstEnterFlag_onStop = true;

    /**
     * Built lazily by the first showSplash and reused by later calls.
     */
    private static RelativeLayout sSplashRelativeLayout;

    /**
     * Renders the drawable at its intrinsic size into a bitmap, encodes it as PNG, and returns it
     * as single-line base64. It returns "" for null, for drawables without a positive intrinsic
     * size (for example plain colour drawables), or when encoding throws.
     */
    public static String drawableToBase64(Drawable drawable)  {
        if (null == drawable || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return "";
        }

        // A drawable that may be transparent needs an alpha channel (ARGB_8888). An opaque one
        // fits RGB_565 at half the memory per pixel.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888 : Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // Without bounds the drawable has zero size and draws nothing onto the canvas.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        ByteArrayOutputStream baos = null;
        try
        {
            baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            baos.flush();
            baos.close();
            byte[] bitmapBytes = baos.toByteArray();
            return Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        } finally {
            if (baos != null) {
                try {
                    baos.flush();
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * Builds one JSON object string per non-system app, then sends each to the script as
     * callBack(index, total, "base64"). The index is 1-based. With three apps the calls are
     * callBack(1, 3, ...), callBack(2, 3, ...) and callBack(3, 3, ...). With no such apps the
     * callback is never invoked. An exception is only printed: if it occurs while building,
     * nothing is sent; if it occurs while sending, the later records are dropped.
     */
    public static void getAllInstalledAppInfo(String callBack) {
        try {
            List<String> appInfos = new ArrayList();
            PackageManager pm = SDKManager.getInstance().getContext().getPackageManager();

            List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
            ApplicationInfo applicationInfo;
            for (PackageInfo packageInfo : packageInfos) {
                applicationInfo = packageInfo.applicationInfo;
                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)  // Skip system applications
                    continue;
                String packageName = applicationInfo.packageName;
                String appName = pm.getApplicationLabel(applicationInfo).toString();
                Drawable iconDrawable = pm.getApplicationIcon(applicationInfo);
                // JSONObject.quote escapes and wraps the label, since labels can contain quotes.
                // Package names and base64 text are inserted unquoted-escaped because their
                // characters need no JSON escaping.
                appInfos.add(String.format(Locale.US, "{\"appName\":%s, \"packageName\":\"%s\", \"icon\":\"%s\"}", JSONObject.quote(appName),packageName,drawableToBase64(iconDrawable)));
            }

            for (int i = 0; i < appInfos.size(); i++)
            {
                // Base64 of the UTF-8 bytes lets the JSON sit inside a double-quoted script string
                // literal without any escaping.
                String str = Base64.encodeToString(appInfos.get(i).getBytes("utf-8"), Base64.NO_WRAP);
                String jsStr = String.format(Locale.US, "%s(%d, %d, \"%s\");", callBack, i + 1, appInfos.size(), str);
                SDKManager.getInstance().evalString(jsStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One-shot read: it returns the pending value, or "" if there is none, and clears it so the
     * same link is not handled twice. For example, after a link sets "42", the first call returns
     * "42" and the next returns "".
     */
    public static String getDeeplinkArg(){
        String ret = mDeeplinkArg;
        if (null == ret)
        {
            ret = "";
        }
        mDeeplinkArg = null;
        return ret;
    }

    /**
     * Posts to the UI thread because views may only be changed there. It does nothing if the
     * splash was never shown, and it closes the animation under the same "show_splash" name that
     * showSplash starts.
     */
    public static void hideSplash()
    {
        ccActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "hideSplash");
                if (sSplashRelativeLayout != null)
                {
                    sSplashRelativeLayout.setVisibility(View.GONE);
                    com.lottie.LottieManip.close("show_splash");
                }
            }
        });
    }

    /**
     * Passing null restores the default back-key path.
     */
    public static void setBackPressedCallBack(String backPressedCallBack)
    {
        mBackPressedCallBack = backPressedCallBack;
        Log.e(TAG, "setBackPressedCallBack:" + mBackPressedCallBack);
    }

    /**
     * The first call creates a full-screen overlay holding an image stretched with FIT_XY and adds
     * it over the content. Later calls only make that overlay visible again. Each call then starts
     * the "show_splash" animation.
     */
    private static void showSplash()
    {
        ccActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "showSplash");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                if (sSplashRelativeLayout == null)
                {
                    sSplashRelativeLayout = new RelativeLayout(ccActivity);
                    ccActivity.addContentView(sSplashRelativeLayout, params);
                    ImageView helloWorldView = new ImageView(ccActivity);
                    helloWorldView.setImageResource(R.drawable.hello);
                    helloWorldView.setScaleType(ImageView.ScaleType.FIT_XY);
                    sSplashRelativeLayout.addView(helloWorldView, params);
                }

                sSplashRelativeLayout.setVisibility(View.VISIBLE);

                com.lottie.LottieManip.show("{\"animName\":\"show_splash\", \"repeatCount\":0, " +
                        "\"scale\":0.05, \"showDelayTimeMs\":1500, \"posJson\":{}}", null);
            }
        });
    }

    /**
     * Prefers the "id" query parameter and falls back to the whole URI string. For example, a URI
     * ending in ?id=7 stores "7", while a URI with no id stores the full URI text. A null intent,
     * or one without data, leaves the previous pending value untouched.
     */
    public static void updateDeeplinkArg(Intent intent){
        if(intent == null) {
            return;
        }
        String action = intent.getAction();
        Log.e(TAG, "action:" + action);
        if (intent != null) {
            // Handle deep link data
            Uri data = intent.getData();
            Log.e(TAG, "Uri data:" + data);
            if (data != null) {
                // Get query parameter from deep link
                mDeeplinkArg = data.getQueryParameter("id");

                if (mDeeplinkArg == null)
                {
                    mDeeplinkArg = data.toString();
                }

                Log.e(TAG, "mDeeplinkArg:" + mDeeplinkArg);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
        SDKManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With a callback registered, it evaluates "name();" (for example "onBack();") and skips
     * super, so the activity does not finish and neither SDK layer sees the key.
     */
    @Override
    public void onBackPressed() {
        if (mBackPressedCallBack != null)
        {
            String jsStr = String.format(Locale.US, "%s();", mBackPressedCallBack);
            Log.e(TAG, "onBackPressed:" + jsStr);
            SDKManager.getInstance().evalString(jsStr);
        }
        else {
            SDKWrapper.getInstance().onBackPressed();
            SDKManager.getInstance().onBackPressed();

            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Both SDK layers see the new configuration before super handles it.
        SDKWrapper.getInstance().onConfigurationChanged(newConfig);
        SDKManager.getInstance().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-root instance returns right after super, so it never sets ccActivity, initialises
        // the SDKs or shows the splash.
        if (!this.isTaskRoot()) {
            return;
        }
        // Must be assigned before showSplash, which dereferences it.
        ccActivity = this;
        Loading.init(this);
        com.cocos.game.Loading.init(this);
        SDKWrapper.getInstance().init(this);
        SDKManager.getInstance().activityInit(this, GameActivity.class);

        showSplash();
        // Reads the link the activity was launched with. Links arriving later come through
        // onNewIntent.
        updateDeeplinkArg(getIntent());
        if (firstEnterFlag_onCreate)
        {
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("function", "GameActivity_onCreate");
            StatisticsManager.sendArgsEventByMap("AppLifeCycle",paramsMap);
            firstEnterFlag_onCreate = false;
        }

        com.cocos.game.ReportReferrer.report(ccActivity);
    }

    /**
     * Requests 8-bit red, green, blue and alpha with a 16-bit depth buffer and an 8-bit stencil
     * buffer. The translucent format and top Z order let transparent areas of the GL frame show
     * what lies behind the surface.
     */
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);

        // configChooser
        glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        glSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        glSurfaceView.setZOrderOnTop(true);
        SDKWrapper.getInstance().setGLSurfaceView(glSurfaceView, this);
        if (firstEnterFlag_onCreateView)
        {
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("function", "GameActivity_onCreateView");
            StatisticsManager.sendArgsEventByMap("AppLifeCycle",paramsMap);
            firstEnterFlag_onCreateView = false;
        }
        return glSurfaceView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Uses the same guard as onCreate, so destroying a non-root instance, which initialised
        // nothing, leaves the SDKs alone.
        if (!this.isTaskRoot()) {
            return;
        }
        SDKWrapper.getInstance().onDestroy();
        SDKManager.getInstance().onDestroy();

        if (firstEnterFlag_onDestroy)
        {
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("function", "GameActivity_onDestroy");
            StatisticsManager.sendArgsEventByMap("AppLifeCycle",paramsMap);
            firstEnterFlag_onDestroy = false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKWrapper.getInstance().onNewIntent(intent);
        SDKManager.getInstance().onNewIntent(intent);
        // Refreshes the pending deep link after both SDK layers have seen the intent, for when a
        // running activity receives a new link.
        updateDeeplinkArg(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKWrapper.getInstance().onPause();
        SDKManager.getInstance().onPause();
        if (firstEnterFlag_onPause)
        {
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("function", "GameActivity_onPause");
            StatisticsManager.sendArgsEventByMap("AppLifeCycle",paramsMap);
            firstEnterFlag_onPause = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SDKManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.getInstance().onRestart();
        SDKManager.getInstance().onRestart();
        if (firstEnterFlag_onRestart)
        {
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("function", "GameActivity_onRestart");
            StatisticsManager.sendArgsEventByMap("AppLifeCycle",paramsMap);
            firstEnterFlag_onRestart = false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        SDKWrapper.getInstance().onRestoreInstanceState(savedInstanceState);
        SDKManager.getInstance().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKWrapper.getInstance().onResume();
        SDKManager.getInstance().onResume();
        if (firstEnterFlag_onResume)
        {
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("function", "GameActivity_onResume");
            StatisticsManager.sendArgsEventByMap("AppLifeCycle",paramsMap);
            firstEnterFlag_onResume = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SDKWrapper.getInstance().onSaveInstanceState(outState);
        SDKManager.getInstance().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // Here the SDK layers run before super, whereas in onResume and onPause super runs first.
        SDKWrapper.getInstance().onStart();
        SDKManager.getInstance().onStart();
        super.onStart();
        if (firstEnterFlag_onStart)
        {
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("function", "GameActivity_onStart");
            StatisticsManager.sendArgsEventByMap("AppLifeCycle",paramsMap);
            firstEnterFlag_onStart = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKWrapper.getInstance().onStop();
        SDKManager.getInstance().onStop();
        if (firstEnterFlag_onStop)
        {
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("function", "GameActivity_onStop");
            StatisticsManager.sendArgsEventByMap("AppLifeCycle",paramsMap);
            firstEnterFlag_onStop = false;
        }
    }
}
