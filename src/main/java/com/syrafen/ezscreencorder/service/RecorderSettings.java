/*
 * Holds the recorder's user settings in one shared instance and reads them from the default
 * SharedPreferences. getInstance must be called with a Context before any other method, because
 * that call sets the static preferences. loadPreferences then copies every setting into fields,
 * and the getters return those copies. The copies keep their values until loadPreferences is
 * called again. setTipRecord is the only method that writes back to storage.
 */
package com.syrafen.ezscreencorder.service;

import android.content.Context;
import android.content.SharedPreferences;

public class RecorderSettings {

    /**
     * Created eagerly. Field values here apply only until loadPreferences runs, and several of its
     * defaults differ, such as front camera size 5 and countdown 3000.
     */
    private static RecorderSettings instance = new RecorderSettings();
    private static SharedPreferences preferences;
    private String directoryList;
    private String defaultDirectory = "Ez ScreenCorder";
    private int videoWidth;
    private int videoHeight;
    private int screenWidth;
    private int screenHeight;
    private int bitrate = 6000000;
    private int frameRate = 30;
    private String videoResolution;
    private int tipRecord;
    private boolean customAudioEnabled = false;
    private boolean frontCameraEnabled = false;
    private int frontCameraSize = 1;
    private boolean cdtEnabled = true;
    private int cdtTime = 0;
    private boolean hideBubbleMenuDuringRecord = false;
    private float bubbleMenuScale = 0.5f;
    private boolean shakeToStopEnabled = false;

    private RecorderSettings() {
    }

    public static RecorderSettings getInstance(Context context) {
        // Only the first Context passed is used; later calls keep the preferences obtained then.
        if (preferences == null) {
            preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        }
        return instance;
    }

    /**
     * Throws if getInstance has never run, since preferences is still null then.
     */
    public void loadPreferences() {

        videoResolution = preferences.getString("pf_cat_video_res", "1280x720");

        // For "1280x720", splitting on "x" gives width 1280 and height 720. A value with no "x"
        // leaves both fields unchanged, which is 0 before the first successful load.
        if (videoResolution.contains("x")) {
            videoWidth = Integer.valueOf(videoResolution.split("x")[0]);
            videoHeight = Integer.valueOf(videoResolution.split("x")[1]);
        }

        // List preferences store numbers as strings, so they are parsed here. A non-numeric string
        // throws NumberFormatException.
        frameRate = Integer.parseInt(preferences.getString("pf_cat_video_frame", "30"));
        bitrate = Integer.parseInt(preferences.getString("pf_cat_video_bitrate", "6000000"));
        customAudioEnabled = preferences.getBoolean("pf_cat_custom_audio", true);
        frontCameraEnabled = preferences.getBoolean("pf_cat_enable_front_camera", false);
        frontCameraSize = Integer.parseInt(preferences.getString("pf_cat_front_camera_size", "5"));
        cdtEnabled = preferences.getBoolean("pf_cat_enable_cdt", true);
        cdtTime = Integer.parseInt(preferences.getString("pf_cat_cdt_time", "3000"));
        shakeToStopEnabled = preferences.getBoolean("pf_cat_enable_shake_to_stop", false);

        directoryList = preferences.getString("pf_cat_dir_list", defaultDirectory);
        screenWidth = preferences.getInt("screen_width", 1080);
        screenHeight = preferences.getInt("screen_height", 1920);
        hideBubbleMenuDuringRecord = preferences.getBoolean("pf_cat_hide_bubble_menu_during_record", false);
        bubbleMenuScale = preferences.getFloat("pf_cat_scale_bubble_menu", 0.5f);
        // Keeps the bubble menu from becoming too small to use: a stored 0.1 becomes 0.15.
        if (bubbleMenuScale < 0.15) bubbleMenuScale = 0.15f;
        tipRecord = preferences.getInt("pf_tip_record", 255);
    }

    public void setTipRecord(int tips) {
        tipRecord = tips;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("pf_tip_record", tipRecord);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public int getTipRecord() {
        return tipRecord;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public boolean isCustomAudioEnabled() {
        return customAudioEnabled;
    }

    public boolean isFrontCameraEnabled() {
        return frontCameraEnabled;
    }

    public int getFrontCameraSize() {
        return frontCameraSize;
    }

    public boolean isCdtEnabled() {
        return cdtEnabled;
    }

    public int getCdtTime() {
        return cdtTime;
    }

    public boolean isShakeToStopEnabled() {
        return shakeToStopEnabled;
    }

    public float getBubbleMenuScale() {
        return bubbleMenuScale;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public String getDirectoryList() {
        return directoryList;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public boolean isHideBubbleMenuDuringRecord() {
        return hideBubbleMenuDuringRecord;
    }
}
