/*
 * Boots an external SDK plugin for the host game. If the plugin's Launcher class can already be
 * resolved, it launches at once. Otherwise an RxJava chain reads the local config, checks the
 * extracted dex and res files against their recorded MD5s, asks UpdateHelper about newer versions
 * and, when needed, extracts files from the bundled plugin.dat asset. The dex is then loaded and
 * an InjectClassLoader is written into the host context's class-loader fields, after which
 * Launcher.launch is called through reflection and returns the PluginInterface that later calls
 * use. The static fields are shared by every step: injectClassLoader must exist before launchSDK
 * or invokeSDK do anything, and hasComplete holds back queued events and the TV option until
 * launch succeeds.
 */
package com.lordalia.ysdk.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lordalia.analysis.Analysis;
import com.lordalia.ysdk.bridge.LaunchParameter;
import com.lordalia.ysdk.bridge.PluginInterface;
import com.lordalia.ysdk.business.UMEvent;
import com.lordalia.ysdk.exception.SDKException;
import com.lordalia.ysdk.utils.FileUtil;
import com.lordalia.ysdk.utils.Global;
import com.lordalia.ysdk.utils.HostObservable;
import com.lordalia.ysdk.utils.LOG;
import com.lordalia.ysdk.utils.Security;
import com.lordalia.ysdk.utils.Smith;
import com.lordalia.ysdk.utils.TVOptionUtil;
import com.lordalia.ysdk.utils.ZipUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 负责管理引导程序
 *
 */
public class SDKCore {

    /**
     * Most logs use this tag, though several calls pass the same text or other literals directly.
     */
    private static final String TAG = "PluginLauncher";
    /**
     * One observable for the whole process: it is handed to the plugin through
     * parameter.setOthers, and sendEvent pushes data through it.
     */
    private static HostObservable eventObservable = new HostObservable();
    /**
     * Bound to the main looper, so queued events and TV-option runnables always run on the UI
     * thread, whichever thread called in.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()) {
    };
    /**
     * Events from sendEvent wait here until hasComplete is true, and managerQueue drains them.
     * Access is not synchronized, so callers are expected to stay on one thread.
     */
    private static LinkedList<Runnable> queues = new LinkedList<Runnable>();
    /**
     * Set only when launchSDK gets a non-null plugin and has a listener to notify. Nothing resets
     * it afterwards.
     */
    private static boolean hasComplete;
    /**
     * Stays null until a launch succeeds, so every caller such as thirdPayComplete checks it
     * first.
     */
    public static PluginInterface pluginInterface;
    private static LaunchListener mLaunchListener;
    private static boolean isBackground = true;
    public static String mChannel;
    public static int mAppId;
    /**
     * Holds the TV option requested before launch completes. Each call replaces it, so only the
     * latest value is applied.
     */
    public static TVOptRunnable tvOptRunnable;

    /**
     * Gets the outcome of the launch. luanchError calls onFail after logging that the game's own
     * login should be used.
     */
    public interface LaunchListener {
        void onComplete();

        void onFail();
    }

    /**
     * The async steps (update, checkCfg, extractSdk, luanchError) read the activity from here
     * instead of taking it as an argument, so initValue must set it before update runs.
     */
    public static LaunchParameter mParameter;

    /**
     * 加载SDK引导程序
     */
    public static void main(LaunchParameter parameter, LaunchListener launchListener) {
        // Stored first because the async update path reports to mLaunchListener, not to the
        // argument. The setOthers array then gives the plugin the shared observable and the host
        // SDK interface.
        mLaunchListener = launchListener;
        // Sets mParameter, channel and app id and configures Analysis. Every later step depends on
        // it.
        initValue(parameter);
        //设置统计用户ID
        UMEvent.setTalkingDataAccount(parameter.getActivity());
        UMEvent.onEvent(parameter.getActivity(), UMEvent.YSDK_init);
        //设置属性
        parameter.setOthers(new Object[]{eventObservable, parameter.getSdkInterface()});
        //判断sdk是否被加载过
        boolean sdkLoaded = isSDKLoaded(parameter.getActivity());
        // A repeat call in a process that has already injected the loader takes the direct branch.
        // Otherwise update runs asynchronously and the listener hears the result later.
        LOG.i(TAG, "是否加载过->sdkLoaded" + sdkLoaded + "");
        //如果已经被加载过，直接启动插件
        if (sdkLoaded) {
            //启动插件
            launchSDK(parameter, launchListener);
            LOG.i(TAG, "加载过直接启动插件");
        } else {
            //检查更新加载最新的sdk
            update();
        }
    }

