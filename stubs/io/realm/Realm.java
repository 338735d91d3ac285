/*
 * Stand-in for the Realm database (io.realm:realm-android-library), whose native core cannot load
 * on the JVM that hosts the app here. It keeps the objects in memory, with only the members the
 * app calls: instances, queries by field, transactions and live results.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Realm {
    /** The body of a transaction. */
    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<Class<?>, List<RealmObject>> store = new HashMap<>();
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private static RealmConfiguration defaultConfiguration;

    private Realm() {
    }

    /** The app sets this once as it starts; being in memory, the database then starts empty. */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        synchronized (store) {
            store.clear();
        }
        listeners.clear();
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.setDefaultConfiguration() first");
        }
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(type);
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
        changed();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        transaction.execute(this);
        commitTransaction();
    }

    public <E extends RealmObject> E createObject(Class<E> type) {
        try {
            E object = type.getDeclaredConstructor().newInstance();
            synchronized (store) {
                store.computeIfAbsent(type, k -> new ArrayList<>()).add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type + " cannot be created", e);
        }
    }

    public void delete(Class<? extends RealmObject> type) {
        synchronized (store) {
            store.remove(type);
        }
    }

    public void close() {
    }

    static <E extends RealmObject> List<E> objects(Class<E> type) {
        synchronized (store) {
            List<E> copy = new ArrayList<>();
            for (RealmObject o : store.getOrDefault(type, new ArrayList<>())) copy.add(type.cast(o));
            return copy;
        }
    }

    static void remove(RealmObject object) {
        synchronized (store) {
            List<RealmObject> objects = store.get(object.getClass());
            if (objects != null) objects.remove(object);
        }
    }

    static void addChangeListener(Runnable listener) {
        listeners.add(listener);
    }

    /** Tells the live results' adapters, on the main thread, that the data changed. */
    private static void changed() {
        for (Runnable listener : listeners) new Handler(Looper.getMainLooper()).post(listener);
    }
}
