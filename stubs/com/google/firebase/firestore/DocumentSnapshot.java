package com.google.firebase.firestore;

import java.util.Map;

/** Replacement for a Firestore read result: the document's fields when it exists. */
public class DocumentSnapshot {
    private final Map<String, Object> fields;

    DocumentSnapshot(Map<String, Object> fields) {
        this.fields = fields;
    }

    public boolean exists() {
        return fields != null;
    }
}
