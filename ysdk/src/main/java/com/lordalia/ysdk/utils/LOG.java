/*
 * Routes log calls to Android Log under fixed tags. The mutable DEBUG flag gates every method, so
 * setting it false silences all output. The "zz" family writes under the tag "zz" at a chosen
 * level, and e() writes both under LOG_TAG and through zz.
 */
package com.lordalia.ysdk.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Log日志
 */
public class LOG {
    private static LOG instance;

    public final static boolean DEBUG2 = false;
    public final static boolean DEBUG3 = false;
    public final static boolean DEBUG4 = false;
    /**
     * The one flag that is not final, so it can be switched at runtime; every logging method
     * checks it.
     */
    public static boolean DEBUG = true;

    public final static boolean DEBUG_CACHE = true;
    public final static boolean DEBUG_NETWORK = false;

    public final static boolean DEBUG_MD = false;

    private LOG() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdcard_debug_file = new File(Environment.getExternalStorageDirectory(), "debug.xy");
            if (sdcard_debug_file.exists()) {
            }
        }
    }

    /**
     * Creates the instance on first call and returns the same one afterwards.
     */
    public static LOG self() {
        if (instance == null) {
            instance = new LOG();
        }
        return instance;
    }

    /** Message Tag */
    public static final String LOG_TAG = "STV_SDK";

    public static void CC(String msg) {
        if (DEBUG) {
            Log.i("CC", msg);
        }
    }

    /**
     * The tag argument is dropped; only the message is written under LOG_TAG.
     */
    public static void v(String tag, String msg) {
        if (DEBUG) {
            Log.v(LOG_TAG, msg);
        }
    }

    /**
     * Writes "tag:msg" under LOG_TAG, as w and e do.
     */
    public static void i(String tag, String msg) {
        if (DEBUG) {
            Log.i(LOG_TAG, tag + ":" + msg);
        }
    }

    public static void w(String tag, String msg) {
        if (DEBUG) {
            Log.w(LOG_TAG, tag + ":" + msg);
        }
    }

    /**
     * Each error goes out twice: once under LOG_TAG and once under "zz" at error level.
     */
    public static void e(String tag, String msg) {
        if (DEBUG) {
            Log.e(LOG_TAG, tag + ":" + msg);
            zz(tag, msg, "e");
        }
    }

    /**
     * Shorthand for the three-argument form at debug level.
     */
    public static void zz(String tag, String msg) {
        if (DEBUG) {
            zz(tag, msg, "d");
        }
    }
    public static void hzw(String msg) {
        if (DEBUG) {
            Log.e("hzw", msg);
        }
    }
    /**
     * Matches the level case-insensitively against d, i, w and e. Any other value writes an error
     * line that keeps the tag but drops the message.
     */
    public static void zz(String tag, String message, String level) {
        if (DEBUG) {
            if (level.equalsIgnoreCase("d")) {
                Log.d("zz", tag + "|||" + message);
            } else if (level.equalsIgnoreCase("i")) {
                Log.i("zz", tag + "|||" + message);
            } else if (level.equalsIgnoreCase("w")) {
                Log.w("zz", tag + "|||" + message);
            } else if (level.equalsIgnoreCase("e")) {
                Log.e("zz", tag + "|||" + message);
            } else {
                Log.e("zz", tag + " invalid log level");
            }
        }
    }
}
