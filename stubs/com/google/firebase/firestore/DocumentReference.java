package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for a Firestore document: reads and writes go to {@link FirebaseFirestore}'s local store; the
 * served Play services Task hands the result to the listeners on the main thread.
 */
public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        synchronized (firestore) {
            Map<String, Object> fields = firestore.documents.get(path);
            return Tasks.forResult(new DocumentSnapshot(fields == null ? null : new HashMap<>(fields)));
        }
    }

    /** Writes the fields into the document, creating it; with {@link SetOptions#merge()} other fields stay. */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        synchronized (firestore) {
            Map<String, Object> fields = firestore.documents.get(path);
            if (fields == null) firestore.documents.put(path, fields = new HashMap<>());
            fields.putAll(data);
        }
        return Tasks.forResult(null);
    }
}
