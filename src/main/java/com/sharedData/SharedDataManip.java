/*
 * applicationInit initializes MMKV, and it must run in a process before any accessor is used
 * there, since MMKV refuses to open an instance before initialize. Each accessor reopens the same
 * multi-process instance by ID and encodes or decodes one typed value, so a value written in one
 * process can be read in another.
 */
package com.sharedData;

import android.app.Application;
import android.util.Log;

import com.manager.service.SDKClass;
import com.tencent.mmkv.MMKV;

/**
 * 共享数据: JS 设置的值存在多进程的 MMKV 中, VPN 服务进程读取
 */
public class SharedDataManip extends SDKClass {
    private static final String TAG = "SharedDataManip";
    private static final String MMKV_ID = "SharedData";

    @Override
    public void applicationInit(Application application, boolean isMainProcess) {
        // isMainProcess is ignored, so MMKV is initialized in whichever process calls this.
        Log.e(TAG, "MMKV root:" + MMKV.initialize(application));
    }

    public static MMKV mmkv() {
        return MMKV.mmkvWithID(MMKV_ID, MMKV.MULTI_PROCESS_MODE);
    }

    public static void setSharedDataString(String key, String value) {
        mmkv().encode(key, value);
    }

    public static void setSharedDataInteger(String key, int value) {
        mmkv().encode(key, value);
    }

    public static void setSharedDataLong(String key, long value) {
        mmkv().encode(key, value);
    }

    public static void setSharedDataBool(String key, boolean value) {
        mmkv().encode(key, value);
    }

    /**
     * A missing key reads as the default (empty string, 0 or false), which cannot be told apart
     * from a stored default.
     */
    public static String getSharedDataString(String key) {
        return mmkv().decodeString(key, "");
    }

    public static int getSharedDataInteger(String key) {
        return mmkv().decodeInt(key, 0);
    }

    public static long getSharedDataLong(String key) {
        return mmkv().decodeLong(key, 0);
    }

    public static boolean getSharedDataBool(String key) {
        return mmkv().decodeBool(key, false);
    }
}
