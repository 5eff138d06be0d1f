package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for the Cloud Firestore client (no registry serves it): a local store of documents, by
 * {@code collection/document} path, kept for the life of the process; it holds only what the app writes.
 */
public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    final Map<String, Map<String, Object>> documents = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }
}
