/*
 * Lazily created single wrapper over the private SharedPreferences file "stv_analysis", holding
 * the Context of the first getInstance call. Reads return the given default when a key is absent.
 * Each save uses commit, which writes synchronously, so the value is on disk when the call
 * returns.
 */
package com.lordalia.analysis.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AnalysiPreferenceUitl {
	private static final String PREFERENCE_NAME = "stv_analysis";
	private static AnalysiPreferenceUitl mInstance;
	private SharedPreferences mPreferences;

	private AnalysiPreferenceUitl(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static AnalysiPreferenceUitl getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AnalysiPreferenceUitl(context);
		}
		return mInstance;
	}

	public long getLong(String key, long defValue) {
		return mPreferences.getLong(key, defValue);
	}

	public void saveLong(String key, long value) {
		mPreferences.edit().putLong(key, value).commit();
	}

	public String getString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public void saveString(String key, String value) {
		mPreferences.edit().putString(key, value).commit();
	}
}
