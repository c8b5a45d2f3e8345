package com.syrafen.ezscreencorder.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.syrafen.ezscreencorder.R;

/**
 * Confirms that permissions were granted; the OK button also finishes the host activity.
 */
public class StartUseDialog implements DialogInterface.OnDismissListener {

    private com.c.a.a.a_2.a_3 builder;
    private com.c.a.a.a_2 dialog;

    public StartUseDialog(final Activity activity) {
        builder = new com.c.a.a.a_2.a_3(activity)
                .a(R.string.show_permission_permission_granted)
                .b(R.string.snack_start_to_use_title)
                .a(Integer.valueOf(R.drawable.certificate))
                .d(android.R.string.ok)
                .a(Boolean.valueOf(false))
                .a(new com.afollestad.materialdialogs.f.k() {
                    @Override public void a(com.afollestad.materialdialogs.f materialDialog, com.afollestad.materialdialogs.b_2 action) {
                    materialDialog.dismiss();
                    activity.finish();
                }});
    }

    public void show(){
        if(builder != null) {
            dialog = builder.b();
        }
    }

    public void dismiss() {
        if(dialog != null) {
            dialog.b();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.dialog = null;
    }
}
