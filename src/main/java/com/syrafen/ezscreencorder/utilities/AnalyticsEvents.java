package com.syrafen.ezscreencorder.utilities;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Analytics events the app reports.
 */
public class AnalyticsEvents {

    // one event carrying the stack trace of a failed audio encode
    public static void logAudioEncodeError(FirebaseAnalytics analytics, String trace) {
        // The stack trace goes in as one string parameter. Renaming the event or the key starts a
        // separate series in the reports.
        Bundle params = new Bundle();
        params.putString("trace", trace);
        analytics.logEvent("audio_encode_error", params);
    }
}
