/*
 * Reports the device's connectivity in two forms. getNetworkState sorts it into a coarse
 * NetworkState. getNetworkDetailState returns the connection's type name and extra information,
 * which AnalysiApiContext puts into its headers. Both query ConnectivityManager on every call and
 * keep no state.
 */
package com.lordalia.analysis.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class AnalysiNetworkUtils {

	public enum NetworkState {
		NETWORN_NONE(0), NETWORN_WIFI(1), TWO_G(2), THREE_G(3), AVAILABLE(4), ETHERNET(5);

		/**
		 * Numeric code for the state, 0 to 5 in declaration order.
		 */
		public int mValut;

		NetworkState(int value) {
			this.mValut = value;
		}
	}
	
	/**
	 * Once any active network is available, the result follows a fixed priority rather than which
	 * network is active. A connected ethernet wins, then a connected Wi-Fi, then the mobile
	 * subtype. A null context returns null.
	 */
	public static NetworkState getNetworkState(Context context) {

		if (context == null) {
			return null;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {

			// 优先判断以太网连接
			activeNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
			if (activeNetworkInfo != null && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
				return NetworkState.ETHERNET;
			}

			activeNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (activeNetworkInfo != null && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
				return NetworkState.NETWORN_WIFI;
			}

			activeNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (activeNetworkInfo == null) {
				return NetworkState.AVAILABLE;
			}

			// Only the listed 2G and 3G subtypes get their own states. Any other subtype, such as
			// LTE, falls through to AVAILABLE.
			switch (activeNetworkInfo.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return NetworkState.TWO_G;

			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
				return NetworkState.THREE_G;

			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				return NetworkState.AVAILABLE;

			default:
				return NetworkState.AVAILABLE;
			}
		} else {
			return NetworkState.NETWORN_NONE;
		}
	}

    public static boolean hasNetwork(Context context) {
    	
    	if (AnalysiNetworkUtils.getNetworkState(context) != NetworkState.NETWORN_NONE) {
    		return true;
    	}
    	
    	return false;
    }
    
	/**
	 * 获得网络状态详细信息
	 */
	public static String[] getNetworkDetailState(Context context) {
		// Index 0 holds the type name and index 1 the extra information. Both stay null unless the
		// active network is connected.
		String[] netWorkState = new String[2];

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null) {
			NetworkInfo.State state = activeNetInfo.getState();

			if (NetworkInfo.State.CONNECTED == state) {
				// 判断是否正在使用WIFI网络
				String connectionType = activeNetInfo.getTypeName();
				// The comparison is done in upper case, so Wifi or wifi also match. Wi-Fi reports
				// an empty extra, while other types pass on getExtraInfo, which may be null.
				if ("WIFI".equals(connectionType.toUpperCase())) {
					netWorkState[0] = activeNetInfo.getTypeName();
					netWorkState[1] = "";
				} else {
					netWorkState[0] = activeNetInfo.getTypeName();
					netWorkState[1] = activeNetInfo.getExtraInfo();
				}
			}
		}
		return netWorkState;
	}
}
