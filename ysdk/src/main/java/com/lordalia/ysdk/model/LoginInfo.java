/*
 * Holds a string value and a list of login button items, each set and read through plain accessors
 * that store and return the given references unchecked.
 */
package com.lordalia.ysdk.model;

import java.util.List;

public class LoginInfo {
    private String someThing;
    private List<LoginBtnItem> loginBtnItems;

    public String getSomeThing() {
        return someThing;
    }

    public void setSomeThing(String someThing) {
        this.someThing = someThing;
    }

    public void setLoginBtnItems(List<LoginBtnItem> loginBtnItems) {
        this.loginBtnItems = loginBtnItems;
    }

    public List<LoginBtnItem> getLoginBtnItems() {
        return loginBtnItems;
    }

}
