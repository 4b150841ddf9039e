/*
 * A singleton that tracks one pending permission request at a time. checkPermissions stores the
 * callback and request code. It reports true at once when every permission is already granted, and
 * otherwise asks the system for only the missing ones. The activity must forward its result to
 * onRequestPermissionsResult. That method matches the request code, computes pass or fail, may
 * offer the settings screen, then clears and calls the stored callback.
 */
package com.manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限申请: 先检查, 缺的再向系统申请, 结果回调 IPermissionsResult
 */
public class PermissionsUtils {
    private static final String TAG = "PermissionsUtils";
    private static PermissionsUtils mInstance = null;
    public static boolean showSystemSetting = true;//被拒绝时是否提示前往设置
    private IPermissionsResult mPermissionsResult;
    /**
     * Stays -1 until the first checkPermissions call.
     */
    private int mRequestCode = -1;

    public interface IPermissionsResult {
        void permissionsResult(boolean passOrNot);
    }

    public static PermissionsUtils getInstance() {
        if (mInstance == null) {
            mInstance = new PermissionsUtils();
        }
        return mInstance;
    }

    public void checkPermissions(Activity context, int requestCode, String[] permissions, IPermissionsResult permissionsResult) {
        // A new check overwrites any callback still waiting from an earlier one.
        mPermissionsResult = permissionsResult;
        mRequestCode = requestCode;
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        Log.e(TAG, "checkPermissions requestCode:" + requestCode + " denied:" + denied);
        if (denied.isEmpty()) {
            permissionsResult.permissionsResult(true);
            return;
        }
        context.requestPermissions(denied.toArray(new String[0]), requestCode);
    }

    public void onRequestPermissionsResult(Activity context, int requestCode, String[] permissions, int[] grantResults) {
        // Results with another request code, or arriving after the callback was already used, are
        // ignored.
        if (requestCode != mRequestCode || mPermissionsResult == null) {
            return;
        }
        // An empty grantResults counts as failure. Otherwise every entry must be granted.
        boolean passOrNot = grantResults.length > 0;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                passOrNot = false;
                break;
            }
        }
        Log.e(TAG, "onRequestPermissionsResult requestCode:" + requestCode + " passOrNot:" + passOrNot);
        // The settings prompt is shown alongside the result. The callback below does not wait for
        // the dialog.
        if (!passOrNot && showSystemSetting) {
            SDKManager.showTips("权限被拒绝", "前往设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
                    context.startActivity(intent);
                }
            });
        }
        IPermissionsResult permissionsResult = mPermissionsResult;
        // Cleared before calling, so a callback that starts a new check keeps its newly stored
        // callback.
        mPermissionsResult = null;
        permissionsResult.permissionsResult(passOrNot);
    }
}
