package com.syrafen.ezscreencorder.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.syrafen.ezscreencorder.R;

/**
 * onDismiss clears the dialog, but it only runs if it is registered as a dismiss listener
 * somewhere.
 */
public class PermissionRationaleDialog implements DialogInterface.OnDismissListener {

    private com.c.a.a.a_2.a_3 builder;
    private com.c.a.a.a_2 dialog;

    public PermissionRationaleDialog(final Activity activity, String des, final com.karumi.dexter.PermissionToken permissionToken) {
        builder = new com.c.a.a.a_2.a_3(activity)
                .a(R.string.show_permission_other_detail)
                .b(des)
                .a(Integer.valueOf(R.drawable.settings))
                .d(android.R.string.ok)
                .a(Boolean.valueOf(false))
                .a(new com.afollestad.materialdialogs.f.k() {
                    @Override public void a(com.afollestad.materialdialogs.f materialDialog, com.afollestad.materialdialogs.b_2 action) {
                        materialDialog.dismiss();
                        // Continues the pending permission request after a positive answer.
                        permissionToken.continuePermissionRequest();
                    }})
                .e(android.R.string.cancel)
                .b(new com.afollestad.materialdialogs.f.k() {
                    @Override public void a(com.afollestad.materialdialogs.f materialDialog, com.afollestad.materialdialogs.b_2 action) {
                        materialDialog.dismiss();
                        // Cancels the pending permission request.
                        permissionToken.cancelPermissionRequest();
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
