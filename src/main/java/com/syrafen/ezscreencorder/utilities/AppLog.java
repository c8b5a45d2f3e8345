/*
 * Forwards each call to android.util.Log at a fixed level, with tag and message unchanged. d,
 * debug, logDebug and log write at debug level. i, info and logInfo write at info level.
 * logVerbose writes at verbose level. w, warn and logWarning write at warning level. No method
 * filters or formats anything itself.
 */
package com.syrafen.ezscreencorder.utilities;

import android.util.Log;

/**
 * The app's log calls, each under the name its callers use, written to android.util.Log.
 */
public class AppLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logVerbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, msg);
    }
}
