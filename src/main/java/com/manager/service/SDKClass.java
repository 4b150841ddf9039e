/*
 * Every hook has an empty body except two: activityInit saves the context that getContext returns,
 * and getCheckPermissions returns null. A subclass overrides only the callbacks it needs. A
 * subclass that overrides activityInit must call super, as GalsaRixManip does, or getContext stays
 * null.
 */
package com.manager.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * 模块基类: SDKManager 按 sdkCfg_android.json 的 loadSdks 创建子类, 并把应用与 activity 的生命周期交给它
 */
public abstract class SDKClass {
    private Context mainActive = null;

    public Context getContext() {
        return mainActive;
    }

    public void attachBaseContext(Context base, Application application) {
    }

    public void applicationInit(Application application, boolean isMainProcess) {
    }

    public void activityInit(Context context) {
        mainActive = context;
    }

    public void loadServerCfgFinish() {
    }

    /**
     * Null rather than an empty array when a subclass declares nothing.
     */
    public String[] getCheckPermissions() {
        return null;
    }

    public void permissionsResult(boolean passOrNot) {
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

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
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
