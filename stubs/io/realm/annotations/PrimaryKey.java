/*
 * Stand-in for Realm Java's @PrimaryKey (see io/realm/Realm.java): the field that copyToRealmOrUpdate and
 * insertOrUpdate match rows on.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
