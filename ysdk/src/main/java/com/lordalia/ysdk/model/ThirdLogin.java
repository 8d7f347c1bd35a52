/*
 * Holds a third-party login's account and access token; they are written through setters, and the
 * class has no getters.
 */
package com.lordalia.ysdk.model;

/**
 * 第三方登录信息
 */
public class ThirdLogin {
    private String account;
    private String accessToken;

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
