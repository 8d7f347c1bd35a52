/*
 * Fetches key/value settings for the app from a server and caches them in preferences. init
 * compares the current time with the stored time of the last good load and calls loadOnlineConfig
 * only when more than 30 minutes have passed. loadOnlineConfig posts package, version, app id,
 * channel and a hashed device id through AnalsiApi. On a reply whose states field is 1, it saves
 * the config string and the time. getValues later parses that cached string into a map without
 * touching the network.
 */
package com.lordalia.analysis.onlineconfig;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.lordalia.analysis.Analysis;
import com.lordalia.analysis.net.AnalysiNetworkUtils;
import com.lordalia.analysis.net.AnalysiTaskCallback;
import com.lordalia.analysis.net.impl.AnalsiApi;
import com.lordalia.analysis.utils.ALOG;
import com.lordalia.analysis.utils.AnalysiDeviceState;
import com.lordalia.analysis.utils.AnalysiPreferenceUitl;
import com.lordalia.analysis.utils.AnalysiUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineConfig {
	
	private Context mAppContext;
	/**
	 * Single shared instance; the context from the first getInstance call is kept for every later
	 * caller.
	 */
	private static OnlineConfig mInstance ;
	private OnlineConfig (Context context){
        mAppContext = context;
    }
	
	public static OnlineConfig getInstance(Context context){
		if(mInstance == null)
			mInstance = new OnlineConfig(context);
		return mInstance;
	}
	
	public void init(){
		long loadOnlineConfigTime = AnalysiPreferenceUitl.getInstance(mAppContext).getLong("LoadOnlineConfigTime", 0);
        long currentTime = System.currentTimeMillis();
        // 30*60*1000 = 1,800,000 ms. With no stored time the default 0 makes the gap huge, so the
        // first call always loads.
        if(currentTime - loadOnlineConfigTime > 30*60*1000){
            loadOnlineConfig();
        }
	}
	
	private void loadOnlineConfig(){
		// Returning here leaves the stored time unchanged, so the next init tries again.
		if(!AnalysiNetworkUtils.hasNetwork(mAppContext)){
			return ;
        }
		String channel = Analysis.getChannel();
        String upId = AnalysiDeviceState.getConstDeviceID(mAppContext);
        // Stays 0 when the package lookup throws, and is then sent as "0".
        int versionCode = 0;
		try {
			PackageInfo info = mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (Exception e) {
		}
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("packageName", mAppContext.getPackageName());
        map.put("packageVersion", String.valueOf(versionCode));
        map.put("appId", Analysis.getStvAppID());
        map.put("channel", channel);
        // Only the MD5 form of the combined MAC and Android id is sent, never the raw value.
        map.put("deviceId", AnalysiUtils.str2MD5(upId));
        AnalsiApi.getInstance(mAppContext).getOnlineConfig(map, new AnalysiTaskCallback<String>() {
			@Override
			public void onSuccess(String content) {
				if (ALOG.DEBUG) {
					ALOG.CC("OnlineConfig.getOnlineConfig success content:"+content);
				}
				if(!TextUtils.isEmpty(content)){
					try {
						JSONObject obj = new JSONObject(content);
						int statues = obj.getInt("states");
						// The time and value are saved together and only on states 1, so failed or
						// rejected replies keep the throttle open. A missing states key throws
						// JSONException, which is caught below.
						if(statues == 1){
							String onlineParams = obj.getString("config");
							AnalysiPreferenceUitl.getInstance(mAppContext).saveLong("LoadOnlineConfigTime", System.currentTimeMillis());
							AnalysiPreferenceUitl.getInstance(mAppContext).saveString("OnlineConfigValue", onlineParams);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onError(int code) {
				if (ALOG.DEBUG) {
					ALOG.e("OnlineConfig","OnlineConfig.getOnlineConfig error code:"+code);
				}
			}
		});
	}
	
	/**
	 * With nothing cached, the empty default makes the JSONObject constructor throw, so an empty
	 * map is returned. If parsing fails partway, entries already copied stay in the result.
	 */
	public Map<String,String> getValues(){
		Map<String,String> result = new HashMap<String, String>();
		String onlineConfigValue = AnalysiPreferenceUitl.getInstance(mAppContext).getString("OnlineConfigValue", "");
		try {
			JSONObject obj = new JSONObject(onlineConfigValue);
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				String value = obj.getString(key);
				result.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
}
