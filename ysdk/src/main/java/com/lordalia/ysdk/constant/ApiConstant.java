/*
 * Holds the SDK server endpoints and the meta-data keys, and reads the game's application
 * meta-data through PackageManager afresh on every getter call. A missing Bundle or key yields 0
 * from getAppid and null from the string getters.
 */
package com.lordalia.ysdk.constant;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 接口地址与游戏在 AndroidManifest.xml 中配置的 meta-data
 */
public class ApiConstant {

    /**
     * SDK服务器
     */
    public static final String SDK_URL = "http://sdk.example/ysdk/";

    /**
     * 插件最新版本
     */
    public static final String PLUGIN_VERSION_URL = SDK_URL + "pluginVersion";

    /**
     * 应用最新版本
     */
    public static final String APP_VERSION_URL = SDK_URL + "appVersion";

    public static final String META_APPID = "YSDK_APPID";
    public static final String META_WX_APPID = "WX_APPID";
    public static final String META_UMENG_APPKEY = "UMENG_APPKEY";
    public static final String META_BUGLY_APPID = "BUGLY_APPID";
    public static final String META_TD_APPID = "TD_APPID";

    public static int getAppid(Context context) {
        Bundle metaData = getMetaData(context);
        // Bundle.getInt gives 0 when the key is absent or holds a non-integer, such as a value the
        // manifest stored as text.
        return metaData == null ? 0 : metaData.getInt(META_APPID);
    }

    public static String getWeiChatAppId(Context context) {
        return getString(context, META_WX_APPID);
    }

    public static String getUmevenAppid(Context context) {
        return getString(context, META_UMENG_APPKEY);
    }

    public static String getBuglyAppid(Context context) {
        return getString(context, META_BUGLY_APPID);
    }

    public static String getTalkingDataAppid(Context context) {
        return getString(context, META_TD_APPID);
    }

    /**
     * 纯数字的值会被解析成数字, 这里统一转成字符串
     */
    private static String getString(Context context, String key) {
        Bundle metaData = getMetaData(context);
        if (metaData == null || metaData.get(key) == null) {
            return null;
        }
        // Example: a WX_APPID written as 12345 comes back as an Integer and is returned as
        // "12345"; a text value is returned unchanged.
        return String.valueOf(metaData.get(key));
    }

    private static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // The trace is printed and null is returned, so callers then see 0 or null.
            e.printStackTrace();
            return null;
        }
    }
}
