/*
 * Both forms forward to onEventValue and silently drop the event when the interface is null.
 */
package com.lordalia.ysdk.constant;

import com.lordalia.ysdk.bridge.SDKInterface;

import java.util.HashMap;

/**
 * 统计事件, 经 SDKInterface.onEventValue 交给 UMEvent
 */
public class UMEventKey {

    /**
     * 计数事件
     */
    public static void onEvent(SDKInterface sdkInterface, String key) {
        if (sdkInterface != null) {
            // A count event sends no attribute map and -1 as its value.
            sdkInterface.onEventValue(key, null, null, -1);
        }
    }

    /**
     * 计算事件, 如停留时长
     */
    public static void onEvent(SDKInterface sdkInterface, String key, int value) {
        if (sdkInterface != null) {
            // A value event sends an empty, not null, map together with the value.
            sdkInterface.onEventValue(key, null, new HashMap<String, String>(), value);
        }
    }
}
