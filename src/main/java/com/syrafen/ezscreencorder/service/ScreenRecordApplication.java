package com.syrafen.ezscreencorder.service;

import android.app.Application;

import io.realm.i;
import io.realm.l;

public class ScreenRecordApplication extends Application {
    @Override
    public void onCreate() {
        // This runs once per process, before any activity, service or receiver is created.
        super.onCreate();
        io.a.a.a.c_2.a(this, new com.a.a.a_2());
        i.a(this);
        i.b(new l.a_2().a());
    }
}
