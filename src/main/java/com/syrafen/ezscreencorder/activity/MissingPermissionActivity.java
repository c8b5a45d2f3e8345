/*
 * Shows a permission fragment and, when the check passes on resume, a StartUseDialog. The
 * OVERLAY_PERMISSION_MISSING extra picks the mode. In overlay mode PermissionOverlayFragment is
 * shown, and each resume with overlays allowed also starts ScreenService in foreground mode if it
 * is not running. Otherwise PermissionFragment is shown, and resume only checks
 * StorageUtils.hasAllPermissions.
 */
package com.syrafen.ezscreencorder.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.service.ScreenService;
import com.syrafen.ezscreencorder.ui.PermissionFragment;
import com.syrafen.ezscreencorder.ui.PermissionOverlayFragment;
import com.syrafen.ezscreencorder.ui.StartUseDialog;
import com.syrafen.ezscreencorder.utilities.AppLog;
import com.syrafen.ezscreencorder.utilities.StorageUtils;

public class MissingPermissionActivity extends FragmentActivity {
    /**
     * Set in onCreate and read on every resume to choose which check runs.
     */
    private boolean overlayMissing = false;
    private StartUseDialog startUseDialog;

    public void ensureServiceRunning() {
        // Starts the service only when StorageUtils does not find it running, so repeated resumes
        // do not send duplicate start commands.
        if(!StorageUtils.isServiceRunning(ScreenService.class, this)) {
            AppLog.debug("MissingPermissionActivity", "startService");
            Intent intent_s = new Intent("com.example.screenrecorder.action.startforeground");
            intent_s.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent_s.setClass(this, ScreenService.class);
            startService(intent_s);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Intent intent = getIntent();
        overlayMissing = false;
        if (intent != null) {
            // MainActivity sends true from getPermissionStatus and false from verifyPermissions; a
            // missing extra also means false.
            overlayMissing = intent.getBooleanExtra("OVERLAY_PERMISSION_MISSING", false);
        }
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores it, and overlayMissing is read again from the same Intent.
        if (savedInstanceState == null) {
            Fragment frag;
            if(overlayMissing){
                AppLog.debug("MissingPermissionActivity", "show OverlayPermissionFragment");
                frag = new PermissionOverlayFragment();
            } else {
                frag = new PermissionFragment();
            }
            // The fragment receives the launch extras, including the overlay flag.
            frag.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, frag, "permission")
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the last dialog so it does not outlive the activity window.
        if(startUseDialog!=null) {
            startUseDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean flag_pass_permission = false;
        if(overlayMissing){
            // Checked on every resume, so coming back after the overlay permission was granted is
            // noticed.
            flag_pass_permission = StorageUtils.canDrawOverlay(getApplicationContext());
            if(flag_pass_permission) {
//                run service
                ensureServiceRunning();
            }
        } else {
            // This mode does not start the service here.
            flag_pass_permission = StorageUtils.hasAllPermissions(getApplicationContext());
        }

        if (flag_pass_permission) {
            // A new dialog is created on every resume where the check passes; the one shown before
            // is dismissed first.
            if(startUseDialog!=null) {
                startUseDialog.dismiss();
            }
            startUseDialog = new StartUseDialog(this);
            startUseDialog.show();
        }
    }
}
