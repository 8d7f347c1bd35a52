/*
 * Sends debug text to Android's logcat, and every method checks the mutable DEBUG flag before
 * writing; the other flags are constants that nothing here reads. The level methods write under
 * one shared tag with the caller's TAG as a prefix, and e also echoes the message through the
 * three-argument zz, which picks the logcat level from a letter.
 */
package com.lordalia.pay.virtual.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class LOG {
	/**
	 * Not final, so setting it false at runtime silences every method below.
	 */
	public static boolean DEBUG = true;
	public static final boolean DEBUG2 = false;
	public static final boolean DEBUG3 = false;
	public static final boolean DEBUG4 = false;
	
	public static final boolean DEBUG_MD = false;
	public static final boolean DEBUG_NETWORK = false;
	public static final boolean DEBUG_CACHE = true;

	private LOG() {
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdcard_debug_file = new File(Environment.getExternalStorageDirectory(),"debug.xy");
			sdcard_debug_file.exists();
		}
	}

	private static LOG instance = null;

	/**
	 * Creates the single instance on the first call and caches it; hzw is the only method that
	 * needs an instance.
	 */
	public static LOG self() {
		if (instance == null) {
			instance = new LOG();
		}
		return instance;
	}
	
	public static void CC(String str) {
		if(DEBUG) {
			Log.i("CC", str);
		}
	}

	public static void v(String TAG, String string){

		if(DEBUG){
			// Unlike i, w and e, this drops TAG from the output.
			Log.v("STV_SDK", string);
		}
	}

	public static void i(String TAG, String string){
		if(DEBUG){
			Log.i("STV_SDK", TAG+":"+string);
		}
	}

	public static void w(String TAG, String string){
		if(DEBUG){
			Log.w("STV_SDK", TAG+":"+string);
		}
	}

	public static void e(String TAG, String string){
		if(DEBUG){
			Log.e("STV_SDK", TAG+":"+string);
			// Error messages appear twice in logcat: once under the shared tag and once under
			// "zz".
			zz(TAG, string, "e");
		}
	}
	public static void zz(String TAG, String string){
		if(DEBUG){
			zz(TAG, string, "d");
		}
	}
	
	public void hzw(String str) {
		if(DEBUG) {
			Log.e("hzw", str);
		}
	}
	
	/**
	 * The level is matched ignoring case, so "E" and "e" both log at error; any other letter logs
	 * only TAG with an invalid-level note and drops the message.
	 */
	public static void zz(String TAG, String string,String level){
		if(DEBUG){
			if(level.equalsIgnoreCase("d")){
				Log.d("zz", TAG+"|||"+string);
			}else if(level.equalsIgnoreCase("i")){
				Log.i("zz", TAG+"|||"+string);
			}else if(level.equalsIgnoreCase("w")){
				Log.w("zz", TAG+"|||"+string);
			}else if(level.equalsIgnoreCase("e")){
				Log.e("zz", TAG+"|||"+string);
			}else{
				Log.e("zz", TAG+" invalid log level");
			}
		}
	}
	
}
