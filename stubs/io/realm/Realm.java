// Stand-in for the Realm database (it cannot run on a JVM): records are kept in memory for the
// life of the process, shared by every instance.
package io.realm;

import android.content.Context;

public class Realm {
    private static boolean initialized;
    private static RealmConfiguration defaultConfiguration;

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

    public void close() {
    }
}
