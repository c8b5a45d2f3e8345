/*
 * Finds and stores VideoRecord rows in Realm by video name. saveVideo opens and commits its own
 * transaction around creating the row.
 */
package com.syrafen.ezscreencorder.database;

import io.realm.Realm;

public class RealmVideos {

    // null when the video was never saved
    public static VideoRecord findVideo(Realm realm, String name) {
        return realm.where(VideoRecord.class).equalTo("videoName", name).findFirst();
    }

    public static void saveVideo(Realm realm, String name, String length) {
        realm.beginTransaction();
        VideoRecord record = realm.createObject(VideoRecord.class);
        record.setVideoName(name);
        record.setVideoLength(length);
        realm.commitTransaction();
    }
}
