/*
 * Plain holder for a legality flag fixed at construction and a plugin code string. The code stays
 * null until setPluginCode is called.
 */
package com.lordalia.ysdk.core;

/**
 * 功    能：配置信息
 */
public class PropertiesInfo {
    //是否合法
    private boolean isSDKLegal;
    //插件编号
    private String pluginCode;

    public boolean isSDKLegal() {
        return isSDKLegal;
    }

    public void setSDKLegal(boolean SDKLegal) {
        isSDKLegal = SDKLegal;
    }

    public String getPluginCode() {
        return pluginCode;
    }

    public void setPluginCode(String pluginCode) {
        this.pluginCode = pluginCode;
    }

    public PropertiesInfo(boolean isSDKLegal) {
        this.isSDKLegal = isSDKLegal;
    }
}
