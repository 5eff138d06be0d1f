/*
 * Only names documents; Firestore's class also queries and adds them.
 */
package com.google.firebase.firestore;

/** Replacement for a Firestore collection: names its documents. */
public class CollectionReference {
    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public DocumentReference document(String id) {
        if (id == null || id.isEmpty()) throw new IllegalArgumentException("document id is empty");
        return new DocumentReference(firestore, path + "/" + id);
    }
}
