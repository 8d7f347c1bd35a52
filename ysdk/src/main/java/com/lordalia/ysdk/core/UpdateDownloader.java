/*
 * Downloads a plugin file over HTTP, resuming partial transfers, and installs it as plugin.dat in
 * the app's private files directory. download chains three Observables on a new thread:
 * getRemoteFileLength asks the server for the size, and buildTargetFile reuses or creates a temp
 * file under rootDir/sdk whose name records the process name, pid and expected length.
 * downloadFile then appends the missing bytes and strips the .part suffix. The subscriber rechecks
 * the name and length, moves the file over plugin.dat and deletes config.properties before
 * reporting success through DownloadCallback. The callback and UpdateState fields are replaced on
 * every download call and written from the background thread.
 */
package com.lordalia.ysdk.core;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Process;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.Internal;
import com.squareup.okhttp.internal.Util;
import com.lordalia.ysdk.utils.FileUtil;
import com.lordalia.ysdk.utils.LOG;
import com.zhy.http.okhttp.log.LoggerInterceptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 下载器
 */
public class UpdateDownloader {

    /**
     * Created on the first getInstance call and returned on every later call; creation takes no
     * lock.
     */
    private static UpdateDownloader instance;

    public static UpdateDownloader getInstance() {
        if (instance == null) {
            instance = new UpdateDownloader();
        }
        return instance;
    }

    /**
     * OkHttp 2 client that serves both the length request and the download request.
     */
    private OkHttpClient mOkHttpClient;

    private okhttp3.OkHttpClient okHttpClient;
    public static final String TAG = "UpdateDownloader";
    /**
     * Set at the start of each download call and read by the chain's steps and by
     * downloadCallback; a later call replaces it.
     */
    private DownloadCallback callback;
    private UpdateState updateState;

    /**
     * Both methods run on the thread from Schedulers.newThread, because the chain has no
     * observeOn. onError gets either the chain's own exception or an Exception carrying one of the
     * check messages.
     */
    public interface DownloadCallback {
        void onComplete(File apkFile);

        void onError(Throwable e);
    }

