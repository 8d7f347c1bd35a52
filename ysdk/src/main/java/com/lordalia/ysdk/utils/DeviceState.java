/*
 * Static helpers that read the running app's label and icon from the PackageManager of the given
 * Context.
 */
package com.lordalia.ysdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class DeviceState {

    public static String getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = context.getApplicationInfo();
        // String.valueOf turns the CharSequence label into a String.
        return String.valueOf(pm.getApplicationLabel(info));
    }

    public static Drawable getAppIcon(Context context) {
        try {
            return context.getPackageManager().getApplicationIcon(context.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            // A NameNotFoundException yields a null icon, so callers must check the result before
            // using it.
            return null;
        }
    }
}
