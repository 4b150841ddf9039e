// Stand-in for Cloud Firestore (a server that can't be had): a small working store read from the JSON file that
// -Dfirebase.firestore=FILE names, {"collection": {"documentId": {field: value}}}; no file is an empty store, and a
// file that can't be read fails every get.
package com.google.firebase.firestore;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class FirebaseFirestore {
    private static final FirebaseFirestore sInstance = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return sInstance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    static JSONObject collectionData(String collectionPath) throws Exception {
        String file = System.getProperty("firebase.firestore", "");
        if (file.isEmpty()) {
            return new JSONObject();
        }
        JSONObject store = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
        JSONObject collection = store.optJSONObject(collectionPath);
        return collection == null ? new JSONObject() : collection;
    }
}