    /**
     * Copies channel and app id into static fields and finishes configuring Analysis before
     * calling init, with exception analysis switched off.
     */
    private static void initValue(LaunchParameter parameter) {
        mChannel = parameter.getChannel();
        mAppId = parameter.getAppId();
        mParameter = parameter;
        Analysis.setAppID(String.valueOf(parameter.getAppId()));
        Analysis.setChannel(parameter.getChannel());
        Analysis.setExceptionAnalysis(false);
        Analysis.init(parameter.getActivity());
        Analysis.setDebug(true);
    }

    /**
     * The chain runs checkCfg (Properties or null), then verifySDKMd5 (a legality flag), then
     * getDexFile (an existing or newly extracted dex), then loadSDK (installs the loader), and
     * finally onNext launches. A null is how a step says "re-extract" or "do not load". Only
     * extraction and injection failures reach onError.
     */
    private static void update() {
        final Activity activity = mParameter.getActivity();
        File file = Global.cfgFile(activity);
        // A null from checkCfg means the config is missing, incomplete or outdated. verifySDKMd5
        // turns it into an illegal PropertiesInfo, which forces extraction.
        checkCfg(file).flatMap(new Func1<Properties, Observable<PropertiesInfo>>() {
            @Override
            public Observable<PropertiesInfo> call(Properties properties) {
                return verifySDKMd5(properties, activity.getApplicationContext());
            }
        }).flatMap(new Func1<PropertiesInfo, Observable<File>>() {
            @Override
            public Observable<File> call(PropertiesInfo propertiesInfo) {
                return getDexFile(propertiesInfo, activity);
            }
        }).subscribeOn(Schedulers.newThread())
                .flatMap(new Func1<File, Observable<String>>() {
                    @Override
                    public Observable<String> call(File file) {
                        return loadSDK(activity, file);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        LOG.i(TAG, "onComplete 这个onComplete 只在释放完原始sdk时候调用");
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Any onError from the chain ends here and reports onFail through
                        // luanchError.
                        LOG.i(TAG, "还没启动之前的启动失败->" + throwable.getMessage());
                        luanchError();
                    }

                    @Override
                    public void onNext(String s) {
                        LOG.i(TAG, s);
                        // A null string comes from loadSDK when no dex was passed on, which is the
                        // first pass after copying the bundled SDK. Nothing launches then, because
                        // the nested update started by extractSdk does the launch.
                        if (s != null) {
                            launchSDK(mParameter, mLaunchListener);
                        }
                    }
                });
    }

    /**
     * With no listener this does nothing, so a main call with a null listener never reports
     * failure or sends the fail event.
     */
    private static void luanchError() {
        if (mLaunchListener != null) {
            LOG.i(TAG, "使用默认游戏中的登录方式");
            mLaunchListener.onFail();
            UMEvent.onEvent(mParameter.getActivity(), UMEvent.YSDK_initFail);
        }
    }

    /**
     * Needs injectClassLoader, which resetSystemClassLoader sets. When it is null the method
     * returns without calling the listener at all.
     */
    private static void launchSDK(LaunchParameter parameter, LaunchListener launchListener) {
        if (injectClassLoader != null)
            try {
                LOG.i(TAG, "start");
                //注入classloader后调用加载类插件
                Class<?> clazz_launcher = injectClassLoader.loadClass("com.lordalia.stvgamesdk.plugin.Launcher");
                Method launch = clazz_launcher.getMethod("launch", LaunchParameter.class);
                // The plugin gets the same loader, so its own lookups go through the injected
                // chain.
                parameter.setClassLoader(injectClassLoader);
                // A static method, so the receiver is null. A null result counts as failure below.
                Object object = launch.invoke(null, parameter);
                if (object != null) {
                    pluginInterface = (PluginInterface) object;
                    // With a null listener, pluginInterface is still set but hasComplete stays
                    // false, so queued events and the stored TV option are never flushed.
                    if (launchListener != null) {
                        launchListener.onComplete();
                        UMEvent.onEvent(mParameter.getActivity(), UMEvent.YSDK_initSuccess);
                        hasComplete = true;
                        // The pending TV option is posted before the queued events. Both run later
                        // on the main handler.
                        runTVOpt();
                        managerQueue();
                    }
                } else {
                    luanchError();
                }
                LOG.i(TAG, "end");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                luanchError();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                luanchError();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                luanchError();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                luanchError();
            }

    }


