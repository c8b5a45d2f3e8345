/*
 * Runs once when the app process starts. It turns on Crashlytics reporting through Fabric, then
 * initializes Realm before setting a default configuration that uses the builder's defaults.
 */
package com.syrafen.ezscreencorder.service;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;

public class ScreenRecordApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        Realm.init(this);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().build());
    }
}
