/*
 * Builds the fixed file locations the SDK uses, all under the app's internal files directory in an
 * "sdk" subfolder. It also formats a duration in seconds as one coarse Chinese time unit.
 */
package com.lordalia.ysdk.utils;

import android.content.Context;

import java.io.File;

public class Global {
    /**
     * sdk目录
     */
    public static File sdkRootFile(Context context) {
        // The leading "/" in the child path is joined under the parent, not treated as a root, so
        // this gives <filesDir>/sdk.
        return new File(baseDir(context), "/sdk");
    }
    /**
     * dex文件
     */
    public static File dexFile(Context context) {
        return new File(baseDir(context), "/sdk/stv.dex");
    }
    /**
     * resource
     */
    public static File resFile(Context context) {
        return new File(baseDir(context), "/sdk/res");
    }
    /**
     * 配置
     */
    public static File cfgFile(Context context) {
        return new File(baseDir(context), "/sdk/config.properties");
    }
    /**
     * 插件
     */
    public static File sdkFile(Context context) {
        return new File(baseDir(context), "/sdk/plugin.dat");
    }
    /**
     * libs目录
     */
    public static File libsFile(Context context) {
        return new File(baseDir(context), "/sdk/libs");
    }

    /**
     * so
     */
    public static File armFile(Context context) {
        // Nested under libsFile, giving <filesDir>/sdk/libs/armeabi.
        return new File(libsFile(context), "/armeabi");
    }

    /**
     * The single root for every path above; changing it moves all SDK files together.
     */
    public static File baseDir(Context context){
        return context.getFilesDir();
    }

    /**
     * Shows only the largest non-zero unit and drops the remainder, with days capped at 2.
     * Examples: 90 gives "1分钟", 7200 gives "2小时", 300000 gives day 3, capped to "2天". A negative
     * input gives "0秒".
     */
    public static String lastTime(int lastTime) {
        if(lastTime<0){
            return "0秒";
        }
        String last = null;
        int day=lastTime/86400;
        int hour=lastTime/3600;
        int minute=lastTime/60;
        int second = lastTime;
        if(day == 0){
            if(hour == 0){
                if(minute == 0){
                    if(second == 0){
                        last = "0秒";
                    }else{
                        if(second > 0 && second < 1){
                            last="1秒";
                        }else{
                            last=second+"秒";
                        }
                    }
                }else{
                    last=minute+"分钟";
                }

            }else{
                last=hour+"小时";
            }

        }else{
            if(day > 2)
                day = 2;

            last=day+"天";
        }

        return last;
    }
}