    /**
     * Before launch the flag is stored and applied later by runTVOpt. After launch it is posted
     * straight to the main thread.
     */
    public static void setIsTvOpt(boolean isTvOpt) {
        if (hasComplete) {
            handler.post(new TVOptRunnable(isTvOpt));
        } else {
            tvOptRunnable = new TVOptRunnable(isTvOpt);
        }
    }

    /**
     * Passes the flag to the plugin on the main thread and catches Throwable, so a fault in the
     * plugin is only logged and does not escape the handler.
     */
    public static class TVOptRunnable implements Runnable {
        boolean isTvOpt;

        public TVOptRunnable(boolean isTvOpt) {
            this.isTvOpt = isTvOpt;
        }

        @Override
        public void run() {
            try {
                if (pluginInterface != null) {
                    pluginInterface.setIsTvOpt(isTvOpt);
                }
            } catch (Throwable e) {
                LOG.i("wj", "调用插件方法异常");
            }
        }
    }

    /**
     * Clears the stored runnable after posting it, so a pre-launch value is applied once only.
     */
    private static void runTVOpt() {
        if (tvOptRunnable != null) {
            handler.post(tvOptRunnable);
            tvOptRunnable = null;
        }
    }

    /**
     * 第三方支付完成,调用此方法放给SDK
     */
    public static void thirdPayComplete(String orderCode, String price, boolean isSuccess) {
        // Does nothing before launch. Payment results sent then are dropped, unlike events, which
        // are queued.
        try {
            if (pluginInterface != null) {
                pluginInterface.thirdPayComplete(orderCode, price, isSuccess);
            }
        } catch (Throwable e) {
            LOG.i("wj", "三方支付成功回调异常：" + e.getMessage());
        }
    }

    /**
     * 退出登录
     */
    public static void logout() {
        // Only clears the checked flag on CheckUpdate. The plugin is not told about the logout.
        CheckUpdate.getInstance().setChecked(false);
    }

    /**
     * 获取被观察者,游戏可以使用这个被观察者发送信号给SDK
     */
    public static HostObservable getEventObservable() {
        // The same instance the plugin received in main, so the game and sendEvent both signal
        // through it.
        return eventObservable;
    }

