/*
 * init only stores and logs its arguments; getDeviceId reads ANDROID_ID; a parameterized event is
 * stored as its name plus the map's toString.
 */
package com.tendcloud.tenddata;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for TalkingData's game analytics SDK, which no registry serves: it keeps what the game
 * reports in this process (the events as "name" or "name{params}") and sends nothing.
 */
public class TalkingDataGA {
    public static String appId;
    public static String channel;
    public static final List<String> events = new CopyOnWriteArrayList<>();

    public static void init(Context context, String appId, String channel) {
        TalkingDataGA.appId = appId;
        TalkingDataGA.channel = channel;
        Log.i("TalkingDataGA", "init " + appId + " " + channel);
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void onEvent(String name) {
        events.add(name);
    }

    public static void onEvent(String name, Map<String, ?> params) {
        events.add(name + params);
    }
}
