/*
 * Shows a full-screen, non-cancelable dialog that follows an app package download run by
 * CheckUpdateDownloader and then opens the system installer for the result. At construction it
 * checks the network: with none it offers a network-settings button, on a network other than Wi-Fi
 * or Ethernet it shows the buttons and waits, and on Wi-Fi or Ethernet it presses the continue
 * button itself. Continue calls the callback's goOn and starts a MyHandler loop that polls the
 * downloader every 331 ms to refresh the progress, size, speed and remaining-time texts. The
 * caller must pass the finished file to setCompleteFile before calling
 * setStatus(DOWNLOAD_COMPLETE), which schedules installNow. Dismissal stops the loop, resets the
 * downloader state and reports how long the dialog was shown.
 */
package com.lordalia.ysdk.window;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordalia.ysdk.R;
import com.lordalia.ysdk.bridge.SDKInterface;
import com.lordalia.ysdk.constant.UMEventKey;
import com.lordalia.ysdk.core.CheckUpdateDownloader;
import com.lordalia.ysdk.utils.DeviceState;
import com.lordalia.ysdk.utils.Global;
import com.lordalia.ysdk.utils.LOG;
import com.lordalia.ysdk.utils.NetworkUtils;
import com.zhy.android.percent.support.PercentLinearLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SetTextI18n")
public class ComfirmDialog extends Dialog implements View.OnFocusChangeListener {

    /**
     * Status codes for setStatus; only NET_ERROR, NO_STROAGE, DOWNLOADING, NET_MOBILE and
     * DOWNLOAD_COMPLETE change the layout there.
     */
    public static final int NET_ERROR = 1;
    public static final int NO_STROAGE = 2;
    public static final int DOWNLOADING = 3;
    public static final int NET_MOBILE = 4;
    public static final int DOWNLOAD_COMPLETE = 5;
    public static final int SPEED_TIME = 6;

    private static final int UPDATE_PROGRESS = 0;
    /**
     * The same interval is the time base in getCurrentSpeed, which treats each stored byte delta
     * as 331 ms of downloading.
     */
    private static final int DURATION = 331;//进度刷新间隔，单位：ms

    private Button btn_clear_app, btn_exist, btn_go_on;

    private TextView tv_progress, tv_speed, tv_current_size, tv_total_size, tv_update_name, tv_last_time, tv_update_title;

    private ProgressBar pb_progress;
    private PercentLinearLayout ll_btn_box;
    private ComfirmCallback callback;
    private Context context;
    private MyHandler handler;
    private int status;
    /**
     * Read by MyHandler: the poll reschedules itself only while this is not 100.
     */
    public int progress;
    /**
     * Set once complete runs; from then on a back press goes to the double-press exit check.
     */
    private boolean hasComplete;
    private InstallRunnable installRunnable;
    private List<Float> speeds;
    /**
     * Bytes gained per poll, collected until three are held and then averaged into a speed.
     */
    private List<Float> currentSizes;
    private static final int SPEED_COUNT = 3;
    /**
     * Bytes downloaded at the previous poll; it starts at 0, so the first delta is everything
     * downloaded before polling began.
     */
    private float lastTimeSize = 0;
    private File apkFile;
    private ImageView iv_icon;
    private Context mContext;
    /**
     * Time of the last back press that showed the exit toast; 0 until the first press.
     */
    private long mExitTime;
    private SDKInterface sdkInterface;
    private long startStay;

    /**
     * Holds the dialog weakly so queued poll messages do not keep a closed dialog alive. The
     * no-argument Handler constructor binds to the looper of the thread that builds the dialog, so
     * polls run on that thread.
     */
    public static class MyHandler extends Handler {

        WeakReference<ComfirmDialog> dialogWeakReference;

