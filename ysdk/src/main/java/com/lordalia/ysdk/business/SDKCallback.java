/*
 * Base SDKInterface implementation that the game subclasses. The three login and logout hooks are
 * empty no-ops meant to be overridden. Event observation goes to SDKCore's shared observable, and
 * analytics events go to UMEvent using the Context given at construction.
 */
package com.lordalia.ysdk.business;

import android.content.Context;

import com.lordalia.ysdk.bridge.SDKInterface;
import com.lordalia.ysdk.core.SDKCore;

import java.util.Map;
import java.util.Observable;

/**
 * SDK方法
 */
public abstract  class SDKCallback implements SDKInterface{

    private Context mContext;

    public SDKCallback(Context mContext){
        this.mContext = mContext;
    }

    @Override
    public void thirdLogin(int fastLogin, String accessToken, int vMacNum, int uuidInt, int userType, String userName, String userNickName) {

    }

    @Override
    public void thirdLoginComplete(boolean isSuccess) {

    }

    @Override
    public void logout() {

    }

    @Override
    public Observable getEventObservable(){
        return SDKCore.getEventObservable();
    }

    @Override
    public void onEventValue(String key, String value, Map<String, String> map, int du){
        UMEvent.onEventValue(mContext,key,value,map,du);
    }
}
