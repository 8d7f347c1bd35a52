/*
 * init asks the SDK server asynchronously for the newest plugin version, sending the app id, the
 * channel and the local plugin code from PropertiesInfo. A failed request, or an answer lacking
 * version or url, ends in onError; a version not above the local code ends in onIsNewest.
 * Otherwise UpdateDownloader fetches the url into Global.baseDir while a DownloadPluginDialog is
 * shown. Callback methods are called from OkHttp's callback thread or from wherever
 * UpdateDownloader reports, not necessarily the main thread.
 */
package com.lordalia.ysdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lordalia.ysdk.constant.ApiConstant;
import com.lordalia.ysdk.utils.ChannelUtils;
import com.lordalia.ysdk.utils.Global;
import com.lordalia.ysdk.utils.LOG;
import com.lordalia.ysdk.window.DownloadPluginDialog;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * 插件更新：向服务器询问最新插件版本，有新版本时下载并显示进度
 */
public class UpdateHelper {

    private static final String TAG = "UpdateHelper";
    /**
     * Created lazily on the first getInstance; all calls share one client, one handler and one
     * dialog reference.
     */
    private static UpdateHelper instance;
    private OkHttpClient mOkHttpClient = new OkHttpClient();
    private Handler handler = new Handler(Looper.getMainLooper());
    private DownloadPluginDialog progressDialog;

    public interface UpdatePluginCallback {
        /** 当前插件已是最新 */
        void onIsNewest();

        /** 最新插件下载完成 */
        void onCompleteLastVersion(File file);

        /** 检查或下载失败 */
        void onError();
    }

    public static UpdateHelper getInstance() {
        if (instance == null) {
            instance = new UpdateHelper();
        }
        return instance;
    }

    public void init(final Context context, final PropertiesInfo propertiesInfo, final UpdatePluginCallback callback) {
        // Example: app id 7, channel "a" and plugin code "3" give
        // pluginVersion?appId=7&channel=a&pluginCode=3.
        String url = ApiConstant.PLUGIN_VERSION_URL + "?appId=" + ApiConstant.getAppid(context)
                + "&channel=" + ChannelUtils.getXiaoYSDKChannel(context)
                + "&pluginCode=" + propertiesInfo.getPluginCode();
        Request request = new Request.Builder().url(url).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                LOG.i(TAG, "检查插件版本失败:" + e.getMessage());
                callback.onError();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                int newest;
                String downloadUrl;
                try {
                    // getInt and getString throw when version or url is missing, and a body that
                    // is not JSON throws too; all of these end in onError.
                    JSONObject object = new JSONObject(response.body().string());
                    newest = object.getInt("version");
                    downloadUrl = object.getString("url");
                } catch (Exception e) {
                    LOG.i(TAG, "插件版本数据错误:" + e.getMessage());
                    callback.onError();
                    return;
                }
                LOG.i(TAG, "最新插件版本:" + newest + " 当前:" + propertiesInfo.getPluginCode());
                // The local code is a string parsed here: a server version of 3 against a local
                // "3" counts as newest, while 4 starts a download.
                if (newest <= Integer.valueOf(propertiesInfo.getPluginCode())) {
                    callback.onIsNewest();
                } else {
                    download(context, downloadUrl, callback);
                }
            }
        });
    }

    private void download(final Context context, String url, final UpdatePluginCallback callback) {
        // On success the progress dialog is left open, and the caller closes it with
        // dismissProgressDialog; on error it is closed before onError.
        UpdateDownloader.getInstance().download(url, context, Global.baseDir(context), new UpdateDownloader.DownloadCallback() {
            @Override
            public void onComplete(File apkFile) {
                callback.onCompleteLastVersion(apkFile);
            }

            @Override
            public void onError(Throwable e) {
                dismissProgressDialog();
                callback.onError();
            }
        });
        // The dialog is created through the main-thread handler because download is reached from
        // OkHttp's worker thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog = new DownloadPluginDialog(context);
                progressDialog.show();
            }
        });
    }

    public void dismissProgressDialog() {
        // Does nothing if no dialog was created or it is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
