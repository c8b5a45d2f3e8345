/*
 * Asks for the storage, audio and camera permissions through Dexter when the grant button is
 * pressed. The grant result flows to a composite listener. It shows the confirmation text when
 * every permission is granted, and a Snackbar with a settings button when any is denied. When
 * Dexter asks for a rationale, a PermissionRationaleDialog lists the missing groups and answers
 * Dexter's token. The dialog is dismissed when the fragment stops.
 */
package com.syrafen.ezscreencorder.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syrafen.ezscreencorder.R;

import java.util.List;

public class PermissionFragment extends Fragment {

    private static String TAG = "PermissionFragment";

    private Button grantButton;
    private TextView confirmText;
    private TextView permissionText;
    private PermissionRationaleDialog rationaleDialog;
    public PermissionFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_permission, container, false);
        permissionText = (TextView) view.findViewById(R.id.permission_text);
        permissionText.setText(R.string.show_permission_other_msg);
        confirmText = (TextView) view.findViewById(R.id.confirm_text);
        confirmText.setText(R.string.show_permission_permission_granted);
        // The confirmation stays hidden until a check reports all permissions granted.
        confirmText.setVisibility(View.INVISIBLE);
        grantButton = (Button) view.findViewById(R.id.permission_btn);
        grantButton.setText(R.string.show_permission_grant);
        grantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermissions();
            }
        });
        return view;
    }

    public void requestPermissions() {

        // The composite passes results to both listeners. The anonymous subclass overrides the
        // rationale callback so the composite calls showPermissionRationale once and does not
        // forward that callback to its inner listeners.
        com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener defaultPermissionListener = new com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener(new com.karumi.dexter.listener.multi.MultiplePermissionsListener() {
            @Override public void onPermissionsChecked(com.karumi.dexter.MultiplePermissionsReport response) {
                // Only a full grant changes the UI here; partial grants leave the button visible
                // for another try.
                if (response.areAllPermissionsGranted()) {
                    confirmText.setVisibility(View.VISIBLE);
                    grantButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override public void onPermissionRationaleShouldBeShown(List<com.karumi.dexter.listener.PermissionRequest> permissions, com.karumi.dexter.PermissionToken token) {
                showPermissionRationale(token);
            }

        }, com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener.Builder.with((ViewGroup) getActivity().findViewById(android.R.id.content),
                R.string.show_permission_other_msg)
                .withOpenSettingsButton(R.string.activity_settings)
                .build()) {
            // Dexter 4's Snackbar listener continues the request at once; only the dialog answers
            @Override public void onPermissionRationaleShouldBeShown(List<com.karumi.dexter.listener.PermissionRequest> permissions, com.karumi.dexter.PermissionToken token) {
                showPermissionRationale(token);
            }
        };

        // onSameThread makes Dexter deliver callbacks on the calling thread, which here is the UI
        // thread that handles the button click, so the listeners can touch views directly.
        com.karumi.dexter.Dexter.withActivity(getActivity())
            .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA)
            .withListener(defaultPermissionListener)
            .onSameThread()
            .check();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showPermissionRationale(final com.karumi.dexter.PermissionToken permissionToken) {

        // Builds one line per missing permission group, so the dialog shows only what is still
        // needed.
        StringBuilder des = new StringBuilder();
        // Storage counts as granted only when both write and read are granted; if either is
        // missing, the storage line appears.
        if(! (ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) ) {
            des.append(getResources().getString(R.string.show_permission_other_detail_sto));
            des.append(System.getProperty("line.separator"));
        }

        if ( ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            des.append(getResources().getString(R.string.show_permission_other_detail_aud));
            des.append(System.getProperty("line.separator"));
        }

        if ( ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            des.append(getResources().getString(R.string.show_permission_other_detail_cam));
            des.append(System.getProperty("line.separator"));
        }

        // A new dialog replaces any earlier reference each time Dexter asks for a rationale.
        rationaleDialog = new PermissionRationaleDialog(getActivity(), des.toString(), permissionToken);
        rationaleDialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStopped");
        // Dismissing here keeps the dialog from staying attached to an activity that is no longer
        // visible.
        if(rationaleDialog != null) {
            rationaleDialog.dismiss();
        }
    }
}
