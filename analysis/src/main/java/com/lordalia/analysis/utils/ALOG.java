/*
 * Logging wrappers that stay silent while DEBUG is false. i and e log "tag:msg" under the shared
 * LOG_TAG, while CC logs under the fixed tag "CC".
 */
package com.lordalia.analysis.utils;

import android.util.Log;

/**
 * 统计库日志, DEBUG 由 Analysis.setDebug 打开
 */
public class ALOG {
	public static boolean DEBUG = false;

	public static final String LOG_TAG = "STV_ANALYSIS";

	public static void CC(String msg) {
		if (DEBUG) {
			Log.i("CC", msg);
		}
	}

	public static void i(String tag, String msg) {
		if (DEBUG) {
			Log.i(LOG_TAG, tag + ":" + msg);
		}
	}

	public static void e(String tag, String msg) {
		if (DEBUG) {
			Log.e(LOG_TAG, tag + ":" + msg);
		}
	}
}
