/*
 * Launcher step that gathers device data and routes the user to the service. onCreate loads the
 * default preferences, clears cached probe results after an update, stores the real screen size
 * and probes which AVC encoding sizes work. It then either shows the intro or checks permissions.
 * Missing runtime permissions open MissingPermissionActivity with request code 3, while a missing
 * overlay grant opens it without waiting for a result. Once the checks pass, ScreenService is
 * started in foreground mode if it is not running, and this activity finishes.
 */
package com.syrafen.ezscreencorder.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;

import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.codec.CodecProbe;
import com.syrafen.ezscreencorder.service.ScreenService;
import com.syrafen.ezscreencorder.utilities.AppLog;
import com.syrafen.ezscreencorder.utilities.StorageUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class MainActivity extends Activity {
    private SharedPreferences preferences;

    /**
     * Only the first run after an update can show the intro, and only while PROFILE_SHOW_CASE_FIN
     * is unset. Every other path goes straight to verifyPermissions(false), which may open the
     * permission screen.
     */
    private void showIntroOrProceed(boolean firstRun){
        boolean showCaseFinished = preferences.getBoolean("PROFILE_SHOW_CASE_FIN", false);

        if (! firstRun) {
            //  Proceed without intro if this is not the first run
            verifyPermissions(false);
        } else {
            if(showCaseFinished) {
                //  intro already shown, check permissions
                verifyPermissions(false);
            } else {
                //  run INTRO
                Intent intent = new Intent(MainActivity.this, IntroShowCaseActivity.class);
                // Request code 1. onActivityResult sets PROFILE_SHOW_CASE_FIN and checks
                // permissions whatever result code the intro returns.
                startActivityForResult(intent, 1);
            }
        }

    }


//    Save the real width and height to pref
    private void saveScreenSize() {
        int screenWidth = 0;
        int screenHeight = 0;
        Display display = getWindowManager().getDefaultDisplay();
        // API 17 and later report the full panel size, system bars included. On 14 to 16 the
        // getRawWidth and getRawHeight methods are reached by reflection, and any failure there
        // falls back to getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            screenWidth = realMetrics.widthPixels;
            screenHeight = realMetrics.heightPixels;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                screenWidth = (Integer) mGetRawW.invoke(display);
                screenHeight = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
                AppLog.warn("Display Info", "Couldn't use reflection to get the real display metrics.");
            }

        } else {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }

