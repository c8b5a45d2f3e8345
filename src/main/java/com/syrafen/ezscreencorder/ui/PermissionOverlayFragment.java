/*
 * Shows the shared permission layout for the draw-over-other-apps permission. Pressing its button
 * opens the system overlay settings page for this app when the permission is missing.
 */
package com.syrafen.ezscreencorder.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syrafen.ezscreencorder.R;

public class PermissionOverlayFragment extends Fragment {

    TextView confirmText;
    Button grantButton;
    TextView permissionText;

    public PermissionOverlayFragment() {
    }

    public int requestOverlayPermission() {
        // Returns 0 when the permission is already held or the platform has no runtime overlay
        // permission, and -1 when the settings screen was opened instead.
        int status = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getActivity())) {
                // The "package:" URI opens the settings page for this app rather than the full
                // list of apps.
                startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + getActivity().getPackageName())));
            } else {
                status = 0;
            }
        } else {
            // Before Android M there is no runtime overlay check, so the permission counts as
            // held.
            status = 0;
        }
        return status;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.frag_permission, viewGroup, false);
        permissionText = (TextView) view.findViewById(R.id.permission_text);
        permissionText.setText(R.string.show_permission_other_detail_overlay);
        confirmText = (TextView) view.findViewById(R.id.confirm_text);
        confirmText.setText(R.string.show_permission_permission_granted);
        confirmText.setVisibility(View.INVISIBLE);
        grantButton = (Button) view.findViewById(R.id.permission_btn);
        grantButton.setText(R.string.show_permission_grant);
        grantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestOverlayPermission();
            }
        });
        return view;
    }
}
