package com.syrafen.ezscreencorder.utilities;

import android.os.Bundle;

/**
 * Analytics events the app reports.
 */
public class AnalyticsEvents {

    // one event carrying the stack trace of a failed audio encode
    public static void logAudioEncodeError(com.google.firebase.a.a_2 analytics, String trace) {
        Bundle params = new Bundle();
        params.putString("trace", trace);
        analytics.a("audio_encode_error", params);
    }
}
