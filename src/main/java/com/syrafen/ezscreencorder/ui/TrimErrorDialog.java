package com.syrafen.ezscreencorder.ui;

import android.app.Activity;

public class TrimErrorDialog {

    public TrimErrorDialog(Activity activity, int code) {
    }

    public void show() {
        throw new UnsupportedOperationException("issue 11");
    }

    public void dismiss() {
        throw new UnsupportedOperationException("issue 11");
    }
}
