/*
 * Wraps a non-cancelable styled dialog that explains why permissions are needed and answers
 * Dexter's PermissionToken. OK continues the pending request and Cancel cancels it. show builds
 * the dialog, and dismiss closes it if it is showing.
 */
package com.syrafen.ezscreencorder.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.syrafen.ezscreencorder.R;

public class PermissionRationaleDialog implements DialogInterface.OnDismissListener {

    private MaterialStyledDialog.Builder builder;
    private MaterialStyledDialog dialog;

    public PermissionRationaleDialog(final Activity activity, String description, final com.karumi.dexter.PermissionToken permissionToken) {
        // The dialog is non-cancelable, so it can only close through OK or Cancel, or through
        // dismiss(). This way the token is answered whenever a button is pressed.
        builder = new MaterialStyledDialog.Builder(activity)
                .setTitle(R.string.show_permission_other_detail)
                .setDescription(description)
                .setIcon(R.drawable.settings)
                .setPositiveText(android.R.string.ok)
                .setCancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override public void onClick(MaterialDialog materialDialog, DialogAction action) {
                        materialDialog.dismiss();
                        // The dialog is dismissed before the token is answered, so the system
                        // permission prompt that may follow is not covered by this dialog.
                        permissionToken.continuePermissionRequest();
                    }})
                .setNegativeText(android.R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override public void onClick(MaterialDialog materialDialog, DialogAction action) {
                        materialDialog.dismiss();
                        // Cancelling tells Dexter the request is over, and it then reports the
                        // permissions as denied to its listener.
                        permissionToken.cancelPermissionRequest();
                    }});
    }

    public void show(){
        // dialog stays null until show runs, so an earlier dismiss call does nothing.
        if(builder != null) {
            dialog = builder.show();
        }
    }

    public void dismiss() {
        if(dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing the reference makes later dismiss calls do nothing.
        this.dialog = null;
    }
}
