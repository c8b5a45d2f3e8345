// Stand-in for Realm's RealmConfiguration (Realm cannot run on a JVM): the default configuration
// of the in-memory store in io.realm.Realm.
package io.realm;

public class RealmConfiguration {

    /**
     * Realm's Builder throws unless Realm.init ran; this one never does.
     */
    public static class Builder {
        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
