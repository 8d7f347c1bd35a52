/*
 * Records exceptions in files in the exception log directory and uploads them. init first uploads
 * any files left by earlier runs, then installs a process-wide default handler. On a crash, that
 * handler writes a timestamp file, saves the exception, uploads all pending files and ends the
 * process. onJniException and onException save and upload the same way without a crash. Each
 * upload zips one file, posts it, and deletes it only when the JSON reply has "return" equal to
 * "success"; the timestamp file shares the directory and is skipped by name.
 */
package com.lordalia.analysis.handle;

import android.content.Context;
import android.text.TextUtils;

import com.lordalia.analysis.model.ExceptionFileModel;
import com.lordalia.analysis.net.AnalysiNetworkUtils;
import com.lordalia.analysis.net.AnalysiTaskCallback;
import com.lordalia.analysis.net.impl.AnalsiApi;
import com.lordalia.analysis.utils.ALOG;
import com.lordalia.analysis.utils.AnalysiUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class UncaughtExceptionHandler {

    private static UncaughtExceptionHandler mInstance;
    private Context mAppContext;
    /**
     * Null until init installs it; init checks it so that a second init does not build another
     * handler.
     */
    private Thread.UncaughtExceptionHandler handler;

    private UncaughtExceptionHandler(Context context) {
        mAppContext = context;
    }

    public static UncaughtExceptionHandler getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new UncaughtExceptionHandler(context);
        }

        return mInstance;
    }

    public void init() {
        if (ALOG.DEBUG) {
            ALOG.CC("---UncaughtExceptionHandler.init " + Thread.getDefaultUncaughtExceptionHandler());
        }

        // false, so uploading leftovers from earlier runs does not end the process.
        sendException(false);

        // Installed once per instance. The previous default handler is replaced and never called.
        // Without network no upload callback fires, so the process is killed here at once and the
        // file is sent on a later start.
        if (handler == null) {
            handler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, final Throwable ex) {
                    if (ALOG.DEBUG) {
                        ALOG.CC(">>>>>>>>>>>>>uncaughtException<<<<<<<<<<<<<<<<");
                        ex.printStackTrace();
                    }
                    try {
                        // The timestamp file holds the last crash time in milliseconds as text; a
                        // missing file gives null and an unparsable one throws, and both cases go
                        // on to record this crash.
                        String time = getFileContent(getExctptionTime(mAppContext));

                        if (!TextUtils.isEmpty(time)) {
                            long longTime = Long.valueOf(time);

                            // Example: stored 10000, now 12500; 10000 + 3000 = 13000 > 12500, so
                            // this crash falls inside the window.
                            if (longTime + 3000 > System.currentTimeMillis()) {
                                // an exception was already recorded within the last 3 seconds:
                                // not recorded again, but the process still ends
                                killApp();
                                return;
                            }
                        }
                    } catch (Exception e) {
                    }

                    // The time is written before the exception is saved, so a second crash while
                    // saving or uploading falls inside the 3 second window.
                    saveExctptionTime(mAppContext);

                    saveException(ex);

                    // true: each upload callback ends the process, so the app keeps running only
                    // until the first reply or error arrives.
                    sendException(true);
                    if (!AnalysiNetworkUtils.hasNetwork(mAppContext)) {
                        killApp();
                    }
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }

        if (ALOG.DEBUG) {
            ALOG.CC("---UncaughtExceptionHandler.init end " + Thread.getDefaultUncaughtExceptionHandler());
        }
    }

    /**
     * The message is wrapped in a plain Exception, so it goes through the same file format as
     * thrown errors.
     */
    public void onJniException(String msg) {
        saveException(new Exception(msg));
        // Passes true as well, so with network the process is ended once an upload callback fires,
        // even though nothing crashed; without network the exception only stays on disk.
        sendException(true);
    }

    public void onException(Throwable ex) {
        saveException(ex);
        // Same save and upload path as onJniException, including the end of the process after the
        // first callback.
        sendException(true);
    }

    private void saveException(Throwable ex) {
        // A new file model on each call; the one exception is appended and written through
        // saveToFile.
        ExceptionFileModel exceptionFileModel = new ExceptionFileModel(
                mAppContext);
        exceptionFileModel.appendException(new ExceptionFileModel.UncatchException(ex));
        exceptionFileModel.saveToFile(mAppContext, null);
    }

    /**
     * Only files present when the directory is listed are sent; each post has its own callback,
     * and none of them waits for the others.
     */
    private void sendException(final boolean compKillApp) {
        if (!AnalysiNetworkUtils.hasNetwork(mAppContext)) {
            return;
        }

        File exFiles = new File(ExceptionFileModel.getExecptionLogDir(mAppContext));
        if (!exFiles.exists()) {
            exFiles.mkdirs();
        }

        File[] listFiles = exFiles.listFiles();

        if (listFiles == null) {
            return;
        }

        if (ALOG.DEBUG) {
            ALOG.CC("UncaughtExceptionHandler.sendException exFileSize:" + listFiles.length);
        }

        for (int i = 0; i < listFiles.length; i++) {
            final File file = listFiles[i];

            // Skips the crash timestamp file, which lives in this same directory.
            if (file.getName().equals(getExcpTimeFileName())) {
                continue;
            }

            String content = getFileContent(file);

            byte[] data = null;

            try {
                // Unlike analysis logs, exception content is zipped without URL encoding.
                data = AnalysiUtils.zip(content);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            AnalsiApi.getInstance(mAppContext).postStackTrance(data, new AnalysiTaskCallback<String>() {

                @Override
                public void onSuccess(String t) {
                    if (ALOG.DEBUG) {
                        ALOG.CC("UncaughtExceptionHandler.sendException onSuccess:" + t);
                    }

                    boolean del = false;
                    try {
                        JSONObject jsonObject = new JSONObject(t);
                        String states = jsonObject.optString("return");

                        // A reply without "return", or with another value, keeps the file for a
                        // later send; a reply that is not JSON throws into the catch and also
                        // keeps it.
                        if ("success".equals(states)) {
                            del = file.delete();
                        }

                        if (ALOG.DEBUG) {
                            ALOG.CC("UncaughtExceptionHandler.sendException onSuccess result:" + t + " del:"
                                    + del);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs after the delete attempt, so a confirmed file is removed before the
                    // process ends; with several files, the first callback to arrive ends it.
                    if (compKillApp) {
                        killApp();
                    }
                }

                @Override
                public void onError(int code) {
                    if (ALOG.DEBUG) {
                        ALOG.CC("UncaughtExceptionHandler.sendException onError:" + code);
                    }

                    if (compKillApp) {
                        killApp();
                    }
                }
            });
        }
    }

    private String getFileContent(File file) {
        // A missing file gives null, which the crash handler reads as having no earlier crash
        // time.
        if (!file.exists()) {
            return null;
        }

        BufferedReader br = null;
        InputStreamReader reader = null;
        FileInputStream inputStream = null;

        try {
            reader = new InputStreamReader(new FileInputStream(file));
            br = new BufferedReader(reader);
            StringBuffer sb = new StringBuffer();
            String readLine = null;

            while ((readLine = br.readLine()) != null) {
                sb.append(readLine);
            }

            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private void killApp() {
        if (ALOG.DEBUG) {
            ALOG.CC("UncaughtExceptionHandler kill_app");
        }
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private File getExctptionTime(Context context) {
        return new File(
                ExceptionFileModel.getExecptionLogDir(context)
                        + "/" + getExcpTimeFileName());
    }

    /**
     * Used both for the timestamp path and for the skip check in the send loop, so both depend on
     * this one name.
     */
    private String getExcpTimeFileName() {
        return "exceptionTime";
    }

    /**
     * Replaces any earlier timestamp: the old file is deleted, parent directories are created if
     * needed, and the current milliseconds are written as decimal text in the platform default
     * charset, which getFileContent reads back as one line.
     */
    public void saveExctptionTime(Context context) {
        File file = getExctptionTime(context);

        if (file.exists()) {
            file.delete();
            System.gc();
        }

        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
            fos.write(String.valueOf(System.currentTimeMillis()).getBytes());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            try {
                if (fos != null) {
                    fos.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
