/*
 * Downloads an update APK with HTTP resume, running three RxJava stages on one new thread. The
 * stages fetch the remote length, pick or create a temp file under rootDir/apk whose name records
 * that length, then stream the body into it. Temp files are named tvGame_<process
 * name>_<pid>_<length>_.dat, with ".part" appended until the body has been fully written. The
 * subscriber checks that the recorded length matches the bytes on disk and renames the file to a
 * .apk. Progress goes into a shared UpdateState that callers poll, and isDownloading keeps the
 * singleton to one download at a time.
 */
package com.lordalia.ysdk.core;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.widget.Toast;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.Util;
import com.lordalia.ysdk.exception.UpdateException;
import com.lordalia.ysdk.utils.FileUtil;
import com.lordalia.ysdk.utils.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 说明：更新包的断点续传下载
 */
public class CheckUpdateDownloader {

    public static final String TAG = "CheckUpdateDownloader";
    public static final String TEMP_SUFFIX = ".part";
    public static final String TEMP_PREFIX = "tvGame";
    public static final String ROOT_DIR = "apk";
    public static final String REAL_FILE_SUFFIX = ".apk";
    /**
     * When this is empty, the final APK is named after the current time in milliseconds; otherwise
     * this value is used as the base name.
     */
    public static final String REAL_FILE_NAME = "";

    private OkHttpClient mOkHttpClient;
    private File mRootDir;
    private Callback callback;

    private static CheckUpdateDownloader instance;
    /**
     * Lazily creates the single instance, so every caller shares one client, one UpdateState and
     * one isDownloading flag.
     */
    public static CheckUpdateDownloader getInstance(){
        if(instance == null){
            instance = new CheckUpdateDownloader();
        }
        return instance;
    }

    private CheckUpdateDownloader() {
        mOkHttpClient = new OkHttpClient();

        // These 30-second limits apply to both the length request and the download; the read
        // timeout is measured between reads, so a long download only fails if bytes stop arriving.
        mOkHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
        mOkHttpClient.setWriteTimeout(30, TimeUnit.SECONDS);
        mOkHttpClient.setConnectTimeout(30, TimeUnit.SECONDS);

        // Replaced wholesale by resetState; the download stages read this field each time they
        // update it.
        updateState = new UpdateState();
    }


    /**
     * Returns at once; the outcome arrives later through the Callback, and progress can be polled
     * from getUpdateState meanwhile.
     */
    public void download(final String url, final Context context, final File rootDir, final Callback callback) {
        // A second call while a download runs only shows a Toast on the caller's thread, so the
        // caller must be on a thread with a Looper.
        if(isDownloading){
            Toast.makeText(context,"正在下载",Toast.LENGTH_SHORT).show();
            return;
        }
        isDownloading = true;
        this.callback = callback;
        mRootDir = rootDir;
        // Each stage feeds the next: remote length, then the chosen target file, then the
        // completed .dat file.
        getRemoteFileLength(url).flatMap(new Func1<Long, Observable<File>>() {
            @Override
            public Observable<File> call(Long fileLength) {
                return buildTargetFile(context, rootDir, fileLength);
            }
        }).flatMap(new Func1<File, Observable<File>>() {
            @Override
            public Observable<File> call(File file) {
                return downloadFile(url, file);
            }
        }).subscribeOn(Schedulers.newThread()).subscribe(new Subscriber<File>() {
            @Override
            public void onCompleted() {
                isDownloading = false;
            }

            @Override
            public void onError(Throwable throwable) {
                isDownloading = false;
                if (throwable != null) {
                    throwable.printStackTrace();
                }
                if (null != callback) {
                    callback.onError(throwable);
                }

            }

            @Override
            public void onNext(File file) {
                String fileName = file.getName();
                LOG.i(TAG,"校验文件名-->" + fileName);
                // For tvGame_app_1234_5000_.dat, the split gives [tvGame, app, 1234, 5000, .dat],
                // so arr[3] is 5000.
                String[] arr = fileName.split("_");
                String tempFileLength = arr[3];
                LOG.i(TAG,"记录文件长度-->" + tempFileLength+"--真实文件长度-->"+file.length());
                // Round-tripping through Long normalises the recorded length, so "05000" compares
                // as "5000". On a mismatch the file is deleted and updateFail is set, so the next
                // attempt starts from an empty file.
                if(!String.valueOf(Long.valueOf(tempFileLength)).equals(String.valueOf(file.length()))){
                    FileUtil.delete(file);
                    LOG.i(TAG,"文件长度不一致,文件被复写过");
                    updateState.updateFail = true;
                    isDownloading = false;
                    if (null != callback) {
                        callback.onError(new Exception("文件长度不一致"));
                    }
                    return;
                }
                String downloadFileName = "";
                if (REAL_FILE_NAME.equals("")) {
                    downloadFileName = String.valueOf(System.currentTimeMillis());
                } else {
                    downloadFileName = REAL_FILE_NAME;
                }
                // Places the APK beside the temp files in rootDir/apk; the leading slash in the
                // child path does not make it absolute.
                File apkFile = new File(mRootDir, "/" + ROOT_DIR + "/" + downloadFileName + REAL_FILE_SUFFIX);
                // 将临时文件重命名
                boolean renameResult = file.renameTo(apkFile);
                LOG.i(TAG,"renameTo-->"+renameResult);
                // apkFile is recorded even when the rename fails, so callers should trust it only
                // after onComplete.
                updateState.apkFile = apkFile;
                LOG.i(TAG,"xiaoy下载完成文件-->" + apkFile.getName() + "--位置-->" + apkFile.getAbsolutePath());
                isDownloading = false;
                if(renameResult){
                    if (null != callback) {
                        callback.onComplete(apkFile);
                    }
                }else{
                    if (null != callback) {
                        callback.onError(new Exception("最终校验没有完成"));
                    }
                }
            }
        });
    }

