package com.syrafen.ezscreencorder.countdown;

import android.content.Context;
import android.os.Handler;
import android.view.WindowManager;

public class RecordingTimer {

    public RecordingTimer(Context context, Handler handler, WindowManager windowManager) {
    }

    public void start(long millis, long interval) {
        throw new UnsupportedOperationException("issue 7");
    }

    public boolean isShowing() {
        throw new UnsupportedOperationException("issue 7");
    }

    public void cancel() {
        throw new UnsupportedOperationException("issue 7");
    }
}
