package com.lordalia.ysdk.model;

/**
 * 登录页的按钮项, 由插件填写
 */
public class LoginBtnItem {
}
