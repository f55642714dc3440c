/*
 * Stand-in for Realm Java (io.realm.Realm): Realm's native library has no JVM build, so this keeps the rows of each
 * model class in memory, one store per app files directory and realm name, with the real API names the app calls.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<String, Map<Class<?>, List<Object>>> STORES = new HashMap<>();
    private static String filesDir;
    private static RealmConfiguration defaultConfiguration;

    final Map<Class<?>, List<Object>> tables;
    private Map<Class<?>, List<Object>> snapshot;

    private Realm(Map<Class<?>, List<Object>> tables) {
        this.tables = tables;
    }

    public static synchronized void init(Context context) {
        filesDir = context.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * Each call gives a new Realm over the shared rows, and close() does nothing; the library
     * caches one per thread.
     */
    public static synchronized Realm getDefaultInstance() {
        if (filesDir == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        String name = defaultConfiguration == null ? "default.realm" : defaultConfiguration.name;
        return new Realm(STORES.computeIfAbsent(filesDir + "/" + name, key -> new HashMap<>()));
    }

    synchronized List<Object> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, key -> new ArrayList<>());
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * A second begin just overwrites the snapshot; the library throws when already in a
     * transaction.
     */
    public synchronized void beginTransaction() {
        snapshot = new HashMap<>();
        for (Map.Entry<Class<?>, List<Object>> entry : tables.entrySet()) {
            snapshot.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
    }

    public synchronized void commitTransaction() {
        checkInTransaction();
        snapshot = null;
    }

    public synchronized void cancelTransaction() {
        checkInTransaction();
        tables.clear();
        // Restores only which rows each table holds; fields changed on stored objects stay
        // changed, unlike the library's rollback.
        tables.putAll(snapshot);
        snapshot = null;
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException e) {
            cancelTransaction();
            throw e;
        }
    }

    private void checkInTransaction() {
        if (snapshot == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private synchronized <E> E store(E object, boolean update) {
        checkInTransaction();
        List<Object> rows = table(object.getClass());
        Field key = primaryKey(object.getClass());
        if (key != null) {
            Object value = RealmQuery.read(object, key);
            for (int i = 0; i < rows.size(); i++) {
                if (RealmQuery.same(RealmQuery.read(rows.get(i), key), value)) {
                    if (!update) {
                        throw new IllegalArgumentException("Primary key value already exists: " + value);
                    }
                    rows.set(i, object);
                    return object;
                }
            }
        }
        // The caller's own object is kept, not a managed copy as in the library, so later edits
        // change the row even outside a transaction.
        rows.add(object);
        return object;
    }

    static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    public <E> List<E> copyToRealm(Iterable<E> objects) {
        List<E> copied = new ArrayList<>();
        for (E object : objects) {
            copied.add(store(object, false));
        }
        return copied;
    }

    public <E> E copyToRealmOrUpdate(E object) {
        return store(object, true);
    }

    public void insert(Iterable<?> objects) {
        copyToRealm(objects);
    }

    public void insertOrUpdate(Object object) {
        store(object, true);
    }

    synchronized void remove(Object object) {
        checkInTransaction();
        List<Object> rows = table(object.getClass());
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == object) {
                rows.remove(i);
                return;
            }
        }
    }

    static synchronized void removeEverywhere(Object object) {
        for (Map<Class<?>, List<Object>> store : STORES.values()) {
            List<Object> rows = store.get(object.getClass());
            if (rows != null) {
                rows.removeIf(row -> row == object);
            }
        }
    }

    @Override
    public void close() {
    }
}
