/*
 * Update information read through four getters; nothing in the class assigns the fields, and
 * isForce stays text, so callers compare strings rather than a boolean.
 */
package com.lordalia.ysdk.model;

/**
 * 服务器返回的应用更新信息
 */
public class UpdateInfo {
    /** 最新版本号 */
    private int versionCode;
    /** "1" 强制更新 */
    private String isForce;
    /** 更新说明, URL编码 */
    private String note;
    /** 安装包地址 */
    private String url;

    public int getVersionCode() {
        return versionCode;
    }

    public String getIsForce() {
        return isForce;
    }

    public String getNote() {
        return note;
    }

    public String getUrl() {
        return url;
    }
}
