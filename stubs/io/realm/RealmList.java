/*
 * Stand-in for Realm Java's RealmList (see Realm.java): a plain list of model objects.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
