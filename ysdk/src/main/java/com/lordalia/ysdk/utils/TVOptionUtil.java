/*
 * Keeps a static TV-or-phone flag: isTv sets it true when the device lacks telephony, and setIsTv
 * or setIsPhone override it until the next isTv call.
 */
package com.lordalia.ysdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * TV操作优先
 */
public class TVOptionUtil {

    public static boolean isTvOpt = false;

    public static boolean isTv(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean isTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        isTvOpt = !isTelephony;
        LOG.i("isTvOpt", isTvOpt + "");
        return isTvOpt;
    }


    public static void setIsTv() {
        isTvOpt = true;
    }

    public static void setIsPhone() {
        isTvOpt = false;
    }


}
