package com.syrafen.ezscreencorder.database;

import io.realm.Realm;

public class RealmVideos {

    public static VideoRecord findVideo(Realm realm, String name) {
        throw new UnsupportedOperationException("issue 11");
    }

    public static void saveVideo(Realm realm, String name, String length) {
        throw new UnsupportedOperationException("issue 11");
    }
}
