package com.syrafen.ezscreencorder.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.b.r;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syrafen.ezscreencorder.R;

import java.util.List;

public class PermissionFragment extends r {

    private static String TAG = "PermissionFragment";

    private Button grantButton;
    private TextView confirmText;
    private TextView permissionText;
    private PermissionRationaleDialog rationaleDialog;
    public PermissionFragment() {

    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_permission, container, false);
        permissionText = (TextView) view.findViewById(R.id.permission_text);
        permissionText.setText(R.string.show_permission_other_msg);
        confirmText = (TextView) view.findViewById(R.id.confirm_text);
        confirmText.setText(R.string.show_permission_permission_granted);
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

    /**
     * Asks for storage, audio and camera permissions in one request; the confirmation shows only
     * when all of them are granted.
     */
    public void requestPermissions() {

        com.karumi.dexter.a.a.a_2 defaultPermissionListener = new com.karumi.dexter.a.a.a_2(new com.karumi.dexter.a.a.c_2() {
            @Override public void a(com.karumi.dexter.i response) {
                if (response.a()) {
                    confirmText.setVisibility(View.VISIBLE);
                    grantButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override public void a(List<com.karumi.dexter.a.e> permissions, com.karumi.dexter.k token) {
                // This callback means a rationale should be shown; the token must be continued or
                // cancelled through the dialog, or the request stays pending.
                showPermissionRationale(token);
            }

        }, com.karumi.dexter.a.a.d.a_2.a((ViewGroup) i().findViewById(android.R.id.content),
                R.string.show_permission_other_msg)
                .a(R.string.activity_settings)
                .a());

        com.karumi.dexter.b_2.a(i())
            .a(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA)
            .a(defaultPermissionListener)
            .a()
            .b();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showPermissionRationale(final com.karumi.dexter.k permissionToken) {

        StringBuilder des = new StringBuilder();
        // Storage counts as granted only when both write and read are granted; each missing group
        // adds one line to the text.
        if(! (android.support.v4.content.b_2.b(i(),Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && android.support.v4.content.b_2.b(i(),Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) ) {
            des.append(j().getString(R.string.show_permission_other_detail_sto));
            des.append(System.getProperty("line.separator"));
        }

        if ( android.support.v4.content.b_2.b(i(),Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            des.append(j().getString(R.string.show_permission_other_detail_aud));
            des.append(System.getProperty("line.separator"));
        }

        if ( android.support.v4.content.b_2.b(i(),Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            des.append(j().getString(R.string.show_permission_other_detail_cam));
            des.append(System.getProperty("line.separator"));
        }

        rationaleDialog = new PermissionRationaleDialog(i(), des.toString(), permissionToken);
        rationaleDialog.show();
    }

    @Override
    public void s() {
        super.s();
        Log.e(TAG, "onStopped");
        if(rationaleDialog != null) {
            rationaleDialog.dismiss();
        }
    }
}
