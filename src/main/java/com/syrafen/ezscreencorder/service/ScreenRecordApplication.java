package com.syrafen.ezscreencorder.service;

import android.app.Application;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class ScreenRecordApplication extends Application {
    @Override
    public void onCreate() {
        // This runs once per process, before any activity, service or receiver is created.
        super.onCreate();
        io.a.a.a.c_2.a(this, new com.a.a.a_2());
        Realm.init(this);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().build());
    }
}