    private UpdateDownloader() {
        mOkHttpClient = new OkHttpClient();
        mOkHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
        mOkHttpClient.setWriteTimeout(30, TimeUnit.SECONDS);
        mOkHttpClient.setConnectTimeout(30, TimeUnit.SECONDS);
        // Logs URL, connection and headers, then the elapsed time from the nanoTime difference
        // divided by 1e6, e.g. 25,000,000 ns prints as 25.0ms.
        mOkHttpClient.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();

                long t1 = System.nanoTime();
                Internal.logger.info(String.format("Sending request %s on %s%n%s",
                        request.url(), chain.connection(), request.headers()));

                Response response = chain.proceed(request);

                long t2 = System.nanoTime();
                Internal.logger.info(String.format("Received response for %s in %.1fms%n%s",
                        response.request().url(), (t2 - t1) / 1e6d, response.headers()));

                return response;
            }
        });
        okHttpClient = new okhttp3.OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new LoggerInterceptor("wj", true))
                .build();
    }

    /**
     * 开始下载
     *
     * @param downloadUrl I
     * @param context     I
     * @param callback    I
     */
    public void download(final String downloadUrl, final Context context, final File rootDir, final DownloadCallback callback) {
        // A fresh state per call, so getUpdateState reports only the latest download.
        updateState = new UpdateState();
        this.callback = callback;

        // The order is fixed: the expected length must be known before a temp file can be named or
        // matched, and the file must exist before bytes can be appended to it.
        getRemoteFileLength(downloadUrl)
                .flatMap(new Func1<Long, Observable<File>>() {
                    @Override
                    public Observable<File> call(Long fileLength) {
                        LOG.i(TAG, "plugin length:" + fileLength);
                        return buildTargetFile(context, rootDir, fileLength);
                    }
                })
                .flatMap(new Func1<File, Observable<File>>() {
                    @Override
                    public Observable<File> call(File targetFile) {
                        return downloadFile(downloadUrl, targetFile);
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Subscriber<File>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.i("下载失败", "download");
                        if (null != e) {
                            e.printStackTrace();
                        }
                        if (null != callback) {
                            callback.onError(e);
                        }
                    }

                    @Override
                    public void onNext(File targetFile) {
                        // A valid name splits into exactly five parts, e.g.
                        // "plugin_app_1234_1048576_.dat" gives plugin, app, 1234, 1048576 and
                        // .dat. A process name containing "_" yields more parts, so the file is
                        // rejected.
                        boolean isWantFile = true;

                        String renameFileName = targetFile.getName();
                        LOG.i(TAG, "校验文件名-->" + renameFileName);

                        String[] renameSplit = renameFileName.split("_");
                        boolean correctRuleCheck = renameSplit.length == 5 && renameSplit[0].equals("plugin");
                        if (!correctRuleCheck) {
                            //不是想要的文件
                            isWantFile = false;
                        }

                        if (!isWantFile) {
                            FileUtil.delete(targetFile);
                            updateState.updateFail = true;
                            downloadCallback("下载的temp文件名由五部分组成，现在不符合规则");
                            return;
                        }

                        // The fourth part is the length recorded when the file was named. If the
                        // file holds 1040000 bytes but its name records 1048576, it is deleted and
                        // reported as overwritten.
                        String recordFileLength = renameSplit[3];
                        LOG.i(TAG, "记录文件长度-->" + recordFileLength + "--真实文件长度-->" + targetFile.length());
                        //首先校验文件长度
                        if (Long.valueOf(recordFileLength) != targetFile.length()) {
                            //可能被复写了
                            FileUtil.delete(targetFile);
                            LOG.i(TAG, "文件长度不一致,文件被复写过");
                            updateState.updateFail = true;
                            downloadCallback("文件长度不一致,文件被复写过");
                            return;
                        }
                        // Reached only when the recorded length equals the real one, so this fires
                        // when the server reported zero bytes. The empty file is kept and
                        // updateFail stays false.
                        if(targetFile.exists()&& targetFile.length()==0){
                            downloadCallback("文件长度为零，空文件");
                            return;
                        }

                        boolean checkOut = false;

                        // The old plugin.dat is deleted first so the downloaded file can take its
                        // name. renameTo returns false when the move fails, for example when
                        // rootDir lies on a different filesystem from getFilesDir, and checkOut
                        // then stays false.
                        File sdkFile = sdkFile(context);
                        if (sdkFile.exists() || sdkFile.isFile()) {
                            FileUtil.delete(sdkFile);
                        }
                        boolean sdkResult = targetFile.renameTo(sdkFile(context));
                        LOG.i(TAG, "renameTo-->" + sdkResult);
                        if (sdkResult) {
                            // Success needs config.properties to exist and be deleted. If it is
                            // absent, plugin.dat has already been replaced, yet the callback still
                            // receives "最终校验没有完成".
                            File cfgFile = cfgFile(context);
                            LOG.i(TAG, "cfgFile-->" + (cfgFile.exists() || cfgFile.isFile()));
                            if (cfgFile.exists() || cfgFile.isFile()) {
                                boolean flag = FileUtil.delete(cfgFile);
                                LOG.i(TAG, "delete-->" + flag);
                                if (flag) {
                                    LOG.i(TAG, "sdk 升级完毕");
                                    checkOut = true;
                                }
                            }
                        }

                        // Recorded even when the final check fails, so apkFile alone does not mean
                        // success.
                        updateState.apkFile = sdkFile;
                        LOG.i(TAG, "xiaoy下载完成文件-->" + sdkFile.getName() + "--位置-->" + sdkFile.getAbsolutePath());

                        if(checkOut)
                        {
                            if (callback != null) {
                                callback.onComplete(sdkFile);
                            }
                        }
                        else
                        {
                            downloadCallback("最终校验没有完成");
                        }

                    }
                });
    }

    /**
     * 下载回调
     *
     * @param msg I
     */
    private void downloadCallback(String msg) {
        // Wraps a check message in an Exception so every failure reaches DownloadCallback.onError.
        if (callback != null) {
            callback.onError(new Exception(msg));
        }
    }

    /**
     * 获取服务器上文件的size
     *
     * @param url
     * @return
     */
    private Observable<Long> getRemoteFileLength(final String url) {
        return Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {
                Request.Builder builder = new Request.Builder();
                // Asking for identity encoding keeps Content-Length equal to the raw byte count.
                // OkHttp reports -1 when that header is missing, and -1 is then written into the
                // file name and compared like any other length.
                builder.addHeader("Accept-Encoding", "identity");
                Request request = builder.url(url).build();

                try {
                    Response response = mOkHttpClient.newCall(request).execute();
                    long fileLength = response.body().contentLength();
                    response.body().close();
                    // Stored before emission so fileLength is set before any progress is computed.
                    updateState.fileLength = fileLength;
                    subscriber.onNext(fileLength);
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * 构建新的下载文件
     *
     * @param context
     * @return
     */
    private Observable<File> buildTargetFile(final Context context, final File rootDir, final long fileLength) {
        return Observable.create(new Observable.OnSubscribe<File>() {
            @Override
            public void call(Subscriber<? super File> subscriber) {
                // The process list is read once and used to tell which temp files belong to a live
                // process.
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<RunningAppProcessInfo> appProcessInfos = am.getRunningAppProcesses();
                File downloadAllDir = new File(rootDir, "sdk");
                if (!downloadAllDir.exists() || !downloadAllDir.isDirectory()) {
                    downloadAllDir.mkdirs();
                }
                File[] listFiles = downloadAllDir.listFiles();
                //用于继续下载的文件
                File pickedFile = null;
                // Among reusable files the longest wins, so the most bytes are kept, e.g.
                // candidates of 200 KB and 700 KB pick the 700 KB one.
                if (listFiles != null && listFiles.length > 0) {
                    for (File f : listFiles) {
                        boolean canPick = pickFile2ContinueDownload(f, appProcessInfos, fileLength);
                        if (canPick) {
                            if (pickedFile != null) {
                                if (pickedFile.length() < f.length()) {
                                    pickedFile = f;
                                }
                            } else {
                                pickedFile = f;
                            }
                        }
                    }
                }

                // 获得进程id
                int pid = Process.myPid();
                // Null when no running process has this pid, which puts "null" into the file name.
                // Example name: process "app", pid 1234, length 1048576 gives
                // "plugin_app_1234_1048576_.dat", plus ".part" where added below.
                String processName = getProcessName(pid, context);

                //如果没有找到进行下载的文件，创建新的文件
                String newFileName = "plugin_" + processName + "_" + pid + "_" + fileLength + "_.dat";
                File renameFile = null;

                // The reused file is renamed to the current process and pid, so scans by other
                // processes see it as owned by a live one; its .part suffix is kept when present.
                if (pickedFile != null) {
                    //找到要继续下载的文件
                    if (pickedFile.getName().contains(".part")) {
                        newFileName += ".part";
                    }
                    renameFile = new File(downloadAllDir, newFileName);
                    pickedFile.renameTo(renameFile);
                } else {
                    // A new file always ends in .part. If a file with this exact name already
                    // exists, renameFile stays null and downloadFile fails with "正在下载". This
                    // happens on a second call in the same process, whose own file was skipped
                    // because its pid is alive.
                    try {
                        newFileName += ".part";
                        File nFile = new File(downloadAllDir, newFileName);
                        if (!nFile.exists()) {
                            renameFile = new File(downloadAllDir, newFileName);
                            renameFile.createNewFile();
                        }
                    } catch (IOException e) {
                        subscriber.onError(e);
                        e.printStackTrace();
                    }
                }
                // May emit null; downloadFile treats that as a download already in progress.
                subscriber.onNext(renameFile);
            }
        });

    }

    /**
     * 选取一个文件用于继续下载
     *
     * @param f
     * @param appProcessInfos
     * @return
     */
    private boolean pickFile2ContinueDownload(File f, List<RunningAppProcessInfo> appProcessInfos, long fileLength) {
        // Returns true only for a regular file in the five-part format whose recorded length
        // equals the current server length and whose process name and pid do not match any running
        // process. A non-numeric length or pid part makes Long.valueOf or Integer.valueOf throw
        // NumberFormatException.
        boolean exists = f.exists();
        boolean isFile = f.isFile();
        if (exists && isFile) {
            String fileName = f.getName();
            LOG.i(TAG, "校验文件名-->" + fileName);
            String[] recordArray = fileName.split("_");
            if (recordArray.length == 5 && recordArray[0].equals("plugin")) {
                String recordFileLength = recordArray[3];
                LOG.i(TAG, "文件长度-->" + recordFileLength + "--服务器文件长度-->" + fileLength);
                if (Long.valueOf(recordFileLength) != fileLength) {
                    //服务器上的文件发生变化
                    LOG.i(TAG, "文件长度不一致");
                    return false;
                }
                String processName = recordArray[1];
                String spid = recordArray[2];
                // Both name and pid must match, so a dead process whose pid now belongs to a
                // process with another name does not block reuse.
                for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : appProcessInfos) {
                    if (runningAppProcessInfo.processName.equals(processName)) {
                        if (Integer.valueOf(spid) == runningAppProcessInfo.pid) {
                            return false;
                        }
                    }
                }
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 根据Pid得到进程名
     *
     * @param pID      I
     * @param context  I
     * @return O
     */
    private String getProcessName(int pID, Context context) {
        // Scans every running process; the last match wins and null is returned when none matches.
        String processName = null;
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> l = am.getRunningAppProcesses();
        for (RunningAppProcessInfo info : l) {
            try {
                if (info.pid == pID) {
                    processName = info.processName;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return processName;
    }

    /**
     * 下载文件
     *
     * @param targetFile
     */
    private Observable<File> downloadFile(final String url, final File targetFile) {
        return Observable.create(new Observable.OnSubscribe<File>() {
            @Override
            public void call(Subscriber<? super File> subscriber) {
                // Null comes from buildTargetFile when a file with the same name already exists.
                if (targetFile == null) {
                    LOG.i(TAG, "正在下载");
                    subscriber.onError(new Exception("正在下载"));
                    return;
                }
                // Both start at the bytes already on disk, 0 for a newly created file.
                updateState.currentLength = targetFile.length();
                updateState.rangeLength = targetFile.length();
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    byte[] buffer = new byte[8 * 1024];
                    Request.Builder builder = new Request.Builder();
                    // A range is requested only when bytes exist, e.g. 300000 bytes on disk send
                    // "bytes=300000-".
                    if (targetFile.length() > 0) {
                        builder.addHeader("Range", "bytes=" + targetFile.length() + "-");
                        builder.addHeader("Accept-Encoding", "");
                    }
                    Request request = builder.url(url).build();
                    Response response = mOkHttpClient.newCall(request).execute();

                    if (null == response) {
                        return;
                    }
                    if (!response.isSuccessful()) {
                        response.body().close();
                        subscriber.onError(new Exception("下载失败:" + response.code()));
                        return;
                    }
                    // 服务器不支持断点续传时返回整个文件(200)，从头写入
                    boolean resume = response.code() == 206;
                    // On a 200 the whole body arrives, so progress restarts at zero.
                    if (!resume) {
                        updateState.currentLength = 0;
                    }

                    inputStream = response.body().byteStream();
                    LOG.i("downloadFile response", response.headers().toString());
                    // Appends only on 206. On a 200 the file is truncated and rewritten from byte
                    // 0, which keeps it from holding old bytes followed by the full body.
                    outputStream = new FileOutputStream(targetFile.getAbsoluteFile(), resume);//断点续传
                    int readLength;
                    while (true) {

                        readLength = inputStream.read(buffer);
                        LOG.i("readLength", String.valueOf(readLength));
                        if (readLength == -1) {
                            break;
                        }
                        // Counts bytes as they are written; buildProgressInt reads this value,
                        // possibly from another thread.
                        updateState.currentLength += readLength;
                        outputStream.write(buffer, 0, readLength);
                    }

                    // Closed before the rename so all bytes are flushed; the finally block closes
                    // them again quietly when an exception skips this point.
                    outputStream.close();
                    inputStream.close();

                    // 下载完成以后去掉.part后缀->改名
                    String recordFileName = targetFile.getName();
                    // Removes ".part", e.g. "plugin_app_1234_1048576_.dat.part" becomes
                    // "plugin_app_1234_1048576_.dat", the name the subscriber later splits and
                    // checks.
                    recordFileName = recordFileName.replace(".part", "");

                    File renameFile = new File(targetFile.getParentFile(), recordFileName);
                    boolean result = targetFile.renameTo(renameFile);
                    if (result) {
                        //发送重命名后的file
                        subscriber.onNext(renameFile);
                    } else {
                        //重命名失败
                        subscriber.onError(new Exception("下载失败"));
                    }
                } catch (IOException e) {
                    subscriber.onError(e);
                    e.printStackTrace();
                } finally {
                    Util.closeQuietly(inputStream);
                    Util.closeQuietly(outputStream);
                }
            }
        });
    }

    /**
     * 得到更新状态
     *
     * @return O
     */
    public UpdateState getUpdateState() {
        // Null until download is first called.
        return updateState;
    }

    private static File dexFile(Context context) {
        return new File(baseDir(context), "/sdk/dex");
    }

    private static File resFile(Context context) {
        return new File(baseDir(context), "/sdk/res");
    }

    /**
     * Its deletion is the last step a download needs to count as successful.
     */
    private static File cfgFile(Context context) {
        return new File(baseDir(context), "/sdk/config.properties");
    }

    /**
     * jar/apk
     *
     * @param context I
     * @return O
     */
    private static File sdkFile(Context context) {
        // Final install location; any file already here is replaced by a successful download.
        return new File(baseDir(context), "/sdk/plugin.dat");
    }

    /**
     * The app's private files directory, separate from the rootDir passed to download where temp
     * files live.
     */
    private static File baseDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * 下载状态
     */
    public static class UpdateState {
        public int progress;

        /**
         * 文件总大小
         */
        public long fileLength;

        /**
         * 已下载大小
         */
        public long currentLength;

        /**
         * 断点续传开始位置
         */
        public long rangeLength;

        /**
         * 下载完成的文件
         */
        public File apkFile;


        /**
         * Set true only when the name or length check in the subscriber fails; other errors leave
         * it false.
         */
        public boolean updateFail = false;

        /**
         * 下载进度
         *
         * @return O
         */
        public int buildProgressInt() {
            // currentLength 524288 of fileLength 1048576 gives 50. With fileLength 0 the double
            // division yields NaN (cast to 0) or Infinity (cast to Integer.MAX_VALUE), and a
            // fileLength of -1 gives a negative value.
            return (int) (currentLength * 100.0 / fileLength);
        }

    }
}
