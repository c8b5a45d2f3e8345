// Stand-in for the Realm database (it cannot run on a JVM): records are kept in memory for the
// life of the process, shared by every instance.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Realm {
    private static boolean initialized;
    private static RealmConfiguration defaultConfiguration;
    // committed records, seen by every instance on every thread
    private static final List<Object> records = new ArrayList<>();
    // records created in this instance's open transaction
    private final List<Object> created = new ArrayList<>();

    public static void init(Context context) {
        initialized = true;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (!initialized || defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init and setDefaultConfiguration first");
        }
        return new Realm();
    }

    public void beginTransaction() {
        created.clear();
    }

    /**
     * Realm throws outside a transaction; this stub accepts it.
     */
    public <E> E createObject(Class<E> clazz) {
        try {
            E record = clazz.newInstance();
            created.add(record);
            return record;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz + " needs a public constructor without arguments", e);
        }
    }

    public void commitTransaction() {
        synchronized (records) {
            records.addAll(created);
        }
        created.clear();
    }

    /**
     * Snapshot of committed records; Realm's queries also see later writes.
     */
    public <E> RealmQuery<E> where(Class<E> clazz) {
        List<E> found = new ArrayList<>();
        synchronized (records) {
            for (Object record : records) {
                if (clazz.isInstance(record)) found.add(clazz.cast(record));
            }
        }
        return new RealmQuery<>(found);
    }

    public void close() {
    }
}
