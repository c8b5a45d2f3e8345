/*
 * Asks the user to rate the app and records the answer in the default SharedPreferences. Yes opens
 * the app's store page, but only if some activity can handle it. No stores the current time so a
 * caller can wait before asking again. onDismiss clears the Context and preferences, so the
 * preference methods work only until then.
 */
package com.syrafen.ezscreencorder.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.filemanager.FileBrowserActivity;

import java.util.List;

public class RateAppDialog implements DialogInterface.OnDismissListener {

    private Context context;
    private MaterialStyledDialog.Builder builder;
    private MaterialStyledDialog dialog;
    private SharedPreferences preferences;

    public RateAppDialog(final Context context) {
        this.context = context;
        // The application context's preferences are used so the stored flags do not hold on to the
        // dialog's Context.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        builder = new MaterialStyledDialog.Builder(context)
                .setTitle(R.string.dialog_rate_this_app_title)
                .setDescription(R.string.dialog_rate_this_app_des)
                .setIcon(R.drawable.certificate)
                .setPositiveText(R.string.Yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                   @Override public void onClick(MaterialDialog materialDialog, DialogAction action) {
                    materialDialog.dismiss();
                    Uri uri = Uri.parse("market://details?id=" + RateAppDialog.this.context.getApplicationContext().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    PackageManager manager = RateAppDialog.this.context.getPackageManager();
                    List<ResolveInfo> infos = manager.queryIntentActivities(goToMarket, 0);
                    // If no activity resolves the URI, nothing is recorded and nothing opens, and
                    // the dialog has already been dismissed.
                    if (infos.size() > 0) {
                        // Set just before leaving the app, along with the GIVE_REVIEW flag.
                        FileBrowserActivity.setLaunchedExternally(true);
                        markReviewGiven();
                        RateAppDialog.this.context.startActivity(goToMarket);
                    }
                }}).setNegativeText(R.string.No)
               .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override public void onClick(MaterialDialog materialDialog, DialogAction action) {
                    // The time is System.currentTimeMillis(), milliseconds since the epoch, so it
                    // can be compared with a later call.
                    saveReviewLater(System.currentTimeMillis());
                    materialDialog.dismiss();
                }});
    }

    public void show(){
        if(builder != null) {
            dialog = builder.show();
        }
    }

    public void saveReviewLater(long date_time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("GIVE_REVIEW_LATER", date_time);
        editor.apply();
    }

    public void dismiss() {
        if(dialog != null) {
            dialog.dismiss();
        }
    }

    public void markReviewGiven() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("GIVE_REVIEW", true);
        editor.apply();
    }

    public long getReviewLaterTime() {
        // Returns 0 when the user has never chosen No.
        return preferences.getLong("GIVE_REVIEW_LATER", 0);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // After this runs, saveReviewLater, markReviewGiven and getReviewLaterTime would fail on
        // the null preferences.
        this.context = null;
        this.preferences = null;
        this.dialog = null;
    }
}