    /*
    获取远程文件的长度
    */
    private Observable<Long> getRemoteFileLength(final String url) {

        // Nothing is sent until subscription; a GET is issued and its body is closed unread, just
        // to learn the length.
        return Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> subscriber) {

                Request.Builder builder = new Request.Builder();

                // Asking for identity encoding keeps Content-Length equal to the raw byte count
                // written to disk. OkHttp reports -1 when no length is sent, and that -1 then goes
                // into the temp name.
                builder.addHeader("Accept-Encoding", "identity");

                Request request = builder.url(url).build();

                try {
                    Response response = mOkHttpClient.newCall(request).execute();
                    long length = response.body().contentLength();
                    response.body().close();
                    updateState.fileLength = length;
                    subscriber.onNext(length);
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /* 根据服务端文件大小选出可续传的本地文件，没有则新建
     */
    private Observable<File> buildTargetFile(final Context context, final File rootDir, final long fileLength) {

        // Scans rootDir/apk for resumable temp files matching the server length and keeps the
        // largest one, since it has the most bytes done. It renames the pick to the current
        // process's name; with no pick it creates a fresh .dat.part.
        return Observable.create(new Observable.OnSubscribe<File>() {
            @Override
            public void call(Subscriber<? super File> subscriber) {

                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // 获得系统里正在运行的所有进程
                List<ActivityManager.RunningAppProcessInfo> runningAppProcessesList = am.getRunningAppProcesses();

                File file2PickDownload = null;
                File[] files = null;
                File rootFiles = new File(rootDir, ROOT_DIR);

                // 没有目录，创建目录
                if (!rootFiles.exists() || !rootFiles.isDirectory()) {
                    rootFiles.mkdirs();
                }

                files = rootFiles.listFiles();

                // 目录下有文件
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        boolean pickFlag = pickFile2ContinueDownload(file, runningAppProcessesList, fileLength);
                        if (pickFlag) {
                            if (file2PickDownload == null) {
                                file2PickDownload = file;
                            } else {
                                // Of two candidates with 2000 and 3500 bytes, the 3500-byte file
                                // is kept.
                                if (file2PickDownload.length() < file.length()) {
                                    file2PickDownload = file;
                                }
                            }
                        }
                    }
                }

                // 创建新的文件进行下载
                // tvGame_进程名_进程id_文件大小_.dat
                String tempFileName = TEMP_PREFIX + "_" + getProcessName(Process.myPid(), context) + "_" + Process.myPid() + "_" + fileLength + "_" + ".dat";
                if (file2PickDownload != null) {
                    // The chosen file keeps its .part status, because downloadFile strips ".part"
                    // only after writing the body.
                    if (file2PickDownload.getName().contains(TEMP_SUFFIX)) {
                        //说明该文件不是.dat临时文件，而是.dat.part文件
                        tempFileName = tempFileName + TEMP_SUFFIX;
                    }
                    // 将被选中的文件重命名为当前进程的文件名
                    File f2 = new File(rootFiles, tempFileName);
                    file2PickDownload.renameTo(f2);
                    file2PickDownload = f2;
                } else {
                    // If a file with the new name already exists, file2PickDownload stays null,
                    // and downloadFile turns that null into its "正在下载" error.
                    try {
                        tempFileName = tempFileName + TEMP_SUFFIX;
                        // 防止重复新建文件
                        File file = new File(rootFiles, tempFileName);
                        if (!file.exists()) {
                            file2PickDownload = new File(rootFiles, tempFileName);
                            file2PickDownload.createNewFile();
                        }
                    } catch (IOException e) {
                        subscriber.onError(e);
                        e.printStackTrace();
                    }
                }
                subscriber.onNext(file2PickDownload);
            }
        });
    }

