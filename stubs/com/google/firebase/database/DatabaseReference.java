package com.google.firebase.database;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Replacement for a Realtime Database location: a path of child keys in {@link FirebaseDatabase}'s tree. */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String key) {
        if (key == null || key.isEmpty()) throw new IllegalArgumentException("child key is empty");
        String[] childPath = Arrays.copyOf(path, path.length + 1);
        childPath[path.length] = key;
        return new DatabaseReference(database, childPath);
    }

    /** Replaces what this location holds (a leaf or a whole subtree) with the value. */
    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        if (path.length == 0) throw new IllegalArgumentException("the root cannot hold a value");
        synchronized (database) {
            Map<String, Object> node = database.root;
            for (int i = 0; i < path.length - 1; i++) {
                Object next = node.get(path[i]);
                if (!(next instanceof Map)) node.put(path[i], next = new LinkedHashMap<String, Object>());
                node = (Map<String, Object>) next;
            }
            if (value == null) node.remove(path[path.length - 1]);
            else node.put(path[path.length - 1], value);
        }
    }
}
