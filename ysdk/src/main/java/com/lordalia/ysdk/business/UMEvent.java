/*
 * Routes analytics events to Umeng and TalkingData. onEventValue picks a reporting overload from
 * which arguments are present, using du == -1 to mean no duration. The onEvent overloads send each
 * event to both services, while the timed overload reports to Umeng only.
 */
package com.lordalia.ysdk.business;

import android.content.Context;
import android.text.TextUtils;

import com.lordalia.ysdk.utils.LOG;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UMEvent {

    public static final String YSDK_init = "YSDK_init";
    public static final String YSDK_initSuccess = "YSDK_initSuccess";
    public static final String YSDK_initFail = "YSDK_initFail";

    public static void onEventValue(Context mContext, String name, String value, Map<String, String> map, int du){
        LOG.CC("onEventValue key = "+name+" value="+value+" map="+map+" du="+du);
        // Four cases: name only, name with a non-empty value, name with a map, and name with a map
        // and duration. Any other combination reports nothing, for example an empty name, both
        // value and map set, or an empty value string.
        if (!TextUtils.isEmpty(name) && value==null && map==null && du==-1){
            onEvent(mContext,name);
        }else if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value) && map==null && du==-1){
            onEvent(mContext,name,value);
        }else if(!TextUtils.isEmpty(name)  && value==null && map!=null && du==-1){
            onEvent(mContext,name,map);
        }else if(!TextUtils.isEmpty(name)  && value==null && map!=null && du!=-1){
            onEventValue(mContext,name,map,du);
        }
    }

    /**
     * 声明活动的统计账号
     * @param context
     */
    public static void setTalkingDataAccount(Context context){
        try {
            String oaid = TalkingDataGA.getDeviceId(context);
            // Uses the TalkingData device id as the account id. A null id leaves the account
            // unset, and any Throwable is swallowed.
            if(oaid != null){
                TDGAAccount.setAccount(oaid);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void onEvent(Context mContext, String name) {
        MobclickAgent.onEvent(mContext, name);
        TalkingDataGA.onEvent(name);
    }

    public static void onEvent(Context mContext, String name, String value) {
        MobclickAgent.onEvent(mContext, name, value);
        // For TalkingData the value is sent as a one-entry map keyed by the event name, so
        // ("level", "3") becomes {level=3}.
        Map<String,String> map = new HashMap<>();
        map.put(name,value);
        TalkingDataGA.onEvent(name,map);
    }

    public static void onEvent(Context mContext, String name, Map<String, String> map) {
        MobclickAgent.onEvent(mContext, name, map);
        TalkingDataGA.onEvent(name,map);
    }

    public static void onEventValue(Context mContext, String name, Map<String, String> map, int du) {
        MobclickAgent.onEventValue(mContext, name, map, du);
    }



}
