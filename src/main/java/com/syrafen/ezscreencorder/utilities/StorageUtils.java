/*
 * Static helpers the app uses before and around recording. They cover the once-per-version check,
 * permission and overlay checks, free space, the output folder named in the recorder settings, and
 * a private cache folder for thumbnails. findCachedFile and saveBitmap build paths through the
 * same cacheFile, so a bitmap saved under a name is found later under that name. getVideoDuration
 * and getVideoThumbnail read videos through the platform media classes.
 */
package com.syrafen.ezscreencorder.utilities;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceManager;

import com.syrafen.ezscreencorder.filemanager.FileBrowserActivity;
import com.syrafen.ezscreencorder.service.RecorderSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Checks of the phone's state (permissions, version, storage) and the files the app keeps.
 */
public class StorageUtils {
    /**
     * hasAllPermissions needs all four of these granted; a single missing one makes it return
     * false.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    // true once per installed version code
    public static boolean isFirstRunAfterUpdate(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // The default of -1 never equals a real version code, so the first call returns true and
        // stores the code. A second call with the same code returns false; a new code returns true
        // once more.
        if (preferences.getInt("last_version_code", -1) == versionCode) {
            return false;
        }
        preferences.edit().putInt("last_version_code", versionCode).apply();
        return true;
    }

    public static boolean hasAllPermissions(Context context) {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean canDrawOverlay(Context context) {
        // Before Android 6.0 (M) the overlay permission comes with the install, so only later
        // versions ask Settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares class names against every running service the system reports. On newer Android
        // versions that report covers only the caller's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // an activity of this app is in front
    public static boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // Only IMPORTANCE_FOREGROUND counts; a process that is visible but not in front has a
        // lower importance and gives false.
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    private static File outputDirectory(Context context) {
        RecorderSettings.getInstance(context).loadPreferences();
        return new File(Environment.getExternalStorageDirectory(), RecorderSettings.getInstance(context).getDirectoryList());
    }

    // creates external storage/pf_cat_dir_list; true when it is there
    public static boolean ensureOutputDirectory(Context context) {
        File dir = outputDirectory(context);
        // mkdirs is tried only when the folder is absent; false means it neither existed nor could
        // be made.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static long getFreeSpaceMb(Context context) {
        // Whole megabytes, rounded down. For example, 300,000,000 available bytes gives 286.
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes() / (1024 * 1024);
    }

    // opens the file browser when there is too little space to record
    public static void openBrowserIfLowSpace(Context context) {
        // 256 MB or less, the boundary included, opens the browser. FLAG_ACTIVITY_NEW_TASK is
        // needed because the context need not be an activity.
        if (getFreeSpaceMb(context) <= 256) {
            Intent intent = new Intent(context, FileBrowserActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void scanFile(Context context, String path) {
        // Asks the media scanner to index the file so gallery apps can see it. The MIME type is
        // left for the scanner to work out, and no completion callback is wanted.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    private static File cacheFile(Context context, String name) {
        return new File(new File(context.getCacheDir(), "app_directory"), name);
    }

    // the path of a cached file, or null when it is not there
    public static String findCachedFile(Context context, String name) {
        File file = cacheFile(context, name);
        return file.exists() ? file.getPath() : null;
    }

    public static void saveBitmap(Context context, String name, Bitmap bitmap) {
        File file = cacheFile(context, name);
        // Creates app_directory in the cache on the first save; later calls find it already there.
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                // Closing in finally releases the stream even if compress throws. An IOException
                // from opening, writing or closing is only logged, which leaves the thumbnail
                // missing.
                out.close();
            }
        } catch (IOException e) {
            AppLog.w("StorageUtils", "cannot save " + file + ": " + e);
        }
    }

    // the video's length, as HH:mm:ss when display is true and in milliseconds otherwise; null when unreadable
    public static String getVideoDuration(String path, boolean display) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration comes back as null in both modes.
            if (millis == null || !display) {
                return millis;
            }
            long seconds = Long.parseLong(millis) / 1000;
            // For example, 3725500 ms gives 3725 seconds, shown as 01:02:05.
            return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release runs on every exit path, and anything it throws is swallowed so the
                // result already computed stands.
                retriever.release();
            } catch (Exception ignored) {
                // nothing left to free
            }
        }
    }

    public static Bitmap getVideoThumbnail(String path, int kind) {
        // kind goes straight to ThumbnailUtils, as MINI_KIND or MICRO_KIND. The result is null
        // when no frame can be taken.
        return ThumbnailUtils.createVideoThumbnail(path, kind);
    }
}
