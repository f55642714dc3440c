/*
 * Stand-in for Realm Java's RealmQuery (see Realm.java): conditions on field values, AND by default, or(), groups;
 * sorted results.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {

    private static final Object OR = new Object();
    private static final Object BEGIN = new Object();
    private static final Object END = new Object();

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Object> tokens = new ArrayList<>();
    private int position;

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
        tokens.add((Predicate<Object>) row -> test.test(value(row, fieldName)));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return condition(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return condition(fieldName, v -> !same(v, value));
    }

    public RealmQuery<E> or() {
        tokens.add(OR);
        return this;
    }

    public RealmQuery<E> beginGroup() {
        tokens.add(BEGIN);
        return this;
    }

    public RealmQuery<E> endGroup() {
        tokens.add(END);
        return this;
    }

    // expression := term (OR term)*; term := factor factor*; factor := condition | BEGIN expression END
    private boolean matches(Object row) {
        position = 0;
        return tokens.isEmpty() || expression(row);
    }

    private boolean expression(Object row) {
        boolean result = term(row);
        while (position < tokens.size() && tokens.get(position) == OR) {
            position++;
            result |= term(row);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private boolean term(Object row) {
        boolean result = true;
        while (position < tokens.size() && tokens.get(position) != OR && tokens.get(position) != END) {
            Object token = tokens.get(position++);
            if (token == BEGIN) {
                result &= expression(row);
                position++;
            } else {
                result &= ((Predicate<Object>) token).test(row);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        List<E> rows = new ArrayList<>();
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

    public RealmResults<E> sort(String fieldName) {
        return findAll().sort(fieldName);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return findAll().sort(fieldName, sortOrder);
    }
}
