/*
 * Stand-in for Realm Java's RealmObject (see Realm.java): the base of the app's model classes.
 */
package io.realm;

public abstract class RealmObject {

    public void deleteFromRealm() {
        // Needs no transaction here; Realm throws outside one.
        Realm.removeEverywhere(this);
    }
}
