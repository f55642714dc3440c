package com.google.firebase.database;

/**
 * Stands in for Firebase Realtime Database (the app writes error reports to it): the tree is kept
 * in memory on the device.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    /**
     * Memory only; nothing reaches the server.
     */
    private final DatabaseReference root = new DatabaseReference("");

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return root.child(path);
    }
}
