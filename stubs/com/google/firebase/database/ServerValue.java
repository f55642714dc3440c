package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

/**
 * Stands in for Firebase Realtime Database's ServerValue: the placeholder the server replaces with
 * its clock.
 */
public class ServerValue {
    /**
     * Kept as is, never replaced.
     */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