    /*
    遍历选择可以继续下载的文件
    */
    private boolean pickFile2ContinueDownload(File file, List<ActivityManager.RunningAppProcessInfo> runningAppProcessesList, long fileLength) {
        // Accepts only regular files whose name splits into exactly five underscore parts, starts
        // with TEMP_PREFIX, and records the same length as the server.
        if (file.exists() && file.isFile()) {
            String fileName = file.getName();
            LOG.i(TAG,"校验文件名-->" + fileName);
            // 文件名必须命名为
            // tvGame_进程名_进程id_文件大小_.dat
            String[] arr = fileName.split("_");

            if (arr.length != 5 || !arr[0].equals(TEMP_PREFIX)) {
                return false;
            }

            String tempFileLength = arr[3];
            LOG.i(TAG,"文件长度-->"+tempFileLength+"--服务器文件长度-->"+fileLength);
            // 记录的文件长度与服务器文件长度不一致
            if (!String.valueOf(Long.valueOf(tempFileLength)).equals(String.valueOf(fileLength))) {
                LOG.i(TAG,"文件长度不一致");
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 根据进程ID和上下文获取进程名称
     *
     * @param pID     进程ID
     * @param context 上下文
     * @return 进程名称
     */
    private String getProcessName(int pID, Context context) {
        // Returns the name of the last running process whose pid matches, or null if none does; a
        // null becomes the text "null" in the temp file name.
        String processName = null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = i.next();
            try {
                if (info.pid == pID)
                    processName = info.processName;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return processName;
    }


    private Observable<File> downloadFile(final String url, final File targetFile) {
        return Observable.create(new Observable.OnSubscribe<File>() {
            @Override
            public void call(Subscriber<? super File> subscriber) {
                // A null target comes from buildTargetFile when a same-named file already existed.
                if (targetFile == null) {
                    LOG.i(TAG,"正在下载");
                    subscriber.onError(new Exception("正在下载"));
                    return;
                }
                // Both counters start at the bytes already on disk, so progress counts the resumed
                // part.
                updateState.currentLength = targetFile.length();
                updateState.rangeLength = targetFile.length();
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    byte[] tempBytes = new byte[8 * 1024];
                    Request.Builder builder = new Request.Builder();

                    // Resumes from the existing size; for a 3500-byte file the header is
                    // "bytes=3500-", with an empty Accept-Encoding so the byte offsets refer to
                    // uncompressed data.
                    if (targetFile.length() > 0) {
                        builder.addHeader("Range", "bytes=" + targetFile.length() + "-");
                        // 防止压缩
                        builder.addHeader("Accept-Encoding", "");
                    }

                    Request request = builder.url(url).build();

                    Response response = mOkHttpClient.newCall(request).execute();
                    if (response == null) {
                        return;
                    }
                    // Any non-2xx status closes the body and reports the code; 416 and 404 both
                    // end here.
                    if (!response.isSuccessful()) {
                        response.body().close();
                        subscriber.onError(new Exception("下载失败:" + response.code()));
                        return;
                    }
                    // 服务器不支持断点续传时返回整个文件(200)，从头写入
                    boolean resume = response.code() == 206;
                    if (!resume) {
                        updateState.currentLength = 0;
                    }
                    is = response.body().byteStream();

                    // Appends only for a 206 partial response, so resumed bytes follow the
                    // existing ones.
                    fos = new FileOutputStream(targetFile.getAbsoluteFile(), resume);

                    int readLen;
                    while ((readLen = is.read(tempBytes)) != -1) {
                        // currentLength is bumped before each write so pollers see progress in 8
                        // KiB steps.
                        updateState.currentLength += readLen;
                        fos.write(tempBytes, 0, readLen);
                    }
                    // The streams are closed before the rename; the finally block closes them
                    // again quietly.
                    fos.close();
                    is.close();

                    String fileName = targetFile.getName();
                    // 将.dat.part文件重命名为.dat文件
                    fileName = fileName.replace(TEMP_SUFFIX, "");

                    // tvGame_app_1234_5000_.dat.part becomes tvGame_app_1234_5000_.dat in the same
                    // directory.
                    File file = new File(targetFile.getParentFile(), fileName);

                    boolean result = targetFile.renameTo(file);
                    if (result) {
                        subscriber.onNext(file);
                    } else {
                        subscriber.onError(new Exception("下载失败"));
                    }

                } catch (IOException e) {
                    // Every IOException, from the network or from the disk, is reported as
                    // UpdateException(1); runtime exceptions are not caught here.
                    subscriber.onError(new UpdateException(1));
                    e.printStackTrace();
                } finally {
                    Util.closeQuietly(is);
                    Util.closeQuietly(fos);
                }

            }
        });
    }

    /**
     * Both methods are called on the background download thread.
     */
    public interface Callback {
        void onComplete(File file);

        void onError(Throwable e);
    }

    /**
     * Polled by callers while the download thread writes it; progress is never set in this class.
     */
    public static class UpdateState {
        public int progress;
        public File apkFile;
        public long fileLength;
        public long currentLength;
        public boolean updateFail = false;// 重命名前发现长度不对
        public long rangeLength;

        public int buildProgressInt() {
            // For 2500 of 5000 bytes this gives 50. With fileLength 0, a positive currentLength
            // casts Infinity to Integer.MAX_VALUE, and 0/0 gives NaN, which casts to 0.
            return (int) (currentLength * 100.0 / fileLength);
        }
    }

    private UpdateState updateState;
    private boolean isDownloading;


    /**
     * Earlier references from getUpdateState keep the old values, while a running download writes
     * into the new object.
     */
    public void resetState(){
        updateState = new UpdateState();
    }


    public UpdateState getUpdateState() {
        return updateState;
    }
}
