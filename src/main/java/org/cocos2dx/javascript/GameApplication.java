/*
 * Application that connects the Cocos engine to SDKManager. attachBaseContext and onCreate forward
 * startup to SDKManager. onCreate first registers this object as the engine adapter and
 * GameActivity as the main activity, and configures the VPN agent, so modules see all of these
 * when applicationInit runs last. The adapter methods answer SDKManager from the engine: JS
 * evaluation, GL view size, fullscreen state, the permissions to check and the server config.
 * loadServerCfg downloads that config on a background thread and always hands it back on the main
 * thread.
 */
package org.cocos2dx.javascript;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.cocos.game.TracingBackend;
import com.manager.CocosAdapterInterface;
import com.manager.SDKManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class GameApplication extends Application implements CocosAdapterInterface {
    private static final String TAG = "GameApplication";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so modules receive the base context ahead of applicationInit.
        SDKManager.getInstance().attachBaseContext(base, this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TracingBackend.install(this);
        SDKManager.getInstance().setCocosAdapterInterface(this);
        SDKManager.getInstance().setMainActivityClass(GameActivity.class);
        try {
            // A missing VpnService section or appId throws, and the exception is only logged;
            // startup goes on with the agent unconfigured.
            cc.evrofen.agent.VpnService.configure(this, SDKManager.getInstance().getLocalCfg("VpnService").getInt("appId"));
        } catch (Exception e) {
            Log.e(TAG, "VpnService configure Exception:" + e);
        }
        // Called last, after the adapter, the main activity class and the VPN agent are set.
        SDKManager.getInstance().applicationInit(this);
    }

    @Override
    public void evalString(String cmd) {
        Cocos2dxJavascriptJavaBridge.evalString(cmd);
    }

    @Override
    public int getScreenWidth() {
        // Both sizes are 0 while no GL view exists.
        Cocos2dxGLSurfaceView view = Cocos2dxGLSurfaceView.getInstance();
        return view == null ? 0 : view.getWidth();
    }

    @Override
    public int getScreenHeight() {
        Cocos2dxGLSurfaceView view = Cocos2dxGLSurfaceView.getInstance();
        return view == null ? 0 : view.getHeight();
    }

    @Override
    public boolean getStatusBarIsShow() {
        GameActivity activity = GameActivity.ccActivity;
        // True when no activity exists yet; otherwise true unless the window has FLAG_FULLSCREEN
        // set.
        return activity == null || (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
    }

    @Override
    public String[] getCheckPermissions() {
        return new String[] {android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /**
     * 服务器配置: 从本地配置 SDKManager.serverCfgUrl 下载, 没有地址或失败时回调空串
     */
    @Override
    public void loadServerCfg(SDKManager.IloadServerCfgCallback callback) {
        // Stays empty when the SDKManager section is missing or lacks serverCfgUrl, since
        // optString gives an empty string for a missing key.
        String url = "";
        try {
            JSONObject cfgJsonObject = SDKManager.getInstance().getLocalCfg("SDKManager");
            url = cfgJsonObject == null ? "" : cfgJsonObject.optString("serverCfgUrl");
        } catch (Exception e) {
            Log.e(TAG, "Exception:" + e);
        }
        final String serverCfgUrl = url;
        // Both paths post to the main looper, so the callback always runs on the main thread and
        // never before loadServerCfg returns.
        final Handler handler = new Handler(Looper.getMainLooper());
        if (serverCfgUrl.isEmpty()) {
            handler.post(() -> callback.callback(""));
            return;
        }
        new Thread() {
            @Override
            public void run() {
                String cfg = "";
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(serverCfgUrl).openConnection();
                    // Ten seconds to connect and ten for each read, not ten for the whole
                    // download.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // HttpURLConnection throws here for an HTTP error status, so an error page is
                    // never returned as config.
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                        // Set only after the whole body is read, so a failure part-way leaves cfg
                        // empty rather than truncated; the body is decoded as UTF-8 whatever
                        // charset it declares.
                        cfg = out.toString("UTF-8");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "loadServerCfg url:" + serverCfgUrl + " Exception:" + e);
                }
                final String result = cfg;
                handler.post(() -> callback.callback(result));
            }
        }.start();
    }
}
