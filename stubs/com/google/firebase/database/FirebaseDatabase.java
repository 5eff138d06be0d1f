package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replacement for the Firebase Realtime Database client (no registry serves it): a local JSON-like tree,
 * kept for the life of the process, that holds what the app writes.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    final Map<String, Object> root = new LinkedHashMap<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }
}