    /**
     * 发送事件
     */
    public static void sendEvent(final String eventJson) {
        // Every event is queued, even after launch. When hasComplete is already true the queue is
        // drained at once.
        queues.add(new Runnable() {
            @Override
            public void run() {
                try {
                    // Null or empty JSON is skipped when the runnable runs, not when it is queued.
                    if (eventJson != null && !eventJson.equals("")) {
                        getEventObservable().setChangeByData(eventJson);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        if (hasComplete) {
            managerQueue();
        }
    }

    /**
     * Recursively takes the head and posts it with a 200 ms delay until the queue is empty. The
     * delays all count from about the same moment, so three queued events all run roughly 200 ms
     * later, in the order they were queued, not 200 ms apart.
     */
    private static void managerQueue() {
        if (queues.size() > 0) {
            Runnable runnable = null;
            try {
                runnable = queues.removeFirst();
            } catch (NoSuchElementException e) {
                e.printStackTrace();
            }
            if (runnable != null) {
                handler.postDelayed(runnable, 200);
            }
            managerQueue();
        }
    }

    /**
     * Returns null when the plugin isn't loaded or the call fails. The cast expects the plugin's
     * getVersion to return a String.
     */
    public static String getVersion() {
        return (String) invokeSDK("getVersion");
    }

    /**
     * Calls a static no-argument method, by name, on the plugin's Launcher. Every failure path
     * returns null, and so does a missing injected loader.
     */
    private static Object invokeSDK(String methodName) {
        if (injectClassLoader != null)
            try {
                Class<?> clazz_launcher = injectClassLoader.loadClass("com.lordalia.stvgamesdk.plugin.Launcher");
                Method launch = clazz_launcher.getMethod(methodName);
                Object object = launch.invoke(null);
                LOG.i(TAG, methodName);
                return object;
            } catch (ClassNotFoundException e) {
                LOG.i(TAG, "没有找到类：");
                return null;
            } catch (NoSuchMethodException e) {
                LOG.i(TAG, "没有找到方法：" + methodName);
                return null;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return null;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            }
        return null;
    }

    public static InjectClassLoader getSystemClassLoader() {
        // Null until loadSDK has injected the loader. Despite the method name, this is the
        // injected wrapper loader, not a system loader.
        return injectClassLoader;
    }

    /**
     * 读取本地配置文件,配置无效或需要重新解压插件时发送null
     */
    private static Observable<Properties> checkCfg(final File cfgFile) {
        // Emits exactly one item and never calls onCompleted, so each flatMap below runs once per
        // update call.
        return Observable.create(new Observable.OnSubscribe<Properties>() {
            @Override
            public void call(Subscriber<? super Properties> subscriber) {
                if (cfgFile == null || !cfgFile.exists()) {
                    LOG.i(TAG, "cfgFile == null || !cfgFile.isFile()-->" + (cfgFile == null || !cfgFile.isFile()));
                    subscriber.onNext(null);
                    return;
                }
                Properties cfg = new Properties();
                // A read error leaves cfg empty, and the key check below then treats it the same
                // as a missing file.
                try (FileInputStream in = new FileInputStream(cfgFile)) {
                    cfg.load(in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // verifySDKMd5 needs all three keys. If any one is missing, extraction is forced.
                if (!cfg.containsKey("sdk_version") || !cfg.containsKey("dex_md5") || !cfg.containsKey("res_md5")) {
                    LOG.i(TAG, "!cfg.containsKey(\"sdk_version\") || !cfg.containsKey(\"dex_md5\") || !cfg.containsKey(\"res_md5\")-->" + (!cfg.containsKey("sdk_version") || !cfg.containsKey("dex_md5") || !cfg.containsKey("res_md5")));
                    subscriber.onNext(null);
                    return;
                }
                String sdk_version = cfg.getProperty("sdk_version");
                //检测sdk版本是否有更新,如果有更新则重新解压插件
                long start = System.currentTimeMillis();
                // Compares the installed sdk_version with the one packed in plugin.dat. If the
                // bundled one is newer, the stored archive is deleted so extractSdk copies the
                // bundled archive out again.
                boolean need = needUnzipPlugin(mParameter.getActivity(), sdk_version);
                LOG.i("PluginLauncher", "检查时间：" + (System.currentTimeMillis() - start) + " need:" + need);
                if (need) {
                    File sdkFile = Global.sdkFile(mParameter.getActivity());
                    if (sdkFile.exists()) {
                        // With sdkFile gone, extractSdk takes the branch that copies plugin.dat
                        // back out.
                        sdkFile.delete();
                    }
                    subscriber.onNext(null);
                } else {
                    subscriber.onNext(cfg);
                }
            }
        });
    }

    /**
     * 检测sdk版本是否有更新,如果有更新则重新解压插件
     */
    private static boolean needUnzipPlugin(Context context, String old_version) {
        // Reads plugin.dat as a zip stream and checks every file entry whose name contains
        // config.properties. Any exception, including a version that is not an integer, is caught
        // and the method returns false.
        boolean needUnzip = false;
        try (InputStream open = context.getResources().getAssets().open("plugin.dat");
             ZipInputStream zipinputstream = new ZipInputStream(open)) {
            ZipEntry nextEntry = zipinputstream.getNextEntry();
            while (nextEntry != null) {
                if (!nextEntry.isDirectory() && nextEntry.getName().contains("config.properties")) {
                    LOG.i("PluginLauncher", "name:" + nextEntry.getName());
                    Properties cfg = new Properties();
                    String new_sdk_version = null;
                    try {
                        // The zip stream is positioned at this entry, so load reads only this
                        // entry's bytes.
                        cfg.load(zipinputstream);
                        new_sdk_version = cfg.getProperty("sdk_version");
                        LOG.i("PluginLauncher", "new_sdk_version:" + new_sdk_version);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The comparison is numeric. For example, installed "3" and bundled "5" return
                    // true at once, while equal or lower versions go on to the next entry.
                    if (!TextUtils.isEmpty(new_sdk_version)) {
                        int nVersion = Integer.valueOf(new_sdk_version);
                        int oVersion = Integer.valueOf(old_version);
                        if (nVersion > oVersion) {
                            return true;
                        }
                    }
                }
                nextEntry = zipinputstream.getNextEntry();
            }
        } catch (Exception e) {
            LOG.i("PluginLauncher", "检查是否需要重新解压缩插件错误");
            e.printStackTrace();
        }
        // needUnzip is never changed, so reaching this line always returns false.
        return needUnzip;
    }

    /**
     * Legal only when both local files give a non-empty hash that matches the config. sdk_version
     * is passed on as the plugin code for UpdateHelper.
     */
    private static Observable<PropertiesInfo> verifySDKMd5(final Properties properties, final Context context) {
        return Observable.create(new Observable.OnSubscribe<PropertiesInfo>() {
            @Override
            public void call(Subscriber<? super PropertiesInfo> subscriber) {
                // A null from checkCfg gives an illegal info with no plugin code set.
                if (properties == null) {
                    subscriber.onNext(new PropertiesInfo(false));
                    return;
                }
                String dex_md5 = properties.getProperty("dex_md5");
                String res_md5 = properties.getProperty("res_md5");
                String sdk_version = properties.getProperty("sdk_version");
                File dexFile = Global.dexFile(context);
                File resFile = Global.resFile(context);
                String dexFileMd5 = Security.md5(dexFile);
                String resFileMd5 = Security.md5(resFile);
                boolean result = !TextUtils.isEmpty(dexFileMd5) && !TextUtils.isEmpty(resFileMd5) && dexFileMd5.equals(dex_md5) && resFileMd5.equals(res_md5);
                LOG.i("verifySDKMd5", "result->" + result);
                PropertiesInfo info = new PropertiesInfo(result);
                info.setPluginCode(sdk_version);
                subscriber.onNext(info);
            }
        });
    }

    private static Observable<File> getDexFile(final PropertiesInfo propertiesInfo, final Context context) {
        return Observable.create(new Observable.OnSubscribe<File>() {
            @Override
            public void call(final Subscriber<? super File> subscriber) {
                // For a legal SDK, UpdateHelper decides: "newest" or an update error loads the
                // existing dex, and a finished update re-extracts. An illegal SDK is extracted
                // straight away.
                if (propertiesInfo.isSDKLegal()) {
                    //判断是否是最新的SDK
                    UpdateHelper.getInstance().init(context, propertiesInfo, new UpdateHelper.UpdatePluginCallback() {
                        @Override
                        public void onIsNewest() {
                            subscriber.onNext(Global.dexFile(context));
                        }

                        @Override
                        public void onCompleteLastVersion(File file) {
                            // The file argument is not used. extractSdk always works from
                            // Global.sdkFile.
                            extractSdk(context, subscriber);
                        }

                        @Override
                        public void onError() {
                            subscriber.onNext(Global.dexFile(context));
                        }
                    });
                } else {
                    LOG.i(TAG, "sdk不合法");
                    extractSdk(context, subscriber);
                }
            }
        });
    }

    /**
     * Rebuilds dex, res, config.properties and libs from the SDK archive. If the archive is
     * missing or empty, plugin.dat is copied in first. In that case null is emitted and update
     * reruns the chain, so the new config is checked and possibly updated before anything loads.
     */
    private static void extractSdk(final Context context, Subscriber<? super File> subscriber) {
        boolean b;
        boolean isReleaseOriginal = false;
        File sdkFile = Global.sdkFile(context);
        //检查sdk是否存在
        if (sdkFile.exists() && sdkFile.isFile()) {
            // An existing non-empty archive is reused as it is, for example after an update.
            LOG.i(TAG, "SDK存在,当前dex、res和配置文件不合法,说明SDK已经升级");
            LOG.i(TAG, "sdkFile info->length:" + sdkFile.length() + " md5:" + Security.md5(sdkFile));
            // A zero-length archive counts as missing and is replaced by the bundled copy.
            if (sdkFile.length() == 0) {
                sdkFile.delete();
                //SDK不存在,释放自身SDK
                LOG.i(TAG, "SDK不存在,释放自身SDK");
                if (releaseOriginalSDK(sdkFile, context)) {
                    //原始的sdk释放完成
                    isReleaseOriginal = true;
                } else {
                    subscriber.onError(new SDKException(SDKException.DELETE_FILE_ERROR, "释放原始SDK异常"));
                    return;
                }
            }
        } else {
            // A directory at the archive path would block writing the file, so it is removed
            // first.
            if (sdkFile.isDirectory()) {
                FileUtil.delete(sdkFile);
            }
            //SDK不存在,释放自身SDK
            LOG.i(TAG, "SDK不存在,释放自身SDK");
            if (releaseOriginalSDK(sdkFile, context)) {
                //原始的sdk释放完成
                isReleaseOriginal = true;
            } else {
                subscriber.onError(new SDKException(SDKException.DELETE_FILE_ERROR, "释放原始SDK异常"));
                return;
            }
        }
        //释放数据dex
        File dexFile = Global.dexFile(context);
        // Each target is deleted before writing, and a failed delete or write ends in onError. The
        // dex, res and config files are copied from archive entries named "dex", "res" and
        // "config.properties".
        if (dexFile.exists() || dexFile.isFile()) {
            b = FileUtil.delete(dexFile);
            if (!b) {
                subscriber.onError(new SDKException(SDKException.DELETE_FILE_ERROR, "删除dex文件出错"));
                return;
            }
        }
        //释放数据到dex
        if (!releaseSDKItem(dexFile, sdkFile, "dex")) {
            subscriber.onError(new SDKException(SDKException.DELETE_FILE_ERROR, "释放dex文件出错"));
            return;
        }
        File resFile = Global.resFile(context);
        if (resFile.exists() || resFile.isFile()) {
            b = FileUtil.delete(resFile);
            if (!b) {
                subscriber.onError(new SDKException(SDKException.DELETE_FILE_ERROR, "删除res文件出错"));
                return;
            }
        }
        //释放数据到res
        if (!releaseSDKItem(resFile, sdkFile, "res")) {
            subscriber.onError(new SDKException(SDKException.DELETE_FILE_ERROR, "释放res文件出错"));
            return;
        }
        File cfgFile = Global.cfgFile(context);
        if (cfgFile.exists() || cfgFile.isFile()) {
            b = FileUtil.delete(cfgFile);
            if (!b) {
                subscriber.onError(new SDKException(SDKException.DELETE_FILE_ERROR, "删除配置文件出错"));
                return;
            }
        }
        //释放数据到config.properties
        if (!releaseSDKItem(cfgFile, sdkFile, "config.properties")) {
            subscriber.onError(new SDKException(SDKException.DELETE_FILE_ERROR, "释放配置文件出错"));
            return;
        }
        File libsFile = Global.libsFile(context);
        if (libsFile.exists() || libsFile.isDirectory()) {
            b = FileUtil.delete(libsFile);
            if (!b) {
                subscriber.onError(new SDKException(SDKException.DELETE_FILE_ERROR, "删除libs文件出错"));
                return;
            }
        }
        //处理sdk中的libs
        boolean zipResult = ZipUtils.zipToFile(sdkFile, "libs", Global.sdkRootFile(context).getAbsolutePath());
        // The libs result is only logged, so a failed unpack does not stop the dex from loading.
        LOG.i(TAG, "libs zipResult：" + zipResult);
        // After the bundled SDK is copied out, null makes loadSDK skip loading. update then runs
        // the whole chain again on the fresh config.
        if (isReleaseOriginal) {
            //释放原始sdk完毕,发送null使下游不再加载,随后重新检查更新
            subscriber.onNext(null);
            LOG.i(TAG, "释放完成原始sdk，检查版本是否为最新");
            update();
        } else {
            subscriber.onNext(dexFile);
        }
    }

    /**
     * A null dex emits null and completes, which is the only completion anywhere in the chain.
     * Otherwise the dex is loaded, the loader injected and a message emitted so the subscriber
     * launches.
     */
    private static Observable<String> loadSDK(final Context context, final File dexFile) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                if (dexFile == null) {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                } else {
                    //加载dex
                    ClassLoader classLoader = loadDex(context, dexFile);
                    //注入classloader
                    try {
                        // Field-access failures during injection go to onError, which leads to
                        // onFail.
                        resetSystemClassLoader(context, classLoader);
                        subscriber.onNext("加载SDK完成");
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                        subscriber.onError(e);
                    } catch (IllegalAccessException e) {
                        subscriber.onError(e);
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 释放原始的sdk
     */
    private static boolean releaseOriginalSDK(File sdkFile, Context context) {
        // Copies the plugin.dat asset byte for byte into sdkFile, creating parent directories as
        // needed. Any Throwable returns false, and close errors are ignored.
        InputStream ins = null;
        OutputStream os = null;
        boolean result = false;
        try {
            ins = context.getAssets().open("plugin.dat");
            File dir = sdkFile.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            os = new FileOutputStream(sdkFile);
            byte[] buff = new byte[1024];
            int len;
            while ((len = ins.read(buff)) != -1) {
                os.write(buff, 0, len);
            }
            result = true;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (os != null)
                try {
                    os.close();
                } catch (Throwable e) {
                }
            if (ins != null)
                try {
                    ins.close();
                } catch (Throwable e) {
                }
        }
        return result;
    }

    /**
     * 释放sdk中的数据
     *
     * @param targetDex sdk释放后的路径
     * @param sdkFile   sdk压缩文件
     * @param entryName sdk数据名字 如dex、res、config
     */
    private static boolean releaseSDKItem(File targetDex, File sdkFile, String entryName) {
        // Extracts one named archive entry into the target file. A missing entry fails inside the
        // try and returns false, as any other error does.
        ZipFile zf = null;
        InputStream ins = null;
        OutputStream os = null;
        boolean result = false;
        try {
            File dir = targetDex.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            zf = new ZipFile(sdkFile);
            ZipEntry zipEntry = zf.getEntry(entryName);
            ins = zf.getInputStream(zipEntry);
            os = new FileOutputStream(targetDex);
            byte[] buff = new byte[1024];
            int len;
            while ((len = ins.read(buff)) != -1) {
                os.write(buff, 0, len);
            }
            result = true;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (os != null)
                try {
                    os.close();
                } catch (Throwable e) {
                }
            if (ins != null)
                try {
                    ins.close();
                } catch (Throwable e) {
                }
            if (zf != null)
                try {
                    zf.close();
                } catch (Throwable e) {
                }
        }
        return result;
    }


    /**
     * 加载dex文件
     */
    @SuppressLint("NewApi")
    private static ClassLoader loadDex(Context context, File dexFile) {
        // Returns null on any exception. The plugin's parent loader is the context class's loader,
        // so plugin code can see host classes, and Global.armFile is used as the native library
        // path.
        try {
            //新建dex缓存文件夹
            File optimizedDexOutputPath;
            // Optimized dex output goes to the code cache dir on API 21 and up, or to the private
            // "external_dex" dir below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                optimizedDexOutputPath = context.getCodeCacheDir();
            } else {
                optimizedDexOutputPath = context.getDir("external_dex", Context.MODE_PRIVATE);
            }
            return new DexClassLoader(dexFile.getAbsolutePath(),
                    optimizedDexOutputPath.getAbsolutePath(),
                    Global.armFile(context).getAbsolutePath(),
                    context.getClass().getClassLoader());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static InjectClassLoader injectClassLoader;

    /**
     * 注入自己的classloader
     */
    private static void resetSystemClassLoader(Context context, ClassLoader dexLoader) throws NoSuchFieldException, IllegalAccessException {
        // Reads the activity's mBase context, then replaces the mClassLoader of its mPackageInfo
        // with an InjectClassLoader wrapping the original and the dex loader. The base context's
        // own mClassLoader is replaced too, but only when it held a non-null loader.
        Context mBase = (Context) new Smith(context, "mBase").get();
        Smith<ClassLoader> mBaseClassLoader = new Smith(mBase, "mClassLoader");
        boolean isBaselClassLoader = false;
        ClassLoader originalClassLoader = null;
        try {
            // If the field is missing or unreadable here, only the package-info loader is
            // replaced.
            originalClassLoader = mBaseClassLoader.get();
            if (originalClassLoader != null) {
                isBaselClassLoader = true;
            }
        } catch (Exception e) {
            LOG.i("PluginLauncher", "mBaseAppRuntimeClassLoader" + e.getMessage());
        }
        Object mPackageInfo = new Smith(mBase, "mPackageInfo").get();
        Smith<ClassLoader> packageInfoClassLoader = new Smith(mPackageInfo, "mClassLoader");
        // Falls back to the package-info loader as the original for the wrapper to delegate to.
        if (originalClassLoader == null) {
            originalClassLoader = packageInfoClassLoader.get();
        }
        // Stored statically. Its presence is what isSDKLoaded and launchSDK check.
        injectClassLoader = new InjectClassLoader(originalClassLoader, dexLoader);
        packageInfoClassLoader.set(injectClassLoader);
        if (isBaselClassLoader) {
            mBaseClassLoader.set(injectClassLoader);
        }
    }

    /**
     * Swaps ActivityThread's mInstrumentation for a PluginInstrumentation that wraps the current
     * one. The instanceof check stops it wrapping twice, and any failure is only logged.
     */
    private static void restInstrumentation(Context mContext) {
        try {
            Class<?> activityThreadClass = Class
                    .forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = activityThreadClass
                    .getDeclaredMethod("currentActivityThread");
            currentActivityThreadMethod.setAccessible(true);
            Object currentActivityThread = currentActivityThreadMethod.invoke(null);
            // get Instrumentation object
            Field mInstrumentationField = activityThreadClass
                    .getDeclaredField("mInstrumentation");
            mInstrumentationField.setAccessible(true);
            Instrumentation mInstrumentation = (Instrumentation) mInstrumentationField.get(currentActivityThread);
            // replace with PluginInstrumentation if not already replaced
            if (!(mInstrumentation instanceof PluginInstrumentation)) {
                PluginInstrumentation pluginInstrumentation = new PluginInstrumentation(mInstrumentation);
                mInstrumentationField.set(currentActivityThread, pluginInstrumentation);
            }

            Instrumentation mInstrumentationResult = (Instrumentation) mInstrumentationField
                    .get(currentActivityThread);
            LOG.i("SDKCore", mInstrumentationResult.toString());
        } catch (Throwable e) {
            LOG.i("SDKCore", "error " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Logs the declared field names of the object's runtime class.
     */
    private static void getFields(Object object) {
        try {
            Class clazz = Class.forName(object.getClass().getName());
            Field[] fields = clazz.getDeclaredFields();
            for (Field f : fields) {
                LOG.i("PluginLauncher", object.getClass().getName() + ":" + f.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * sdk是否被加载过
     */
    private static boolean isSDKLoaded(Context context) {
        // True only if Launcher resolves through the package-info loader and injectClassLoader is
        // already set, so a new process always returns false. A failed lookup is caught and
        // returns false.
        boolean sdkLoaded;
        try {
            Context mBase = (Context) new Smith(context, "mBase").get();
            Object mPackageInfo = new Smith(mBase, "mPackageInfo").get();
            Smith<ClassLoader> appRuntimeClassLoader = new Smith(mPackageInfo, "mClassLoader");
            ClassLoader mClassLoader = appRuntimeClassLoader.get();
            Class<?> aClass = mClassLoader.loadClass("com.lordalia.stvgamesdk.plugin.Launcher");
            sdkLoaded = (aClass != null && injectClassLoader != null);
        } catch (Exception e) {
            sdkLoaded = false;
        }
        return sdkLoaded;
    }


    /**
     * 事件分发
     *
     * @return false 未被处理 true 被处理
     */
    public static boolean dispatchKeyEvent(KeyEvent event) {
        //按键事件,标记为tv
        TVOptionUtil.setIsTv();
        // Any key event switches the mode to TV before the event is forwarded. The interceptor's
        // answer is returned, or false when there is none.
        if (mParameter != null && mParameter.getDispatchKeyEventInterceptor() != null)
            return mParameter.getDispatchKeyEventInterceptor().dispatchKeyEvent(event);
        return false;
    }

    /**
     * 事件分发
     *
     * @return false 未被处理 true 被处理
     */
    public static boolean dispatchTouchEvent(MotionEvent ev) {
        // Only finger touches switch the mode to phone. Mouse or stylus input leaves it unchanged.
        int toolType = ev.getToolType(ev.getActionIndex());
        if (toolType == MotionEvent.TOOL_TYPE_FINGER) {
            TVOptionUtil.setIsPhone();
        }
        if (mParameter != null && mParameter.getDispatchTouchEventInterceptor() != null)
            return mParameter.getDispatchTouchEventInterceptor().dispatchTouchEvent(ev);
        return false;
    }
    public static PluginInterface getPluginInterface() {
        return pluginInterface;
    }

    /**
     * 释放资源
     */
    public static void releaseSDK() {
        // Dismisses the update dialogs, then calls the plugin's static releaseSDK through
        // reflection. That call does nothing if the loader was never injected.
        UpdateHelper.getInstance().dismissProgressDialog();
        CheckUpdate.getInstance().dismissDialog();
        invokeSDK("releaseSDK");
    }
}
