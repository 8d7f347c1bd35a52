/*
 * Reports the device's connection type from ConnectivityManager. It checks in a fixed order: no
 * active network, then Ethernet, then Wi-Fi, then the mobile subtype. hasNetwork reduces that
 * result to a boolean, and getNetworkDetailState returns the active network's type name and extra
 * info.
 */
package com.lordalia.ysdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 网络状态工具类
 */
public class NetworkUtils {

    /**
     * Each state carries a numeric code from 0 to 5 in mValut, so callers can use a plain int.
     */
    public enum NetworkState {
        NETWORN_NONE(0),
        NETWORN_WIFI(1),
        TWO_G(2),
        THREE_G(3),
        AVAILABLE(4),
        ETHERNET(5);

        public int mValut;

        NetworkState(int value) {
            mValut = value;
        }

    }

    public static NetworkState getNetworkState(Context context) {
        // A null context returns null rather than NETWORN_NONE, so hasNetwork(null) gives true.
        if (context == null)
            return null;
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        // An active network that reports unavailable counts the same as having none.
        if (netInfo == null || !netInfo.isAvailable()) {
            return NetworkState.NETWORN_NONE;
        }

        // 判断是否为以太网
        NetworkInfo netWorkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        // Ethernet is checked before Wi-Fi, so a device connected to both reports ETHERNET.
        if (netWorkInfo != null && netWorkInfo.getState() == NetworkInfo.State.CONNECTED) {
            return NetworkState.ETHERNET;
        }

        // 判断是否为WiFi
        netWorkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (netWorkInfo != null && netWorkInfo.getState() == NetworkInfo.State.CONNECTED) {
            return NetworkState.NETWORN_WIFI;
        }

        // 判断移动网络类型
        NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Devices without a mobile network info object, such as those without telephony, report
        // AVAILABLE.
        if (info == null) {
            return NetworkState.AVAILABLE;
        }

        // Reads the mobile subtype without checking that mobile is connected. CDMA, GPRS, EDGE and
        // 1xRTT map to TWO_G; UMTS, HSDPA, HSUPA, HSPA and EVDO 0/A map to THREE_G; every other
        // subtype gives AVAILABLE.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return NetworkState.TWO_G;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return NetworkState.TWO_G;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return NetworkState.TWO_G;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return NetworkState.TWO_G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return NetworkState.THREE_G;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return NetworkState.THREE_G;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return NetworkState.THREE_G;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return NetworkState.THREE_G;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return NetworkState.THREE_G;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return NetworkState.THREE_G;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return NetworkState.AVAILABLE;
            default:
                return NetworkState.AVAILABLE;
        }

    }

    public static boolean hasNetwork(Context context) {
        return (getNetworkState(context) != NetworkState.NETWORN_NONE);
    }

    /**
     * Returns a two-element array of type name and extra info. Both stay null unless there is an
     * active network whose state is CONNECTED.
     */
    public static String[] getNetworkDetailState(Context context) {
        String[] parameter = new String[2];
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netActiveInfo = connManager.getActiveNetworkInfo();
        if (netActiveInfo != null) {
            NetworkInfo.State netState = netActiveInfo.getState();
            if (NetworkInfo.State.CONNECTED == netState) {
                String connectionType = netActiveInfo.getTypeName();
                // Compares in upper case so any casing of "wifi" matches; Wi-Fi then gets "" as
                // the second element instead of the extra info.
                if ("WIFI".equals(connectionType.toUpperCase())) {
                    parameter[0] = netActiveInfo.getTypeName();
                    parameter[1] = "";
                } else {
                    parameter[0] = netActiveInfo.getTypeName();
                    parameter[1] = netActiveInfo.getExtraInfo();
                }
            }
        }
        return parameter;
    }
}
