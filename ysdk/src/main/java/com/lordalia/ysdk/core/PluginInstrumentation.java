/*
 * Wraps the Instrumentation held in mBase so that plugin activities can start through a stub
 * activity declared in the host. execStartActivity rewrites intents whose target class contains
 * the plugin package to the stub class. It then calls the hidden execStartActivity of mBase by
 * reflection. newActivity turns any class the given loader cannot find into the plugin activity.
 * handleMessage, used as a Handler.Callback, sets the extras class loader on the intent carried by
 * message 100.
 */
package com.lordalia.ysdk.core;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.lordalia.ysdk.utils.LOG;

/**
 * 说明：启动插件的activity
 */
public class PluginInstrumentation extends Instrumentation implements Handler.Callback{

    public static final String TAG = "PluginInstrumentation";

    // 被替换的对象保存下来
    private Instrumentation mBase;
    public PluginInstrumentation(Instrumentation base){
        mBase = base;
    }

    public ActivityResult execStartActivity(
            Context who, IBinder contextThread, IBinder token, Activity target,
            Intent intent, int requestCode, Bundle options) {
        LOG.i(TAG, "execStartActivity");
        return baseExecStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }

    /*
    用于调用者初始化一个activity
    */
    private ActivityResult baseExecStartActivity(
            Context who, IBinder contextThread, IBinder token, Activity target,
            Intent intent, int requestCode, Bundle options) {

        ActivityResult result = null;

        try {
            // 隐式intent没有component
            String clsName = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            LOG.i(TAG, "baseExecStartActivity->" + clsName);
            // Only explicit intents naming a class in the plugin package are redirected; implicit
            // intents pass through unchanged.
            if (clsName != null && clsName.contains("com.lordalia.stvgamesdk.plugin")) {
                // The stub class is resolved in the package of who, so the host must declare it.
                intent.setClassName(who, "com.lordalia.ysdk.A$1");
                LOG.i(TAG, "跳转占坑的activity");
            }
            // 反射调用被隐藏的方法
            Class[] parameterTypes = {Context.class, IBinder.class, IBinder.class, Activity.class, Intent.class,
                    int.class, Bundle.class};

            // Any reflection failure is logged and null is returned, so that start yields no
            // ActivityResult.
            result = (ActivityResult) ReflectUtil.invoke(Instrumentation.class, mBase, "execStartActivity",
                    parameterTypes,
                    new Object[]{who,
                            contextThread,
                            token,
                            target,
                            intent,
                            requestCode,
                            options});
        } catch (Exception e) {
            e.printStackTrace();
            LOG.i(TAG, "realExecStartActivity Exception " + e.getMessage());
        }
        return result;
    }

    /**
     * 用于android的Application框架去初始化Activity，
     * 找不到类时改用插件的Activity
     */
    @Override
    public Activity newActivity(ClassLoader clazz, String className, Intent intent)
            throws InstantiationException, IllegalAccessException,
            ClassNotFoundException {

        try {
            // This load only probes whether the class exists; the result is discarded.
            clazz.loadClass(className);
            LOG.i(TAG, "className " + className);
        } catch (ClassNotFoundException e) {
            LOG.i(TAG, "ClassNotFoundException");
            // Every missing class maps to this one plugin activity, whatever className was asked
            // for.
            String targetClassName = "com.lordalia.stvgamesdk.plugin.activity.PersonalCenterActivity";

            Log.i(TAG, String.format("newActivity[%s : %s]", className, targetClassName));
            if (targetClassName != null) {
                // The activity is loaded through the loader from SDKCore.getSystemClassLoader
                // rather than the loader the framework passed in.
                Activity activity = mBase.newActivity(SDKCore.getSystemClassLoader(), targetClassName, intent);
                // Sets the launching intent on the activity so it sees the same extras.
                activity.setIntent(intent);
                LOG.i(TAG, "targetClassName " + activity);
                return activity;
            }
        }
        // Reached when the probe found the class, and the normal framework path runs.
        return mBase.newActivity(clazz, className, intent);
    }

    /**
     * Message code that handleMessage acts on; every other code is ignored.
     */
    public static final int LAUNCH_ACTIVITY = 100;

    /*
    处理每一个消息的入口,拿到msg.obj就可以处理了
    */
    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case LAUNCH_ACTIVITY: {
                LOG.i(TAG, "handleMessage");
                // 1. 获取启动Activity消息对象
                Object obj = msg.obj;
                // 2. 得到之前要启动的Intent
                try {
                    Intent intent = (Intent) ReflectUtil.getField(obj.getClass(), obj, "intent");
                    // Lets extras that hold plugin Parcelable classes be unmarshalled with this
                    // class's loader.
                    intent.setExtrasClassLoader(PluginInstrumentation.class.getClassLoader());

                    ActivityInfo activityInfo = (ActivityInfo) ReflectUtil.getField(obj.getClass(), obj, "activityInfo");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Returning false lets the Handler go on to process the message normally.
        return false;
    }
}
