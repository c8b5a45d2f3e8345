package com.syrafen.ezscreencorder.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.filemanager.FileBrowserActivity;

import java.util.List;

public class RateAppDialog implements DialogInterface.OnDismissListener {

    private Context context;
    private com.c.a.a.a_2.a_3 builder;
    private com.c.a.a.a_2 dialog;
    private SharedPreferences preferences;

    public RateAppDialog(final Context context) {
        this.context = context;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        this.preferences = preferences;
        builder = new com.c.a.a.a_2.a_3(context)
                .a(R.string.dialog_rate_this_app_title)
                .b(R.string.dialog_rate_this_app_des)
                .a(Integer.valueOf(R.drawable.certificate))
                .d(R.string.Yes)
                .a(new com.afollestad.materialdialogs.f.k() {
                   @Override public void a(com.afollestad.materialdialogs.f materialDialog, com.afollestad.materialdialogs.b_2 action) {
                    materialDialog.dismiss();
                    Log.d("MaterialStyledDialogs", "Do something!");
                    Uri uri = Uri.parse("market://details?id=" + RateAppDialog.this.context.getApplicationContext().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    PackageManager manager = RateAppDialog.this.context.getPackageManager();
                    List<ResolveInfo> infos = manager.queryIntentActivities(goToMarket, 0);
                    // Continues only if an app resolves the market URI; with none, the review is
                    // not marked and nothing opens.
                    if (infos.size() > 0) {
                        // The flag is set before leaving the app, so the file browser can tell
                        // this launch went to an external app.
                        FileBrowserActivity.setLaunchedExternally(true);
                        markReviewGiven();
                        RateAppDialog.this.context.startActivity(goToMarket);
                    }
                }}).e(R.string.No)
               .b(new com.afollestad.materialdialogs.f.k() {
                @Override public void a(com.afollestad.materialdialogs.f materialDialog, com.afollestad.materialdialogs.b_2 action) {
                    Log.d("MaterialStyledDialogs", "Do something!");
                    // Stores the time of refusal; getReviewLaterTime() returns 0 when it was never
                    // set.
                    saveReviewLater(System.currentTimeMillis());
                    materialDialog.dismiss();
                }});
    }

    public void show(){
        if(builder != null) {
            dialog = builder.b();
        }
    }

    public void saveReviewLater(long date_time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("GIVE_REVIEW_LATER", date_time);
        editor.apply();
    }

    public void dismiss() {
        if(dialog != null) {
            dialog.b();
        }
    }

    public void markReviewGiven() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("GIVE_REVIEW", true);
        editor.apply();
    }

    public long getReviewLaterTime() {
        return preferences.getLong("GIVE_REVIEW_LATER", 0);
    }

    /**
     * Clears the context and preferences after dismissal, so later calls to saveReviewLater,
     * markReviewGiven or getReviewLaterTime throw NullPointerException.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        this.context = null;
        this.preferences = null;
        this.dialog = null;
    }
}
