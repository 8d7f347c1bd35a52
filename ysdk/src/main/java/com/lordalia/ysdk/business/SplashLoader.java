/*
 * Shows a cached server splash image and refreshes that cache in the background. setImage reads
 * the last known image URL from the default SharedPreferences, decodes the file named by that
 * URL's Base64 encoding under ysdkpath/splash into the view's background, and in every case starts
 * obtainSplashInfo. On a new thread, obtainImgUrl fetches the placard list and emits the first
 * SplashAd picUrl, and downloadImgAction downloads it unless it is already cached.
 * obtainSplashInfoSubscriber then stores the new URL and deletes the old image, so a new image
 * appears on a later launch. current_splash_img_url and defaultSharedPreferences are set by
 * setImage and read by the subscriber.
 */
package com.lordalia.ysdk.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.lordalia.analysis.security.Base64Coder;
import com.lordalia.ysdk.utils.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 闪屏加载
 */
public class SplashLoader {

    /**
     * Process-wide singleton. getInstance is not synchronised, and it ignores context and ysdkpath
     * after the first call.
     */
    private static SplashLoader instance;

    private Context context;

    private static final String splashInfoUrl = "http://splash.example/wshouyou/placardAction_getPlacardDetail";

    /**
     * URL loaded by the latest setImage call. The subscriber compares against it to decide whether
     * to save a new URL and delete the old file.
     */
    private String current_splash_img_url;

    private SharedPreferences defaultSharedPreferences;

    /**
     * Cache directory. Each image file is named by the Base64 encoding of its URL, so one URL
     * always maps to one file.
     */
    private final String path;

    public static SplashLoader getInstance(Context context, String ysdkpath){
        if (instance == null){
            instance = new SplashLoader(context,ysdkpath);
        }
        return instance;
    }

    private SplashLoader(Context context,String ysdkpath){
        this.path = ysdkpath+ File.separator+"splash";
        this.context = context;
    }

    /**
     * Shared by the blocking info request and the asynchronous image download.
     */
    private OkHttpClient mOkHttpClient = new OkHttpClient();

    /**
     * Returns true only when a cached, non-empty image was applied; false means the view was left
     * unchanged. The refresh is started in all three branches.
     */
    public boolean setImage(View view,String gameId,String channel){
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        current_splash_img_url = defaultSharedPreferences.getString("SPLASH_IMG_URL",null);
        LOG.hzw("current_splash_img_url-->"+current_splash_img_url);
        // On the first run no URL has been saved yet, so only the refresh is started.
        if (TextUtils.isEmpty(current_splash_img_url)) {
            obtainSplashInfo(gameId,channel);
            return false;
        }
        File dir = new File(path);
        File imgFile = new File(dir,Base64Coder.encodeString(current_splash_img_url));
        LOG.hzw("imgFile-->"+imgFile.getAbsolutePath());
        LOG.hzw("imgFile.exists()-->"+imgFile.exists());
        LOG.hzw("imgFile.isFile()-->"+imgFile.isFile());
        LOG.hzw("imgFile.length()-->"+imgFile.length());
        // createNewFile leaves a zero-length placeholder before a download finishes, so length is
        // checked as well as existence.
        if (imgFile.exists() && imgFile.isFile() && imgFile.length() > 0){
            long start = System.currentTimeMillis();
            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            BitmapDrawable drawable = new BitmapDrawable(null,bitmap);
            view.setBackgroundDrawable(drawable);
            long end = System.currentTimeMillis();
            LOG.hzw("设置服务器闪屏耗时-->"+(end-start));
            // The refresh runs after the image is set, so a changed splash can be picked up on a
            // later launch.
            obtainSplashInfo(gameId,channel);
            return true;
        } else {
            obtainSplashInfo(gameId,channel);
            return false;
        }
    }

    /**
     * 获取图片地址
     */
    private void obtainSplashInfo(String gameId,String channel){
        LOG.hzw("obtainSplashInfo");
        StringBuilder sb = new StringBuilder(splashInfoUrl);
        // An empty gameId falls back to 3. For example, gameId "" and channel "abc" give the query
        // ?gameId=3&channel=abc, and an empty channel is left out.
        if (TextUtils.isEmpty(gameId)){
            sb.append("?gameId=3");
        } else {
            sb.append("?gameId="+gameId);
        }
        if(!TextUtils.isEmpty(channel)){
            sb.append("&channel="+channel);
        }
        // Of the two subscribeOn calls, the one nearest the source (newThread) is where the
        // blocking request runs. With no observeOn, doOnNext and the subscriber also run there,
        // and the download is enqueued before the subscriber updates the preference.
        obtainImgUrl(sb.toString()).doOnNext(downloadImgAction).subscribeOn(Schedulers.newThread()).subscribeOn(AndroidSchedulers.mainThread()).subscribe(obtainSplashInfoSubscriber);
    }

