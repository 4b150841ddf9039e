// Stand-in for Tencent MMKV (its .aar needs native code): a key-value store kept for real, one JSON file per id under
// <files>/mmkv, re-read on every access so that the app's processes share it.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class MMKV {
    public static final int MULTI_PROCESS_MODE = 2;
    private static File sRootDir;
    private final File file;

    private MMKV(File file) {
        this.file = file;
    }

    public static String initialize(Context context) {
        sRootDir = new File(context.getFilesDir(), "mmkv");
        sRootDir.mkdirs();
        return sRootDir.getAbsolutePath();
    }

    /**
     * The mode is ignored, so MULTI_PROCESS_MODE adds no locking. Before initialize, sRootDir is
     * null and the file lands in the working directory, while MMKV throws IllegalStateException.
     */
    public static MMKV mmkvWithID(String mmapID, int mode) {
        return new MMKV(new File(sRootDir, mmapID + ".json"));
    }

    private synchronized JSONObject read() {
        try {
            return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private synchronized boolean put(String key, Object value) {
        try {
            JSONObject values = read().put(key, value);
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), values.toString().getBytes(StandardCharsets.UTF_8));
            return tmp.renameTo(file);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean encode(String key, String value) {
        return put(key, value);
    }

    public boolean encode(String key, int value) {
        return put(key, value);
    }

    public boolean encode(String key, long value) {
        return put(key, value);
    }

    public boolean encode(String key, boolean value) {
        return put(key, value);
    }

    public String decodeString(String key, String defaultValue) {
        return read().optString(key, defaultValue);
    }

    public int decodeInt(String key, int defaultValue) {
        return read().optInt(key, defaultValue);
    }

    public long decodeLong(String key, long defaultValue) {
        return read().optLong(key, defaultValue);
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        return read().optBoolean(key, defaultValue);
    }
}
