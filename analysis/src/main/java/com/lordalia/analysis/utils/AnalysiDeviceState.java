/*
 * Collects device identity and hardware facts. One cached instance holds the first context and its
 * TelephonyManager for the instance methods: ids, IMSI, phone type, network type and operator.
 * Static helpers read Build fields, Wi-Fi info, /proc/cpuinfo and display metrics. getPhoneId and
 * getDeviceId share a fallback that ends in a random UUID stored under PHONE_STATE_ID, so later
 * calls return the same value. getConstDeviceID joins a MAC address with ANDROID_ID; the MAC comes
 * from Wi-Fi first, then from busybox ifconfig output, then from the eth0 sysfs file.
 */
package com.lordalia.analysis.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Scanner;
import java.util.UUID;

public class AnalysiDeviceState {
	
	/**
	 * Created on the first get call and reused afterwards; later context arguments are ignored.
	 */
	private static AnalysiDeviceState mPhoneState;
	
	private Context mContext;
	private TelephonyManager mTelephonyManager;
	private static final String TAG = "DeviceState";
	/**
	 * Preference key for the generated fallback id, shared by getPhoneId and getDeviceId, so a
	 * UUID created by either is returned by both.
	 */
	public static final String PHONE_STATE_ID = "PHONE_STATE_ID";
	private AnalysiDeviceState(Context context){
		mContext = context;
		mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public static AnalysiDeviceState get(Context context) {
		if(mPhoneState == null)
			mPhoneState = new AnalysiDeviceState(context);
		return mPhoneState;
	}
	
	/**
	 * Order of sources: the telephony device id, with any exception swallowed; then ANDROID_ID
	 * unless it is empty or equals the excluded constant; then the stored or new UUID.
	 */
	public String getPhoneId(){
		String androidId = "";
		try {
			androidId = mTelephonyManager.getDeviceId();
		} catch (Exception e) {
		}
		if(TextUtils.isEmpty(androidId)){
			String secureId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			if(!TextUtils.isEmpty(secureId) && !"9774d56d682e549c".equals(secureId))
				androidId = secureId;
		}
		// "0" is treated the same as no id.
		if(TextUtils.isEmpty(androidId) || "0".equals(androidId)) {
			AnalysiPreferenceUitl util = AnalysiPreferenceUitl.getInstance(mContext);
			androidId = util.getString(PHONE_STATE_ID, "");
			if(TextUtils.isEmpty(androidId)) {
				// The full 36-character UUID is stored. The 15-character cut below happens on each
				// return, so the value returned is always the same.
				androidId = UUID.randomUUID().toString();
				util.saveString(PHONE_STATE_ID, androidId);
			}
		}
		if(ALOG.DEBUG) {
			ALOG.i(TAG, "getPhoneId() androidId = " + androidId);
		}
		//最长15
		if(androidId.length() > 15){
			androidId = androidId.substring(0, 15);
		}
		return androidId;
	}
	
	/**
	 * Same fallback as getPhoneId, but with the order reversed. ANDROID_ID is tried first, and the
	 * telephony id is used only when ANDROID_ID is empty or equals the excluded constant.
	 */
	public String getDeviceId(){
		String androidId = "";
		androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		if(TextUtils.isEmpty(androidId) || "9774d56d682e549c".equals(androidId))
			try {
				androidId = mTelephonyManager.getDeviceId();
			} catch (Exception e) {
			}
		
		if(TextUtils.isEmpty(androidId) || "0".equals(androidId)) {
			AnalysiPreferenceUitl util = AnalysiPreferenceUitl.getInstance(mContext);
			androidId = util.getString(PHONE_STATE_ID, "");
			if(TextUtils.isEmpty(androidId)) {
				androidId = UUID.randomUUID().toString();
				util.saveString(PHONE_STATE_ID, androidId);
			}
		}
		if(ALOG.DEBUG) {
			ALOG.i(TAG, "getPhoneId() androidId = " + androidId);
		}
		//最长15
		if(androidId.length() > 15){
			androidId = androidId.substring(0, 15);
		}
		return androidId;
	}
	
	public String getPhoneIMSI(){
		return mTelephonyManager.getSubscriberId();
	}
	/**
	 * Local value used as the sip case in phoneType2String.
	 */
	public static final int PHONE_TYPE_SIP = 3;
	//0 电话类型：无   1 GSM 2 CDMA  3 sip
	public int getPhoneType(){
		return mTelephonyManager.getPhoneType();
	}
	
	/**
	 * Maps a phone type to a lowercase label; any value not listed gives "unknown".
	 */
	public static String phoneType2String(int phoneType){
		String result = null;
		switch (phoneType) {
			case TelephonyManager.PHONE_TYPE_NONE:{
				result = "none";
				break;
			}
			case TelephonyManager.PHONE_TYPE_GSM: {
				result = "gsm";
				break;
			}
			case TelephonyManager.PHONE_TYPE_CDMA: {
				result = "cdma";
				break;
			}
			case PHONE_TYPE_SIP: {
				result = "sip";
				break;
			}
			default :{
				result = "unknown";
				break;
			}	
		}
		return result;
	}
	
	//数据网络类型
	public static final int NETWORK_TYPE_IDEN = 11;
	public static final int NETWORK_TYPE_EVDO_B = 12;
	public static final int NETWORK_TYPE_LTE = 13;
	public static final int NETWORK_TYPE_EHRPD = 14;
	public static final int NETWORK_TYPE_HSPAP = 15;
	public int getMobileNetType(){
		return  mTelephonyManager.getNetworkType();
	}
	
	/**
	 * The local NETWORK_TYPE_* constants above supply the cases for the newer types. Unknown and
	 * unlisted values both give "unknown".
	 */
	public static String mobileNetType2String(int networkType){
		String result = null;
		switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_UNKNOWN: { 
				result = "unknown" ;
				break;
			}
			case TelephonyManager.NETWORK_TYPE_GPRS:{
				result = "gprs";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_EDGE: {
				result = "edge";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_UMTS: {
				result = "umts";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_CDMA:  {
				result = "cdma";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_EVDO_0: {
				result = "evdo_0";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_EVDO_A: {
				result = "evd0_a";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_1xRTT: {
				result = "1xrtt";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_HSDPA: {
				result = "hsdpa";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_HSUPA: {
				result = "hsupa";
				break;
			}
			case TelephonyManager.NETWORK_TYPE_HSPA: {
				result = "hspa";
				break;
			}
			case NETWORK_TYPE_IDEN: {
				result = "iden";
				break;
			}
			case NETWORK_TYPE_EVDO_B: {
				result = "evdo_b";
				break;
			}
			case NETWORK_TYPE_LTE: {
				result = "lte";
				break;
			}
			case NETWORK_TYPE_EHRPD: {
				result = "ehrpd";
				break;
			}
			case NETWORK_TYPE_HSPAP: {
				result = "hspap";
				break;
			}
			default:{
				result = "unknown";
				break;
			}
		}
		return result;
	}
	//"中国移动"
	public String getNetworkOpertor(){
		return mTelephonyManager.getNetworkOperatorName();
	}
	
	public static String getDevice() {
		return Build.DEVICE;
	}
	
	public static String getPhoneSDK() {
		return Build.VERSION.SDK;
	}
	
	public static String getPhoneRelease() {
		return Build.VERSION.RELEASE;
	}
	
	public static String getTvFacturerWithoutSpacing() {
		// Spaces become underscores, e.g. "Some Maker" gives "Some_Maker".
		return Build.MANUFACTURER.replaceAll(" ", "_");
	}
	
	public static String getPhoneModel() {
		return Build.MODEL;
	}
	
	public static String getTvModelWithoutSpacing() {
		return Build.MODEL.replaceAll(" ", "_");
	}

	/**
	 * Manufacturer and model joined by "_", e.g. "Some Maker" and "X 1" give "Some_Maker_X_1".
	 */
	public static String getTvBoxInfo() {
		return getTvFacturerWithoutSpacing()+"_"+getTvModelWithoutSpacing();
	}

	/**
	 * Returns the WifiInfo value as is. The private no-argument getMacAddress below is a separate
	 * overload used only as a fallback.
	 */
	public static  String getMacAddress(Context context){
		String mac = "";
		WifiManager wifiMng=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfor=wifiMng.getConnectionInfo();
		mac=wifiInfor.getMacAddress();
		return mac;
	}

	/**
	 * Returns the first whole line containing "Hardware", label included. Returns "" when no line
	 * matches or the read fails; try-with-resources closes both readers.
	 */
	public static String getCpuInfo(){
		String line;
		try (FileReader fr = new FileReader("/proc/cpuinfo");
			BufferedReader reader = new BufferedReader(fr)) {
			while( (line=reader.readLine()) != null){
				if(line.contains("Hardware")){
					return line;
				}
			}
		} catch (IOException e) {
			return "";
		}
		return "";
	}


	 /**
     * 读取CPU信息
     */
    public static String readCPUinfo() {
        // Runs cat as a child process and appends its output in 1024-byte chunks, each decoded
        // with the default charset. If starting or reading fails, whatever was read so far is
        // returned, "" if nothing.
        ProcessBuilder cmd;
        String result = "";
        try {
            String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
            cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[1024];
            int n;
            while ((n = in.read(re)) != -1) {
                result = result + new String(re, 0, n);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }
    /**
    * <p> 获取cpu信息/processor </p>
    * @return cpu信息/processor
    */
    public static String getCPUProcessor() {
        // Example: the line "processor : 0" splits into two parts and gives "0". Lines holding
        // more than one colon are skipped. If no line matches, the whole cpuinfo text is returned,
        // not "".
        String cpuInfo = readCPUinfo();
        String[] lines = cpuInfo.split("\n");
        for (String line : lines) {
            if (line.contains(":")) {
                String[] split = line.split(":");
                if (split.length == 2 && split[0].trim().equalsIgnoreCase("processor")) {
                    return split[1].trim();
                }
            }
        }
        return cpuInfo;
    }
    
    /**
     * <p> 获取cpu信息/Model name </p>
     * @return cpu信息/Model name
     */
     public static String getCPUModelName() {
         // Same scan as getCPUProcessor but for the "model name" key. Only a value with no colon
         // inside can match, because the split must give exactly two parts.
         String cpuInfo = readCPUinfo();
         String[] lines = cpuInfo.split("\n");
         for (String line : lines) {
             if (line.contains(":")) {
                 String[] split = line.split(":");
                 if (split.length == 2 && split[0].trim().equalsIgnoreCase("model name")) {
                     return split[1].trim();
                 }
             }
         }
         return cpuInfo;
     }
	
	//*****************************************获取屏幕分辨率：start
    public static int[] getResolution(Context context) {
    	// Returns a two-element array: index 0 is the width and index 1 the height, in pixels.
    	DisplayMetrics displayMetrics =	context.getResources().getDisplayMetrics();
    	return new int[] {displayMetrics.widthPixels , displayMetrics.heightPixels};
    }
    //*****************************************获取屏幕分辨率：end
    
    /**
     * Builds the device id from the MAC address and the android id.
     * 
     * @param context
     */
	public static String getConstDeviceID(Context context) {
		// The two parts are joined without a separator. A null ANDROID_ID is appended as the text
		// "null" by Java string concatenation.
		return getLocalMacAddressFromWifiInfo(context) + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
    /**
     * The Wi-Fi value is replaced by the command/file fallback when it is null, blank, the
     * all-zero form or the text "null".
     */
    private static String getLocalMacAddressFromWifiInfo(Context context){      
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);      
        String macAddress = null;
        if(wifi != null){
            WifiInfo winfo = wifi.getConnectionInfo();      
            if(winfo != null){
                macAddress = winfo.getMacAddress(); 
            }
        } 
        if(macAddress == null || TextUtils.isEmpty(macAddress.trim()) || macAddress.trim().equals("00:00:00:00:00:00") || macAddress.trim().equalsIgnoreCase("null")){ 
            macAddress=getMacAddress(); 
        } 
        return macAddress;      
    } 

    /**
     * The busybox path skips the 6 characters of "HWaddr" and drops the final character of the
     * line. It then removes spaces and colons, so it returns bare hex digits. The eth0 file path
     * returns that file's first line as written. A missing, empty or unreadable file gives the
     * fixed message string instead of an address.
     */
    private static  String getMacAddress(){
        String Mac = ""; 
        String str = "";
        String Filter=  "HWaddr";
        str=callCmd("busybox ifconfig",Filter);
		if ((TextUtils.isEmpty(str) || TextUtils.isEmpty(str.trim())) || str.trim().equals("00:00:00:00:00:00")|| str.trim().equalsIgnoreCase("null")) {
			try {
				File addressFile = new File("/sys/class/net/eth0/address");
				if (!addressFile.exists()) {
					return "网络出错，请检查网络";
				} else {
					try (Scanner scanner = new Scanner(addressFile)) {
						if (scanner.hasNext()) {
							return scanner.nextLine();
						} else {
							return "网络出错，请检查网络";
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "网络出错，请检查网络";
			}
		}
        if (str.length() > 0 && str.contains("HWaddr")){ 
            Mac = str.substring(str.indexOf("HWaddr") + 6 , str.length()-1) ; 
            if(Mac.length() > 1){
                Mac = Mac.replaceAll(" ", ""); 
                str = "";
                String mac[] = Mac.split(":");
                for(int i = 0; i<mac.length; i++){
                    str += mac[i];
                }
            }
        }
        return str; 
    }

    /**
     * Runtime.exec splits cmd on whitespace. If the command cannot start or reading fails, the
     * trace is printed and the current result is returned, "" when no line matched.
     */
    private static String callCmd(String cmd,String filter) {
        String result = "";
        String line = "";
        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec(cmd);
            InputStreamReader is = new InputStreamReader(proc.getInputStream());
            BufferedReader br = new BufferedReader(is);

            // Every line is read; of those with the filter, the last is kept until one containing
            // "wlan" is stored, and later lines no longer replace it.
            while ((line = br.readLine ()) != null) {
            		if(line.contains(filter) && !TextUtils.isEmpty(line) && !result.contains("wlan")){
            			result = line;
            		}
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Ends the command if it still runs and closes its streams.
            if (proc != null) proc.destroy();
        }
        return result;
    }
}
