/*
 * Lazily created singleton over the private SharedPreferences file named by PREFERENCE_NAME,
 * offering a synchronous string write.
 */
package com.lordalia.ysdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUitl {
    public static final String PREFERENCE_NAME = "ysdk";
    private static PreferenceUitl instance;
    private SharedPreferences preferences;

    private PreferenceUitl(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static PreferenceUitl getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton never holds an Activity; the first
            // call creates the instance for the rest of the process.
            instance = new PreferenceUitl(context.getApplicationContext());
        }
        return instance;
    }

    public void saveString(String key, String value) {
        // commit writes synchronously, so the value is stored by the time this returns.
        preferences.edit().putString(key, value).commit();
    }
}
