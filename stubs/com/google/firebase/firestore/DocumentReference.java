// Stand-in for Cloud Firestore's DocumentReference: reads one document from the stand-in store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class DocumentReference {
    private final String collectionPath;
    private final String id;

    DocumentReference(String collectionPath, String id) {
        this.collectionPath = collectionPath;
        this.id = id;
    }

    /**
     * Reads the file at once and returns an already finished task, where Firestore's get returns a
     * task that completes later.
     */
    public Task<DocumentSnapshot> get() {
        try {
            return Task.forResult(new DocumentSnapshot(id, FirebaseFirestore.collectionData(collectionPath).optJSONObject(id)));
        } catch (Exception e) {
            return Task.forException(e);
        }
    }
}