    /**
     * 获取图片URL
     */
    private Observable<String> obtainImgUrl(final String url){
        // Emits at most one value: the picUrl of the first placard whose type equals SplashAd,
        // ignoring case, and that has a picUrl.
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                Request.Builder builder = new Request.Builder().url(url);
                builder.method("GET", null);
                final Request request = builder.build();
                LOG.hzw("url:"+url);
                try {

                   // Blocking call, safe here only because it runs on the subscribeOn thread and
                   // not on the thread that called setImage.
                   String jsonData = mOkHttpClient.newCall(request).execute().body().string();
                    if (!TextUtils.isEmpty(jsonData)){
                        try {
                            JSONObject object = new JSONObject(jsonData);
                            if (object.has("status")){
                                String status = object.optString("status");
                                if ("success".equals(status)&&object.has("placards")){
                                    JSONArray array = object.optJSONArray("placards");
                                    // An empty placards list clears the cache directory. After
                                    // that, setImage finds no file for the stored URL and returns
                                    // false.
                                    if (array.length()>0){
                                        for (int i = 0; i <array.length(); i++) {
                                            JSONObject o = array.getJSONObject(i);
                                            if (o.has("type")&&o.optString("type").equalsIgnoreCase("SplashAd")){
                                                if (o.has("picUrl")){
                                                    subscriber.onNext(o.optString("picUrl"));
                                                    return;
                                                }
                                            }
                                        }
                                    } else {
                                        File file = new File(path);
                                        if (file.exists() && file.isDirectory()){
                                            // 将该目录下的所有文件重命名为temp文件后删除
                                            File[] load_files = file.listFiles();
                                            for (File f:load_files) {
                                                if (f.isFile()){
                                                    File temp = new File(file,"temp_"+System.currentTimeMillis());
                                                    try {
                                                        temp.createNewFile();
                                                        f.renameTo(temp);
                                                        temp.delete();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            subscriber.onError(e);
                        }
                    }
                    // Reached whenever no picUrl was emitted: an empty body, a non-success status,
                    // a missing placards key, no SplashAd entry, or an empty list.
                    subscriber.onError(new Exception("服务器返回数据错误"));
                } catch (IOException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                    return;
                }

            }
        });
    }

    /**
     * Runs once per emitted URL. An existing non-empty file counts as already downloaded, so a URL
     * is fetched at most once while its file remains.
     */
    private Action1<String> downloadImgAction = new Action1<String>() {
        @Override
        public void call(String destUrl) {
            LOG.hzw("loadSplashAction1 -- call-->"+destUrl);
            final File target = new File(path,Base64Coder.encodeString(destUrl));
            if (target.exists() && target.length() > 0){
                return;
            }
            // 创建文件
            if (!target.getParentFile().exists() || !target.getParentFile().isDirectory()){
                target.getParentFile().mkdirs();
            }
            if (!target.exists() || !target.isFile()){
                try {
                    // The empty file is created before the download starts, and setImage skips it
                    // while its length is 0.
                    target.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            final Request request = new Request.Builder().url(destUrl).build();
            // enqueue returns at once, so doOnNext does not wait for the download. On failure the
            // zero-length placeholder stays and is downloaded again the next time this URL is
            // emitted.
            mOkHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {

                }

                @Override
                public void onResponse(Response response) throws IOException {
                    InputStream is = null;
                    byte[] buf = new byte[2048];
                    int len = 0;
                    FileOutputStream fos = null;
                    // On a non-success HTTP status the body is closed to release the connection
                    // and the placeholder is removed.
                    if (!response.isSuccessful()) {
                        response.body().close();
                        target.delete();
                        return;
                    }
                    // Copies the body to the target file in 2048-byte chunks.
                    try {
                        is = response.body().byteStream();
                        fos = new FileOutputStream(target);
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                        fos.flush();
                        LOG.hzw("文件下载成功");
                    } catch (Exception e) {
                        e.printStackTrace();
                        LOG.hzw("文件下载失败");
                        // On an exception the partial file is deleted, so a truncated image is not
                        // later treated as cached.
                        target.delete();
                    } finally {
                        // The two streams are closed in separate try blocks, so a failure closing
                        // one still closes the other.
                        try {
                            if (is != null) is.close();
                        } catch (IOException e) {
                        }
                        try {
                            if (fos != null) fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            });
        }
    };

    /**
     * Errors are only logged, so a failed refresh leaves the stored URL and the cached image as
     * they were.
     */
    private Subscriber<String> obtainSplashInfoSubscriber = new Subscriber<String>() {
        @Override
        public void onCompleted() {
            LOG.hzw("obtain splash info onCompleted");
        }

        @Override
        public void onError(Throwable e) {
            LOG.hzw("obtain splash info onError");
            e.printStackTrace();
        }

        @Override
        public void onNext(String s) {
            LOG.hzw("obtain splash info onNext-->"+s);
            // Only a non-empty URL that differs from the one setImage loaded causes a change. For
            // example, with a stored and b received, b is saved and the file for a is deleted;
            // receiving a again does nothing.
            if ((!TextUtils.isEmpty(s)) && (!s.equals(current_splash_img_url))){
                // 新地址存入本地，并删除旧图片
                if (defaultSharedPreferences != null) {
                    defaultSharedPreferences.edit().putString("SPLASH_IMG_URL", s).apply();
                }
                // On the first run there is no old image to delete.
                if (TextUtils.isEmpty(current_splash_img_url)){
                    return;
                }
                File dir = new File(path);
                File old_img_file = new File(dir,Base64Coder.encodeString(current_splash_img_url));
                if (old_img_file.exists()) {
                    old_img_file.delete();
                }
            }
        }
    };
}
