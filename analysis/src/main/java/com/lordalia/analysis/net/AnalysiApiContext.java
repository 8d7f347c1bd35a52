/*
 * Builds one process-wide set of request headers for analytics calls. initHeaders gathers the
 * device id, MAC address, model, screen size, app version, network details and channel, and
 * makeHeadValue packs them into a single HEAD value. Screen metrics, the device id and the channel
 * sit in static fields. Callers get the instance from getInstance and then take a copy of the
 * header map from getHeaders.
 */
package com.lordalia.analysis.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.lordalia.analysis.Analysis;
import com.lordalia.analysis.utils.ALOG;
import com.lordalia.analysis.utils.AnalysiDeviceState;
import com.lordalia.analysis.utils.AnalysiUtils;

import java.util.HashMap;
import java.util.Map;

public class AnalysiApiContext {

    /**
     * Marked volatile so the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile AnalysiApiContext mInstance;

    private static Object lock = new Object();

    /**
     * The context first passed to getInstance, kept for the life of the singleton and reused to
     * rebuild headers and measure the screen.
     */
    private final Context mContext;

    private final Map<String, String> mHeaders = new HashMap<>();

    private static String sImei;

    /**
     * Empty until initHeaders reads Analysis.getChannel, and still empty if the package lookup
     * before that call throws.
     */
    private static String channel = "";

    private static final String auth_no = "YOUR_AUTH_NO";
    /**
     * -1 marks a value not yet measured. initScreenPixels fills all three at once, and nothing
     * resets them.
     */
    private static int sScreenHeight = -1;
    private static int sScreenWidth = -1;
    private static float sDensity = -1;

    /**
     * Values are joined as key=value pairs separated by & inside braces, with no encoding. The
     * imei goes through AnalysiUtils.str2MD5 first. A null String argument, such as netType and
     * netExtra when no network is connected, is appended as the text null. The channel parameter
     * shadows the static field.
     */
    private String makeHeadValue(String imei, String mac, String md, String pf,
                                        String ver, String verint, String nettype,
                                        String netextra, String channel) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("auth_no=").append(auth_no).append("&");
        sb.append("imei=").append(AnalysiUtils.str2MD5(imei)).append("&");
        sb.append("mac=").append(mac).append("&");
        sb.append("sw=").append(getScreenWidth()).append("&");
        sb.append("sh=").append(getScreenHeight()).append("&");
        sb.append("md=").append(md).append("&");
        sb.append("manufacturer=").append(Build.MANUFACTURER).append("&");
        sb.append("os=").append("android").append("&");
        sb.append("platform=").append(pf).append("&");
        sb.append("sdk=").append(Build.VERSION.SDK_INT).append("&");
        sb.append("netType=").append(nettype).append("&");
        sb.append("netExtra=").append(netextra).append("&");
        sb.append("ver=").append(ver).append("&");
        sb.append("verInt=").append(verint).append("&");
        sb.append("channel=").append(channel).append("&");
        sb.append("appId=").append(Analysis.getStvAppID());
        sb.append("}");


        return sb.toString();
    }


    public static AnalysiApiContext getInstance(Context context) {
        if (mInstance == null) {
            synchronized (lock) {
                if (mInstance == null) {
                    AnalysiApiContext apiContext = new AnalysiApiContext(context);
                    // The instance is published only after initHeaders has run, so no thread sees
                    // it without headers. If initHeaders throws, the next call builds it again.
                    apiContext.initHeaders(context);
                    mInstance = apiContext;
                }
            }
        }

        return mInstance;
    }

    @SuppressLint("NewApi")
    private void initHeaders(Context context) {

        //获取设备物理id
        AnalysiDeviceState phoneState = AnalysiDeviceState.get(context);
        String imei = phoneState.getPhoneId();
        sImei = imei;

        //获取设备型号
        String md = AnalysiDeviceState.getPhoneModel().replace(" ", "_");
        String pf = "android";
        String versionName = "";
        int versionCode = 0;

        //获取程序版本号
        PackageManager pm = context.getPackageManager();
        //获取网络环境
        String[] netWorkParameter = AnalysiNetworkUtils.getNetworkDetailState(context);
        //获取mac地址
        String mac = getLocalMacAddressFromWifiInfo(context);
        //获取程序版本号
        try {
            final PackageInfo packageInfos = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            versionName = packageInfos.versionName;
            versionCode = packageInfos.versionCode;

            //获取渠道参数
             channel = Analysis.getChannel();

        } catch (Exception e) {
            // The finally block still runs first, so mHeaders gets filled with an empty version
            // name and version code 0 before this exception leaves the method.
            throw new RuntimeException("Can't find our own package", e);
        } finally {
            //服务器User-Agent头
            mHeaders.put("User-Agent", "User-Agent");
            //将获取的数据拼接成一个字符串传递到服务器（服务器接收的参数头）
            final String head = makeHeadValue(imei, mac, md, pf, versionName, versionCode + "", netWorkParameter[0], netWorkParameter[1], channel);
            mHeaders.put("HEAD", head);
            if (ALOG.DEBUG)
                ALOG.CC("ApiContext.initHeaders head=" + head);
        }

    }

    private String getLocalMacAddressFromWifiInfo(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }


    /**
     * Stores the sides in portrait terms. In landscape, metrics of width 1920 and height 1080 give
     * sScreenWidth 1080 and sScreenHeight 1920.
     */
    private void initScreenPixels() {
        Resources resources = mContext.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        sDensity = displayMetrics.density;
        final Configuration configuration = resources.getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            sScreenHeight = displayMetrics.heightPixels;
            sScreenWidth = displayMetrics.widthPixels;
        } else {
            sScreenWidth = displayMetrics.heightPixels;
            sScreenHeight = displayMetrics.widthPixels;
        }
    }

    public int getScreenWidth() {
        if (sScreenWidth == -1) {
            initScreenPixels();
        }

        return sScreenWidth;
    }

    public int getScreenHeight() {
        if (sScreenHeight == -1) {
            initScreenPixels();
        }

        return sScreenHeight;
    }

    public float getScreenDensity() {
        if (sDensity == -1) {
            initScreenPixels();
        }

        return sDensity;
    }

    /**
     * Returns the imei.
     */
    public String getImei() {
        return sImei;
    }

    /**
     * Creating the singleton runs initHeaders, so the channel has been read before it is returned.
     */
    public static String getChannel(Context context) {
        if (mInstance == null) {
            getInstance(context);
        }
        return channel;
    }

    /**
     * Rebuilds the headers when the map is empty, then returns a new copy so callers can change
     * entries without touching the shared map.
     */
    public Map<String, String> getHeaders() {
        if (mHeaders.size() == 0) {
            initHeaders(mContext);
        }

        final Map<String, String> headers = new HashMap<String, String>();
        headers.putAll(mHeaders);
        return headers;
    }

    private AnalysiApiContext(Context context) {
        mContext = context;
    }


}
