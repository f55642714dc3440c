/*
 * Stand-in for Realm Java's RealmQuery (see Realm.java): conditions on field values, AND by default, or().
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {

    private static final Object OR = new Object();

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Object> tokens = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    static Object read(Object row, Field field) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object value(Object row, String fieldName) {
        for (Class<?> c = row.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return read(row, field);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + fieldName + "'");
    }

    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return Objects.equals(a, b);
    }

    private RealmQuery<E> condition(String fieldName, Predicate<Object> test) {
        // Realm rejects an unknown field name with IllegalArgumentException in equalTo itself;
        // this stub looks the field up only while findAll tests rows, so on an empty table it
        // never throws.
        tokens.add((Predicate<Object>) row -> test.test(value(row, fieldName)));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> or() {
        tokens.add(OR);
        return this;
    }

    // The conditions between two or() calls must all hold; the query matches when one such run does.
    @SuppressWarnings("unchecked")
    private boolean matches(Object row) {
        boolean run = true;
        for (Object token : tokens) {
            if (token == OR) {
                if (run) {
                    return true;
                }
                run = true;
            } else {
                run &= ((Predicate<Object>) token).test(row);
            }
        }
        return run;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        List<E> rows = new ArrayList<>();
        // No thread check here, unlike Realm, which throws IllegalStateException when used off its
        // own thread.
        synchronized (realm) {
            for (Object row : realm.table(clazz)) {
                if (matches(row)) {
                    rows.add((E) row);
                }
            }
        }
        return new RealmResults<>(realm, rows);
    }

    public E findFirst() {
        RealmResults<E> rows = findAll();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return findAll().size();
    }
}
