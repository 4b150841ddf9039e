// Stand-in for Cloud Firestore's DocumentSnapshot: a document's id and data, or a missing document.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class DocumentSnapshot {
    private final String id;
    private final JSONObject data;

    DocumentSnapshot(String id, JSONObject data) {
        this.id = id;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getData() {
        if (data == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Nested values stay JSONObject or JSONArray here, while Firestore gives maps and
            // lists.
            map.put(key, data.opt(key));
        }
        return map;
    }
}
