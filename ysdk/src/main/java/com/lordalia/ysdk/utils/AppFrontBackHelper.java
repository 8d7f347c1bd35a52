/*
 * Reports when the whole app moves between foreground and background, and can end the process on
 * backgrounding. Registration attaches one lifecycle callback object to the Application; it counts
 * started minus stopped activities. It calls onFront when the count goes from 0 to 1 and onBack
 * when it returns to 0. After onBack, a remote config list of channels decides whether the process
 * exits.
 */
package com.lordalia.ysdk.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.lordalia.analysis.Analysis;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 主要功能：判断App是否在前台
 */
public class AppFrontBackHelper {
    /**
     * May stay null; both transitions then update the count but notify nobody, and the exit check
     * is skipped too.
     */
    private OnAppStatusListener mOnAppStatusListener;
    /**
     * Kept so isHomeExitOpen can resolve the current channel; it is null until register runs.
     */
    private Application application;

    public interface OnAppStatusListener {
        void onFront();

        void onBack();
    }

    /**
     * Must run before any activity starts, or the counter misses those starts and the 0/1
     * transitions fire at the wrong time.
     */
    public void register(Application application, OnAppStatusListener listener) {
        mOnAppStatusListener = listener;
        this.application = application;
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    /**
     * Detaches the callbacks but leaves the listener and stored application in place.
     */
    public void unRegister(Application application) {
        application.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    /**
     * 检测当前应用是否在前台显示
     */
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        // Lives inside the single callbacks object, so one count is shared across all activities.
        // Example: A starts (1, onFront), B starts (2), A stops (1), B stops (0, onBack).
        private int activityStartCount = 0;

        @Override
        public void onActivityStarted(Activity activity) {
            activityStartCount++;
            //数值从0变到1说明是从后台切到前台
            if (activityStartCount == 1) {
                //从后台切到前台
                if (mOnAppStatusListener != null)
                    mOnAppStatusListener.onFront();

            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            //数值从1到0说明是从前台切到后台
            activityStartCount--;
            // Only the return to exactly 0 counts as backgrounding, so switching between the app's
            // own activities does not trigger onBack.
            if (activityStartCount == 0) {
                //从前台切到后台
                if (mOnAppStatusListener != null) {
                    mOnAppStatusListener.onBack();
                    // The exit check runs only when a listener is registered, because it sits
                    // inside the non-null branch.
                    if (isHomeExitOpen()) {
                        // The Handler binds to the calling thread's looper, and the exit runs 100
                        // ms after onBack has returned.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("exit", "exit");
                                System.exit(0);
                            }
                        }, 100L);
                    }
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * Reads the "onHomeExitGame" value from Analysis as a JSON array of channel names and returns
     * true if any entry equals this app's channel. Example: config ["a","b"] with channel "b"
     * gives true. An empty config or malformed JSON gives false.
     */
    private boolean isHomeExitOpen() {
        boolean result = false;
        String config = Analysis.getOnlineConfigParams("onHomeExitGame");
        Log.i("isHomeExitOpen", "config:" + config);
        if (!TextUtils.isEmpty(config)) {
            try {
                // The channel is resolved before parsing, so ChannelUtils caches it even when the
                // JSON is bad.
                String channel = ChannelUtils.getXiaoYSDKChannel(application);
                JSONArray jsonArray = new JSONArray(config);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String ch = jsonArray.getString(i);
                    // The loop does not stop at a match; later entries can only leave result true.
                    if (!TextUtils.isEmpty(ch) && ch.equals(channel))
                        result = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.i("isHomeExitOpen", "result:" + result);
        return result;
    }
}
