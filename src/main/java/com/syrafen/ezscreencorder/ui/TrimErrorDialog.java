package com.syrafen.ezscreencorder.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.syrafen.ezscreencorder.R;

/**
 * Tells why a video cannot be trimmed: 1001 it cannot be read, 1002 it is too short.
 */
public class TrimErrorDialog {

    private final Dialog dialog;

    public TrimErrorDialog(Activity activity, int code) {
        // Every code except 1002 gets the read message, 1001 included.
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.trim_error_title)
                .setMessage(code == 1002 ? R.string.trim_error_short : R.string.trim_error_read)
                .setPositiveButton(R.string.gallery_confirm, null)
                .create();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
