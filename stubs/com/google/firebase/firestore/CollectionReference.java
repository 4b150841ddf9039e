// Stand-in for Cloud Firestore's CollectionReference: reads its documents from the stand-in store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class CollectionReference {
    private final String path;

    CollectionReference(String path) {
        this.path = path;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(path, documentPath);
    }

    /**
     * Reads synchronously into an already finished task, while Firestore completes the task later,
     * off the calling thread.
     */
    public Task<QuerySnapshot> get() {
        try {
            JSONObject collection = FirebaseFirestore.collectionData(path);
            List<QueryDocumentSnapshot> documents = new ArrayList<>();
            for (Iterator<String> ids = collection.keys(); ids.hasNext(); ) {
                String id = ids.next();
                documents.add(new QueryDocumentSnapshot(id, collection.getJSONObject(id)));
            }
            return Task.forResult(new QuerySnapshot(documents));
        } catch (Exception e) {
            return Task.forException(e);
        }
    }
}
