package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for Firebase Realtime Database's DatabaseReference: a node of the in-memory tree.
 */
public class DatabaseReference {
    private final String key;
    private final Map<String, DatabaseReference> children = new LinkedHashMap<>();
    private Object value;

    DatabaseReference(String key) {
        this.key = key;
    }

    /**
     * Whole path is one key; the library nests "a/b" as two levels.
     */
    public synchronized DatabaseReference child(String path) {
        DatabaseReference node = children.get(path);
        if (node == null) {
            node = new DatabaseReference(path);
            children.put(path, node);
        }
        return node;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
