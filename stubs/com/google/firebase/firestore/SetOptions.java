package com.google.firebase.firestore;

/** Replacement for Firestore's write options; merge, the one the app uses, keeps the fields it does not write. */
public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
