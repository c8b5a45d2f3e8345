package com.syrafen.ezscreencorder.encoder;

import android.content.Context;
import android.media.projection.MediaProjection;

public class ScreenRecorder {

    public ScreenRecorder(int width, int height, int bitrate, int frameRate, int dpi, boolean audioEnabled,
                          MediaProjection projection, String path, com.google.firebase.a.a_2 analytics,
                          RecordCallback callback, Context context) {
    }

    public void start() {
        throw new UnsupportedOperationException("issue 6");
    }

    public void requestStop(boolean isReset) {
        throw new UnsupportedOperationException("issue 6");
    }
}