        private MyHandler(ComfirmDialog dialog) {
            dialogWeakReference = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == UPDATE_PROGRESS) {
                ComfirmDialog dialog = dialogWeakReference.get();
                if (dialog != null) {
                    // Each tick reads the downloader and then queues the next one;
                    // removeCallbacksAndMessages in endUpdate or complete ends the chain.
                    dialog.getDownloadProgress();
                    if (dialog.progress != 100) {
                        this.sendEmptyMessageDelayed(UPDATE_PROGRESS, DURATION);//按刷新间隔继续更新
                    }
                }
            }
        }
    }

    private class InstallRunnable implements Runnable {

        @Override
        public void run() {
            installNow();
        }
    }

    public ComfirmDialog(Context context, ComfirmCallback callback) {
        super(context);
        mContext = context;
        try {
            // If the context does not implement SDKInterface the cast fails, the error is
            // swallowed and sdkInterface stays null for every event call below.
            sdkInterface = (SDKInterface) context;
        } catch (Throwable e) {

        }
        this.callback = callback;
        this.context = context;
        this.speeds = new ArrayList<>();
        this.currentSizes = new ArrayList<>();
        this.handler = new MyHandler(this);
        this.installRunnable = new InstallRunnable();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        getWindow().setWindowAnimations(-1);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        View view = View.inflate(context, R.layout.layout_confirm, null);
        setContentView(view);
        initView(view);
        // Listeners must exist before initNetStatus, since on Wi-Fi or Ethernet it fires the
        // continue click from inside this constructor.
        initEvent();
        initNetStatus();
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                startStay = System.currentTimeMillis();
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                endUpdate();
                // Milliseconds between show and dismiss, narrowed to int for the event.
                int end = (int) (System.currentTimeMillis() - startStay);
                UMEventKey.onEvent(sdkInterface, "DOWNLOAD_APP_stay_length", end);
            }
        });
    }

    /**
     * 初始化控件
     *
     * @param view
     */
    private void initView(View view) {
        tv_progress = (TextView) view.findViewById(R.id.tv_progress);
        tv_speed = (TextView) view.findViewById(R.id.tv_speed);
        tv_current_size = (TextView) view.findViewById(R.id.tv_current_size);
        tv_total_size = (TextView) view.findViewById(R.id.tv_total_size);
        tv_update_name = (TextView) view.findViewById(R.id.tv_update_name);
        tv_last_time = (TextView) view.findViewById(R.id.tv_last_time);
        tv_update_title = (TextView) view.findViewById(R.id.tv_update_title);
        btn_clear_app = (Button) view.findViewById(R.id.btn_clear_app);
        btn_exist = (Button) view.findViewById(R.id.btn_exist);
        btn_go_on = (Button) view.findViewById(R.id.btn_go_on);
        pb_progress = (ProgressBar) view.findViewById(R.id.pb_progress);
        ll_btn_box = (PercentLinearLayout) view.findViewById(R.id.ll_btn_box);
        iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
        tv_update_name.setText(DeviceState.getAppName(mContext) + "（");
        Drawable icon = DeviceState.getAppIcon(mContext);
        if (icon != null)
            iv_icon.setImageDrawable(icon);
    }

    /**
     * Chooses the first status from the network type; any state that is neither none, Wi-Fi nor
     * Ethernet is treated as mobile.
     */
    private void initNetStatus() {
        NetworkUtils.NetworkState networkState = NetworkUtils.getNetworkState(context);
        if (networkState == NetworkUtils.NetworkState.NETWORN_NONE) {
            setStatus(NET_ERROR);
        } else if (networkState != NetworkUtils.NetworkState.NETWORN_WIFI && networkState != NetworkUtils.NetworkState.ETHERNET) {
            setStatus(NET_MOBILE);
        } else {
            setStatus(DOWNLOADING);
            // Runs the same path as a user click, so callback.goOn is invoked and polling starts
            // without any input.
            btn_go_on.performClick();
        }
    }

    private void startUpdate() {
        handler.sendEmptyMessage(UPDATE_PROGRESS);
    }

    private void endUpdate() {
        // Passing null clears every queued poll and also a pending installRunnable, so dismissing
        // during the 400 ms wait stops the automatic install.
        handler.removeCallbacksAndMessages(null);
        CheckUpdateDownloader.getInstance().resetState();
    }

    /**
     * 注册监听
     */
    private void initEvent() {
        btn_clear_app.setOnFocusChangeListener(this);
        btn_exist.setOnFocusChangeListener(this);
        btn_go_on.setOnFocusChangeListener(this);
        btn_exist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes only through the callback branch; the click is logged either
                // way.
                if (callback != null) {
                    callback.cancle();
                    dismiss();
                }
                UMEventKey.onEvent(sdkInterface, "DOWNLOAD_APP_cancle_clicked");
            }
        });
        btn_go_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.goOn();
                    setStatus(DOWNLOADING);
                    startUpdate();
                }
                UMEventKey.onEvent(sdkInterface, "DOWNLOAD_APP_go_on_clicked");
            }
        });
    }

    /**
     * Returns without changes while the downloader has no state. Total size is bytes over 1048576,
     * so 52428800 bytes shows as "/50.00MB".
     */
    public void getDownloadProgress() {
        CheckUpdateDownloader.UpdateState updateState = CheckUpdateDownloader.getInstance().getUpdateState();
        if (updateState == null) {
            return;
        }
        int i = updateState.buildProgressInt();
        LOG.i("progress", i + "");
        float fileLength = updateState.fileLength / (1024 * 1024f);
        getCurrentSpeed(updateState);
        tv_total_size.setText("/" + formateSize(fileLength) + "MB");
        tv_progress.setText(i + "%");
        pb_progress.setProgress(i);
    }

    private void setLastTime(float lastTime) {
        tv_last_time.setText("预计还需要" + Global.lastTime((int) lastTime));
        LOG.i("剩余时间", lastTime + "");
    }

    /**
     * Stores one delta per poll; on the poll after three are stored it averages them, clears the
     * list and drops that poll's own delta, so each average covers three of every four polls.
     * Example: three deltas of 331000 bytes give 323.24 KB per tick, divided by 331 ms and times
     * 1000 is 976.5625 KB/s, shown as "976.56KB/s".
     */
    private void getCurrentSpeed(CheckUpdateDownloader.UpdateState updateState) {
        float currentSize = updateState.currentLength;//已经下载的文件大小
        float totalSize = updateState.fileLength;//文件总大小
        float speedDoload = currentSize - lastTimeSize;
        lastTimeSize = currentSize;
        if (currentSizes.size() < SPEED_COUNT) {
            currentSizes.add(speedDoload);
        } else {
            float totalCurrentSize = 0;
            for (float f : currentSizes) {
                totalCurrentSize = totalCurrentSize + f;
            }
            currentSizes.clear();
            float preSize = totalCurrentSize / SPEED_COUNT;
            LOG.i("wj", "preSize:" + preSize + " totalCurrentSize:" + totalCurrentSize);
            String speedText = "";
            float speed = (preSize / 1024);
            speed = (speed / DURATION) * 1000;//每秒下载的速度,单位：kb/s
            // Above 1024 KB/s the speed switches to MB/s, so 2048 KB/s shows as "2.00MB/s".
            if (speed > 1024) {
                speedText = formateSize(speed / 1024) + "MB/s";
            } else {
                speedText = formateSize(speed) + "KB/s";
            }
            tv_speed.setText(speedText);
            // Bytes left converted to KB and divided by KB/s gives seconds. Example: 10240000
            // bytes left at 1000 KB/s is 10 s. No bytes in the window keeps the last estimate.
            float lastTime = (totalSize - currentSize) / 1024 / speed;//剩余时间
            if (speed > 0) {
                setLastTime(lastTime);//设置剩余时间
            }
            tv_progress.setText(updateState.buildProgressInt() + "%");
            float now = currentSize / (1024 * 1024f);
            tv_current_size.setText(formateSize(now) + "MB");
        }
    }

    /**
     * The "0.00" pattern keeps two decimals and at least one integer digit, so 0.5 becomes "0.50".
     */
    private String formateSize(float f) {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");//设置保留两位小数
        return decimalFormat.format(f);//格式化小数
    }

    /**
     * Stores the code and rebuilds the buttons and texts for it; codes other than the five handled
     * ones are only stored.
     */
    public void setStatus(int status) {
        this.status = status;
        if (status == NET_ERROR) {
            ll_btn_box.setVisibility(View.VISIBLE);
            btn_clear_app.setVisibility(View.VISIBLE);
            btn_clear_app.setText("设置网络");
            btn_clear_app.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the system Wi-Fi settings screen through the dialog's context.
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    context.startActivity(intent);
                }
            });
            tv_speed.setText("网络连接失败，请检查网络");
            btn_clear_app.setFocusable(true);
            tv_last_time.setVisibility(View.INVISIBLE);
            // Besides stopping polling, endUpdate resets the downloader's state here as well.
            endUpdate();
        } else if (status == NET_MOBILE) {
            ll_btn_box.setVisibility(View.VISIBLE);
            btn_clear_app.setVisibility(View.GONE);
            tv_speed.setText("您正在使用移动网络");
            tv_last_time.setVisibility(View.INVISIBLE);
            endUpdate();
        } else if (status == NO_STROAGE) {
            tv_last_time.setVisibility(View.INVISIBLE);
            ll_btn_box.setVisibility(View.VISIBLE);
            btn_clear_app.setVisibility(View.GONE);
            // Leaves the clear button with a listener that does nothing, replacing any earlier
            // one.
            btn_clear_app.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            endUpdate();
        } else if (status == DOWNLOADING) {
            tv_last_time.setVisibility(View.VISIBLE);
            // Only hides the buttons; the polling itself is started by the continue click through
            // startUpdate.
            ll_btn_box.setVisibility(View.INVISIBLE);
        } else if (status == DOWNLOAD_COMPLETE) {
            complete();
        }
    }

    public void setCompleteFile(File file) {
        apkFile = file;
    }

    private void complete() {
        // Drops queued ticks first, so no later tick overwrites the finished texts. The single
        // getDownloadProgress call then shows the final numbers, and the final size is set here
        // because getCurrentSpeed refreshes it only every fourth tick.
        handler.removeCallbacksAndMessages(null);
        hasComplete = true;
        getDownloadProgress();
        // Reads the state without a null check, so the downloader must still hold its state when
        // completion is signalled.
        tv_current_size.setText(formateSize(CheckUpdateDownloader.getInstance().getUpdateState().currentLength / (1024 * 1024f)) + "MB");
        tv_speed.setText("已完成");
        tv_update_title.setText("下载完成");
        tv_last_time.setVisibility(View.INVISIBLE);
        ll_btn_box.setVisibility(View.VISIBLE);
        btn_go_on.setVisibility(View.INVISIBLE);
        btn_exist.setVisibility(View.INVISIBLE);
        btn_clear_app.setVisibility(View.VISIBLE);
        btn_clear_app.setText("立即安装");
        btn_clear_app.setFocusable(true);
        btn_clear_app.setFocusableInTouchMode(true);
        btn_clear_app.requestFocus();
        // Installs automatically after 400 ms unless the user presses the button first.
        handler.postDelayed(installRunnable, 400);

        btn_clear_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the pending automatic install so a press inside the 400 ms window opens
                // the installer once, not twice.
                handler.removeCallbacks(installRunnable);
                installNow();
            }
        });
    }

    @SuppressLint("NewApi")
    private void installNow() {
        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
        } else {
            apkUri = Uri.fromFile(apkFile);
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    private void exit() {
        // A press more than 2000 ms after the last toast shows the toast again; a second press
        // within 2000 ms ends the whole process. With mExitTime at 0 the first press shows the
        // toast.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(mContext, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            System.exit(0);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only a back release after completion is taken here; otherwise default handling runs, and
        // since the dialog is not cancelable back does not close it.
        if (isShowing() && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (hasComplete) {
                exit();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (v == btn_clear_app) {
                UMEventKey.onEvent(sdkInterface, "DOWNLOAD_APP_clear_app_selected");
            } else if (v == btn_exist) {
                UMEventKey.onEvent(sdkInterface, "DOWNLOAD_APP_cancle_selected");
            } else if (v == btn_go_on) {
                UMEventKey.onEvent(sdkInterface, "DOWNLOAD_APP_go_on_selected");
            }
        }
    }

    /**
     * Implemented by the host: the exit button calls cancle and the continue button calls goOn.
     */
    public interface ComfirmCallback {
        void setting(int i);

        void cancle();

        void goOn();
    }
}
