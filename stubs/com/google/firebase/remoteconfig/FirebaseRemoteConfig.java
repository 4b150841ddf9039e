// Stand-in for Firebase Remote Config (a server that can't be had): a small working store. Its server side is the JSON
// object of string values in the file that -Dfirebase.remoteconfig=FILE names; fetchAndActivate copies it over the active
// values, and getString answers active value, else default, else "".
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig sInstance = new FirebaseRemoteConfig();
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    public static FirebaseRemoteConfig getInstance() {
        return sInstance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Task.forResult(null);
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            this.defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Task.forResult(null);
    }

    public String getString(String key) {
        String value = active.get(key);
        if (value == null) value = defaults.get(key);
        return value == null ? "" : value;
    }

    public Task<Boolean> fetchAndActivate() {
        String file = System.getProperty("firebase.remoteconfig", "");
        if (file.isEmpty()) {
            return Task.forException(new Exception("no remote config server"));
        }
        try {
            JSONObject fetched = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = fetched.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, fetched.getString(key));
            }
            boolean updated = !values.equals(active);
            active.clear();
            active.putAll(values);
            return Task.forResult(updated);
        } catch (Exception e) {
            return Task.forException(e);
        }
    }
}
