/*
 * A lazily created singleton stores one context and one GL view; init and setGLSurfaceView both
 * overwrite the context, so whichever runs later wins. Every lifecycle method has an empty body,
 * so calls to them have no effect here.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

/**
 * 引擎模板的 SDK 包装: 模块已由 SDKManager 加载并分发生命周期, 这里只保存 activity 与 GL 视图
 */
public class SDKWrapper {
    private static SDKWrapper mInstance = null;
    private Context mainActive = null;
    private GLSurfaceView mGLSurfaceView = null;

    public static SDKWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new SDKWrapper();
        }
        return mInstance;
    }

    /**
     * Null until init or setGLSurfaceView has run.
     */
    public Context getContext() {
        return mainActive;
    }

    public void init(Context context) {
        mainActive = context;
    }

    public void setGLSurfaceView(GLSurfaceView view, Context context) {
        mGLSurfaceView = view;
        mainActive = context;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onBackPressed() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onPause() {
    }

    public void onRestart() {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
