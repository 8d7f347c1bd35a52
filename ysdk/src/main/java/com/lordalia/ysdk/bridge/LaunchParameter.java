/*
 * Holds launch settings in a mutable bean. The constructors chain from shortest to longest, each
 * filling one default: the app id from ApiConstant, then the channel from ChannelUtils, an empty
 * app name and the TV flag from TVOptionUtil, then null extras. Only the six-argument constructor
 * assigns fields. No constructor sets the class loader, the SDK callback or either event
 * interceptor, so those stay null until their setters run.
 */
package com.lordalia.ysdk.bridge;

import android.app.Activity;

import com.lordalia.ysdk.constant.ApiConstant;
import com.lordalia.ysdk.utils.ChannelUtils;
import com.lordalia.ysdk.utils.TVOptionUtil;

public class LaunchParameter {

    private Activity activity;
    private int appId;
    private String channel;
    private String appName;
    private boolean tvOrPhone;
    private ClassLoader classLoader;
    /**
     * Extra arguments with no fixed layout; null unless they are passed to the six-argument
     * constructor or to setOthers.
     */
    private Object[] others;
    private SDKInterface sdkInterface;
    /**
     * dispatchKeyEvent事件拦截器
     */
    private DispatchKeyEventInterceptor dispatchKeyEventInterceptor;

    /**
     * dispatchTouchEvent事件拦截器
     */
    private DispatchTouchEventInterceptor dispatchTouchEventInterceptor;


    /**
     * 初始化参数，可以被插件改写
     *
     * @param activity
     */
    public LaunchParameter(Activity activity) {
        // Needs a usable Activity, because ApiConstant.getAppid here and the lookups in the next
        // constructor both read from it.
        this(activity, ApiConstant.getAppid(activity));
    }

    /**
     * 初始化参数，可以被插件改写
     *
     * @param activity
     * @param appId
     */
    public LaunchParameter(Activity activity, int appId) {
        // Fills the channel, an empty app name and the TV flag from the activity; the name is ""
        // rather than null, so getAppName is non-null on this path.
        this(activity, appId, ChannelUtils.getXiaoYSDKChannel(activity), "", TVOptionUtil.isTv(activity));
    }

    /**
     * 初始化参数，可以被插件改写
     *
     * @param activity
     * @param appId
     * @param channel
     * @param appName
     * @param tvOrPhone
     */
    public LaunchParameter(Activity activity, int appId, String channel,
                           String appName, boolean tvOrPhone) {
        this(activity, appId, channel, appName, tvOrPhone, null);
    }

    /**
     * 初始化参数，可以被插件改写
     *
     * @param activity
     * @param appId
     * @param channel
     * @param appName
     * @param tvOrPhone
     * @param others    扩展参数
     */
    public LaunchParameter(Activity activity, int appId, String channel,
                           String appName, boolean tvOrPhone, Object[] others) {
        this.activity = activity;
        this.appId = appId;
        this.channel = channel;
        this.appName = appName;
        this.tvOrPhone = tvOrPhone;
        // The array reference is stored as given, so later changes by the caller show through
        // getOthers.
        this.others = others;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public boolean isTvOrPhone() {
        return tvOrPhone;
    }

    public void setTvOrPhone(boolean tvOrPhone) {
        this.tvOrPhone = tvOrPhone;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        // The setters only assign; nothing here checks for null or validates values.
        this.classLoader = classLoader;
    }


    public Object[] getOthers() {
        return others;
    }

    public void setOthers(Object[] others) {
        this.others = others;
    }

    public SDKInterface getSdkInterface() {
        return sdkInterface;
    }

    public void setSdkInterface(SDKInterface sdkInterface) {
        this.sdkInterface = sdkInterface;
    }

    /**
     * Null unless a setter has run, so callers must check before dispatching to it.
     */
    public DispatchKeyEventInterceptor getDispatchKeyEventInterceptor() {
        return dispatchKeyEventInterceptor;
    }

    public void setDispatchKeyEventInterceptor(DispatchKeyEventInterceptor dispatchKeyEventInterceptor) {
        this.dispatchKeyEventInterceptor = dispatchKeyEventInterceptor;
    }

    public DispatchTouchEventInterceptor getDispatchTouchEventInterceptor() {
        return dispatchTouchEventInterceptor;
    }

    public void setDispatchTouchEventInterceptor(DispatchTouchEventInterceptor dispatchTouchEventInterceptor) {
        this.dispatchTouchEventInterceptor = dispatchTouchEventInterceptor;
    }
}