//            save screen width and height
        SharedPreferences.Editor editor = preferences.edit();
        // Stored as screen_width and screen_height, and rewritten on every launch.
        editor.putInt("screen_width", screenWidth);
        editor.putInt("screen_height", screenHeight);
        editor.apply();
    }

    private void detectSupportedResolutions(){
        // The probe runs only while mediaCodec_info is absent, that is, before it was first saved
        // or after cleanupOldPreferences removed it. Later launches reuse the stored list.
        String stored_list = preferences.getString("mediaCodec_info", null);
        if(stored_list == null){
            AppLog.info("MainActivity", "MediaCodecInfo in empty, check_MediaCodec!");

            // Candidates are listed from largest to smallest, and the stored string keeps that
            // order.
            ArrayList<String> target_list = new ArrayList<>();
            target_list.add("2560x1440");
            target_list.add("1920x1080");
            target_list.add("1280x720");
            target_list.add("720x480");
//            create legacy list under 23
            ArrayList<String> target_legacy = new ArrayList<>();
            target_legacy.add("1280x720");
            target_legacy.add("720x480");
            target_legacy.add("320x240");

//            create detector
            CodecProbe codecProbe = new CodecProbe();
            MediaCodecInfo encAvc = codecProbe.findAvcEncoder();
            MediaCodecInfo.CodecCapabilities codecCapabilities = encAvc.getCapabilitiesForType("video/avc");
            MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();

            StringBuilder stringBuilder = new StringBuilder();
//            test each item in target_array
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Iterator<String> iter = target_list.iterator();
                while (iter.hasNext()) {
                    String size_buff = iter.next();
                    // For example, "1920x1080" splits into 1920 and 1080; the 1280 and 720
                    // defaults apply only when a piece is missing.
                    String[] values = size_buff.split("x");
                    String width = "1280";
                    String height = "720";
                    if(values.length>0)
                        width = values[0];
                    if(values.length>1)
                        height = values[1];

                    String text = String.format("check %s x %s",width,height);
                    // To stay in the list, a size must be declared supported by the encoder and
                    // must also survive a real test encode, with 6000000 passed as the third
                    // argument.
                    if(videoCapabilities.isSizeSupported(Integer.valueOf(width),Integer.valueOf(height))){
                        try {
                            codecProbe.testEncoder(Integer.valueOf(width),Integer.valueOf(height), 6000000);
                        } catch (Exception e){
                            // An InterruptedException keeps the size, because only other
                            // exceptions remove it.
                            if(! (e instanceof InterruptedException)){
                                AppLog.debug("MainActivity", text + " fail!");
//                              If this resolution failed, remove from pool.
                                iter.remove();
                                e.printStackTrace();
                            }
                        }
                        try {
                            // A 100 ms pause follows each test encode; sizes rejected by
                            // isSizeSupported skip the pause.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }else {
                        AppLog.debug("MainActivity", text + " fail!");
                        iter.remove();
                    }
                }
                // If nothing passed, 720x480 and 320x240 are stored as a fallback, so the saved
                // string is never empty.
                if(target_list.isEmpty()){
                    target_list.add("720x480");
                    target_list.add("320x240");
                }
                // Entries are joined with commas and no spaces. If only 2560x1440 failed, the
                // result is "1920x1080,1280x720,720x480", which SettingActivity splits back on
                // commas.
                for (String s: target_list) {
                    if(stringBuilder.length()>0)
                        stringBuilder.append(",");
                    stringBuilder.append(s);
                }
            } else {
                // Below Android M only the declared capability is checked, and no test encode
                // runs.
                Iterator<String> iter = target_legacy.iterator();
                while (iter.hasNext()) {
                    String size_buff = iter.next();
                    String[] values = size_buff.split("x");
                    String width = "1280";
                    String height = "720";
                    if(values.length>0)
                        width = values[0];
                    if(values.length>1)
                        height = values[1];
                    String text = String.format("check %s x %s",width,height);
                    if(videoCapabilities.isSizeSupported(Integer.valueOf(width),Integer.valueOf(height))){
                        AppLog.debug("MainActivity", text + " pass!");
                    }else {
                        AppLog.debug("MainActivity", text + " fail!");
                        iter.remove();
                    }
                }
                if(target_legacy.isEmpty()){
                    target_legacy.add("720x480");
                    target_legacy.add("320x240");
                }
                for (String s: target_legacy) {
                    if(stringBuilder.length()>0)
                        stringBuilder.append(",");
                    stringBuilder.append(s);
                }
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("mediaCodec_info", stringBuilder.toString());
            editor.apply();
        }
    }

    /**
     * Called on the first run after an update. Removing mediaCodec_info makes
     * detectSupportedResolutions probe again later in the same onCreate.
     */
    private void cleanupOldPreferences(){
        AppLog.info("MainActivity", "The app is updated, clean up old preference");
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("mediaCodec_info");
        editor.remove("cam_info");
        editor.apply();
    }

//     Launch service if permitted
    public void launchServiceIfPermitted(){
        // getPermissionStatus may already have opened the overlay screen and finished this
        // activity, so nothing more happens when it returns -1.
        if(getPermissionStatus() == 0){
            AppLog.debug("MainActivity", "LifeCycle: Check permission passed");

            if(!StorageUtils.isServiceRunning(ScreenService.class, this)) {
                Intent intent_s = new Intent("com.example.screenrecorder.action.startforeground");
                intent_s.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent_s.setClass(this, ScreenService.class);
                startService(intent_s);
            }
            // Finishes whether or not a new service start was needed.
            finish();
        }
    }

//      Verify permissions. IF OK, launch; Else, open MissingPermission
    public void verifyPermissions(boolean introFinished) {
        // introFinished is true only when called from onActivityResult. In that case missing
        // permissions end the activity instead of opening MissingPermissionActivity a second time.
        if (StorageUtils.hasAllPermissions(this)) {
            //          has permission, run
            launchServiceIfPermitted();
        } else {
            if (introFinished) {
                finish();
            } else {
//              start MissingActivity
                Intent intent = new Intent(this, MissingPermissionActivity.class);
                intent.putExtra("OVERLAY_PERMISSION_MISSING", false);
                // Request code 3, with the overlay flag false so the runtime-permission fragment
                // is shown.
                startActivityForResult(intent, 3);
            }
        }
    }


    /**
     * Returns 0 when overlays are allowed or the OS is below M, and -1 otherwise. The -1 path also
     * starts MissingPermissionActivity in overlay mode and finishes this activity.
     */
    public int getPermissionStatus() {
        int permissionStatus = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(this, MissingPermissionActivity.class);
                intent.putExtra("OVERLAY_PERMISSION_MISSING", true);
                startActivity(intent);
                permissionStatus = -1;
                finish();
            }
        }
        return permissionStatus;
    }

@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debug("MainActivity", "LifeCycle: onActivityResult");
        // Any result code counts, so backing out of the intro still marks it finished and it is
        // not shown again. Both request codes then call verifyPermissions(true).
        if(requestCode == 1) {
            AppLog.debug("MainActivity", "LifeCycle: Init REQUEST_CODE_ACTION_INTRO!");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("PROFILE_SHOW_CASE_FIN", true);
            editor.apply();
            verifyPermissions(true);
        } else if (requestCode == 3) {
//              has permission, run
            verifyPermissions(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.debug("MainActivity", "LifeCycle: onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // preferences must be assigned before the helper calls below, since each of them reads or
        // writes it. setDefaultValues with false applies the XML defaults only the first time.
        preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        PreferenceManager.setDefaultValues(this.getApplicationContext(), R.xml.preference, false);

        //    detect if new version
        boolean is_first_run = StorageUtils.isFirstRunAfterUpdate(getApplicationContext());

        // clean up old preference on the first run after an update
        if(is_first_run) {
            cleanupOldPreferences();
        }

        // Order matters here: cleanup runs before the probe so a removed mediaCodec_info is
        // rebuilt, and both finish before showIntroOrProceed can end the activity.
        saveScreenSize();
        detectSupportedResolutions();
//            if is_first_run, needs to show intro.
//            if is not first run, proceed without intro
//            if is first run but finished ShowCase, run
        showIntroOrProceed(is_first_run);
    }

    @Override
    protected void onDestroy() {
        AppLog.debug("MainActivity", "LifeCycle: onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        AppLog.debug("MainActivity", "LifeCycle: onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        AppLog.debug("MainActivity", "LifeCycle: onResume");
        super.onResume();
    }

    @Override
    protected void onStop() {
        AppLog.debug("MainActivity", "LifeCycle: onStop");
        super.onStop();
    }
}
