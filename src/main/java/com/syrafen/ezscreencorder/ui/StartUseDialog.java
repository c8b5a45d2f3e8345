/*
 * Shows a non-cancelable dialog once permissions are granted. Its only button closes the dialog
 * and finishes the calling activity.
 */
package com.syrafen.ezscreencorder.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.syrafen.ezscreencorder.R;

public class StartUseDialog implements DialogInterface.OnDismissListener {

    private MaterialStyledDialog.Builder builder;
    private MaterialStyledDialog dialog;

    public StartUseDialog(final Activity activity) {
        // setCancelable(false) means back or an outside tap cannot close it, so OK is the only way
        // out other than dismiss().
        builder = new MaterialStyledDialog.Builder(activity)
                .setTitle(R.string.show_permission_permission_granted)
                .setDescription(R.string.snack_start_to_use_title)
                .setIcon(R.drawable.certificate)
                .setPositiveText(android.R.string.ok)
                .setCancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override public void onClick(MaterialDialog materialDialog, DialogAction action) {
                    materialDialog.dismiss();
                    // Finishing the Activity passed to the constructor ends that screen along with
                    // the dialog.
                    activity.finish();
                }});
    }

    public void show(){
        // Each show builds a new dialog from the same builder and keeps only the latest one for
        // dismiss.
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
