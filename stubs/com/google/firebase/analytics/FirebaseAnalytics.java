// Stand-in for the unserved Firebase Analytics library: one instance per process, and each
// logged event goes to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Only written to the log here; Firebase uploads the event.
 */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    // log an event with its parameters
    public void logEvent(String name, Bundle params) {
        Log.i("Analytics", name + " " + params);
    }
}
