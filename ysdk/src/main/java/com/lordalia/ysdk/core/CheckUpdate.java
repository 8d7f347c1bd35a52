/*
 * One shared instance checks for a newer app version at most once, until setChecked(false) re-arms
 * it. check asks the SDK server asynchronously, sending the app id, the channel and the installed
 * versionCode; an answer with a strictly higher versionCode is posted to the main thread, which
 * shows UpdateFromStore. Its ok opens ComfirmDialog, whose goOn starts CheckUpdateDownloader into
 * Global.baseDir and reports completion or a network error back on that dialog. dismissDialog
 * closes whichever of the two dialogs is still showing.
 */
package com.lordalia.ysdk.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.lordalia.ysdk.constant.ApiConstant;
import com.lordalia.ysdk.model.UpdateInfo;
import com.lordalia.ysdk.utils.ChannelUtils;
import com.lordalia.ysdk.utils.Global;
import com.lordalia.ysdk.utils.LOG;
import com.lordalia.ysdk.window.ComfirmDialog;
import com.lordalia.ysdk.window.UpdateFromStore;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

/**
 * 应用更新：每次登录后检查一次，有新版本时提示，确认后下载并安装
 */
public class CheckUpdate {

    private static final String TAG = "CheckUpdate";
    /**
     * Created lazily on the first getInstance and kept for the life of the process.
     */
    private static CheckUpdate instance;
    private boolean checked;
    private OkHttpClient mOkHttpClient = new OkHttpClient();
    private Handler handler = new Handler(Looper.getMainLooper());
    private UpdateFromStore updateDialog;
    private ComfirmDialog comfirmDialog;

    public static CheckUpdate getInstance() {
        if (instance == null) {
            instance = new CheckUpdate();
        }
        return instance;
    }

    /**
     * 退出登录时置为false，下次登录重新检查
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * 登录后由插件调用
     */
    public void check(final Activity activity) {
        if (checked) {
            return;
        }
        // The flag is set before the request is sent, so a network failure or a bad answer is not
        // retried until setChecked(false).
        checked = true;
        // If the package lookup fails, the current version counts as 0, so any offered versionCode
        // above 0 prompts an update.
        int versionCode = 0;
        try {
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final int currentVersion = versionCode;
        // Example: app id 7, channel "a" and versionCode 12 give
        // appVersion?appId=7&channel=a&versionCode=12; the values are appended without URL
        // encoding.
        String url = ApiConstant.APP_VERSION_URL + "?appId=" + ApiConstant.getAppid(activity)
                + "&channel=" + ChannelUtils.getXiaoYSDKChannel(activity)
                + "&versionCode=" + currentVersion;
        mOkHttpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LOG.i(TAG, "检查应用更新失败:" + e.getMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Any body that cannot be read or mapped by Gson to UpdateInfo is logged and
                // ignored.
                final UpdateInfo info;
                try {
                    info = new Gson().fromJson(response.body().string(), UpdateInfo.class);
                } catch (Exception e) {
                    LOG.i(TAG, "应用更新数据错误:" + e.getMessage());
                    return;
                }
                // Only a strictly higher version prompts: with 12 installed, an offer of 12 shows
                // nothing and an offer of 13 shows the dialog. A null result, as from an empty
                // body, is also ignored.
                if (info != null && info.getVersionCode() > currentVersion) {
                    // onResponse runs on OkHttp's worker thread, while dialogs must be built on
                    // the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showUpdate(activity, info);
                        }
                    });
                }
            }
        });
    }

    private void showUpdate(final Activity activity, final UpdateInfo info) {
        // The dialog is kept in updateDialog so that dismissDialog can close it; each new prompt
        // replaces the reference.
        updateDialog = new UpdateFromStore(activity, new UpdateFromStore.UpdateFormStoreCallback() {
            @Override
            public void ok() {
                download(activity, info);
            }
        });
        updateDialog.setUpdateInfo(info);
        updateDialog.show();
    }

    private void download(final Activity activity, final UpdateInfo info) {
        // setting and cancle do nothing here; only goOn acts.
        comfirmDialog = new ComfirmDialog(activity, new ComfirmDialog.ComfirmCallback() {
            @Override
            public void setting(int i) {
            }

            @Override
            public void cancle() {
            }

            @Override
            public void goOn() {
                CheckUpdateDownloader.getInstance().download(info.getUrl(), activity, Global.baseDir(activity),
                        new CheckUpdateDownloader.Callback() {
                            @Override
                            public void onComplete(final File file) {
                                // The downloader's results are posted to the main thread before
                                // they touch comfirmDialog.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        comfirmDialog.setCompleteFile(file);
                                        comfirmDialog.setStatus(ComfirmDialog.DOWNLOAD_COMPLETE);
                                    }
                                });
                            }

                            @Override
                            public void onError(Throwable e) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        comfirmDialog.setStatus(ComfirmDialog.NET_ERROR);
                                    }
                                });
                            }
                        });
            }
        });
        comfirmDialog.show();
    }

    /**
     * Does nothing for a dialog that was never created or is already closed.
     */
    public void dismissDialog() {
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
        if (comfirmDialog != null && comfirmDialog.isShowing()) {
            comfirmDialog.dismiss();
        }
    }
}
