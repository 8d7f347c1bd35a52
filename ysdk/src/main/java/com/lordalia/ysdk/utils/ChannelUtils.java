/*
 * Finds the app's distribution channel name and caches it in a static field. It looks first for a
 * "channel" property in an asset file, then for an APK entry named like "META-INF/xy_<channel>".
 * It falls back to a fixed constant when both are empty. getXiaoYChannel returns the resolved name
 * after passing it through SyhdEncrypt.Encrypt.
 */
package com.lordalia.ysdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChannelUtils {
    private static final String TAG = "ChannelUtils";
    /**
     * Shared cache; it is filled only when a lookup yields a non-empty name, so empty results are
     * looked up again on each call.
     */
    private static String channel;

    private static final String XIAOY_CHANNEL = "test";

    private static final String ENCRYPT_KEY = "YOUR_ENCRYPT_KEY";

    /**
     * Returns "" if the encryption call throws; the exception message is logged through LOG.zz.
     */
    public static String getXiaoYChannel(Context context) {
        String encrypteCN = "";
        try {
            encrypteCN = SyhdEncrypt.Encrypt(getXiaoYSDKChannel(context), ENCRYPT_KEY);
            Log.i(TAG, "encrypteCN = " + encrypteCN);
        } catch (Exception e) {
            LOG.zz(TAG, "login e = "+ e.getMessage());
        }
        return encrypteCN;
    }

    public static String getXiaoYSDKChannel(Context context) {
        // Calls getChannelName twice; the second call is answered from the cache unless both
        // sources were empty, in which case it scans again.
        return TextUtils.isEmpty(getChannelName(context)) ? XIAOY_CHANNEL : getChannelName(context);
    }

    /**
     * The asset lookup wins over the APK-entry lookup; the APK is opened only when the asset gives
     * null or "".
     */
    public static String getChannelName(Context context) {
        if (TextUtils.isEmpty(channel)) {
            channel = getChannelWithAsset(context);
            if (TextUtils.isEmpty(channel))
                channel = getChannelWithSign(context);
        }
        LOG.i(TAG, "result:" + channel);
        return channel;
    }

    /**
     * Returns null when the asset is missing or unreadable and when it has no "channel" key.
     */
    public static String getChannelWithAsset(Context context) {
        try (InputStream in = context.getAssets().open("xyconfig.properties")) {
            Properties props = new Properties();
            props.load(in);
            String channel = props.getProperty("channel");
            Log.i(TAG, "getChannelWithAsset:" + channel);
            return channel;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens the installed APK as a zip and takes the first entry starting with "META-INF/xy". The
     * channel is everything after the first underscore. Example: "META-INF/xy_abc_1" splits with
     * split[0] = "META-INF/xy" (11 chars), so substring(12) gives "abc_1".
     */
    private static String getChannelWithSign(Context context) {
        ApplicationInfo appinfo = context.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;
        String ret = "";
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                String entryName = entry.getName();
                if (entryName.startsWith("META-INF/xy")) {
                    ret = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        String[] split = ret.split("_");
        String channel = "";
        // With no match ret is "", and a name with no underscore or only a trailing one also
        // splits into one part, so all three yield "".
        if (split != null && split.length >= 2) {
            channel = ret.substring(split[0].length() + 1);
        }
        LOG.i("getChannelWithSign:", channel);
        return channel;
    }
}
