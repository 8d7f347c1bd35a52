/*
 * Shows a full-screen, non-cancelable dialog that follows a resource download run by
 * UpdateDownloader and closes itself when it ends. Showing the dialog starts a MyHandler loop that
 * polls the downloader every 331 ms; each poll updates the total size and progress bar, and every
 * fourth poll turns three stored byte deltas into speed, remaining time and current size. When the
 * reported progress reaches 100, complete replaces the texts with a success message and dismisses
 * after one second. Dismissal clears all queued messages and reports how long the dialog was
 * shown.
 */
package com.lordalia.ysdk.window;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordalia.ysdk.R;
import com.lordalia.ysdk.bridge.SDKInterface;
import com.lordalia.ysdk.constant.UMEventKey;
import com.lordalia.ysdk.core.UpdateDownloader;
import com.lordalia.ysdk.utils.DeviceState;
import com.lordalia.ysdk.utils.Global;
import com.lordalia.ysdk.utils.LOG;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SetTextI18n")
public class DownloadPluginDialog extends Dialog {

    private static final int UPDATE_PROGRESS = 0;
    private static final int DURATION = 331;//进度刷新间隔，单位：ms
    public static final int SPEED_TIME = 3;

    private Button btn_reset, btn_exist, btn_go_on;

    private TextView tv_progress, tv_speed, tv_current_size, tv_total_size, tv_update_name, tv_last_time;

    private ProgressBar pb_progress;
    /**
     * Read by MyHandler: the poll reschedules itself only while this is not 100.
     */
    public int progress;
    /**
     * Guards complete so later polls, which keep arriving until dismissal clears them, do not run
     * it again.
     */
    private boolean hasComplete;
    private MyHandler handler;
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
    private ImageView iv_icon;
    private Context mContext;
    private SDKInterface sdkInterface;
    private long startStay;

    /**
     * Holds the dialog weakly so queued poll messages do not keep a closed dialog alive. The
     * no-argument Handler constructor binds to the looper of the thread that builds the dialog.
     */
    public static class MyHandler extends Handler {

        WeakReference<DownloadPluginDialog> dialogWeakReference;

        private MyHandler(DownloadPluginDialog dialog) {
            dialogWeakReference = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == UPDATE_PROGRESS) {
                DownloadPluginDialog dialog = dialogWeakReference.get();
                if (dialog != null) {
                    dialog.getDownloadProgress();
                    if (dialog.progress != 100) {
                        this.sendEmptyMessageDelayed(UPDATE_PROGRESS, DURATION);//按刷新间隔继续更新
                    }
                }
            }
        }
    }

    public DownloadPluginDialog(Context context) {
        super(context);
        mContext = context;
        try {
            // If the context does not implement SDKInterface the cast fails, the error is
            // swallowed and sdkInterface stays null for the event call below.
            sdkInterface = (SDKInterface) context;
        } catch (Throwable e) {

        }
        this.speeds = new ArrayList<>();
        this.currentSizes = new ArrayList<>();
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
        View view = View.inflate(context, R.layout.layout_download_plugin, null);
        setContentView(view);
        initView(view);
        // Must exist before the show and dismiss listeners run, since both use it.
        handler = new MyHandler(this);
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Polling begins only once the dialog is on screen.
                handler.sendEmptyMessage(UPDATE_PROGRESS);
                startStay = System.currentTimeMillis();
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacksAndMessages(null);
                // Milliseconds between show and dismiss, narrowed to int for the event.
                int end = (int) (System.currentTimeMillis() - startStay);
                UMEventKey.onEvent(sdkInterface, "DOWNLOAD_PLUGIN_stay_length", end);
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
        tv_last_time = (TextView) view.findViewById(R.id.tv_last_time);
        tv_update_name = (TextView) view.findViewById(R.id.tv_update_name);
        btn_reset = (Button) view.findViewById(R.id.btn_reset);
        btn_exist = (Button) view.findViewById(R.id.btn_exist);
        btn_go_on = (Button) view.findViewById(R.id.btn_go_on);
        pb_progress = (ProgressBar) view.findViewById(R.id.pb_progress);
        iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
        tv_update_name.setText(DeviceState.getAppName(mContext) + "资源（");
        Drawable icon = DeviceState.getAppIcon(mContext);
        if (icon != null)
            iv_icon.setImageDrawable(icon);
    }

    /**
     * Updates the bar and total size on every poll, while speed and current size change only when
     * getCurrentSpeed averages. Total size is bytes over 1048576, so 10485760 bytes shows as
     * "/10.00MB".
     */
    public void getDownloadProgress() {
        UpdateDownloader.UpdateState updateState = UpdateDownloader.getInstance().getUpdateState();
        int i = updateState.buildProgressInt();
        LOG.i("progress", i + "");
        getCurrentSpeed(updateState);
        float fileLength = updateState.fileLength / (1024 * 1024f);
        tv_total_size.setText("/" + formateSize(fileLength) + "MB");
        pb_progress.setProgress(updateState.buildProgressInt());
        if (updateState.buildProgressInt() == 100 && !hasComplete) {
            complete();
        }
    }

    /**
     * Stores one delta per poll; on the poll after three are stored it averages them, clears the
     * list and drops that poll's own delta. Example: three deltas of 1048576 bytes give 1024 KB
     * per tick, divided by 331 ms and times 1000 is about 3093.66 KB/s, above 1024, so it shows as
     * "3.02MB/s".
     */
    private void getCurrentSpeed(UpdateDownloader.UpdateState updateState) {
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
            String speedText;
            float speed = (preSize / 1024);
            speed = (speed / DURATION) * 1000;//每秒下载的速度,单位：kb/s
            if (speed > 1024) {
                speedText = formateSize(speed / 1024) + "MB/s";
            } else {
                speedText = formateSize(speed) + "KB/s";
            }
            tv_speed.setText(speedText);
            // Bytes left converted to KB and divided by KB/s gives seconds. Example: 5120000 bytes
            // left at 1000 KB/s is 5 s. No bytes in the window keeps the last estimate.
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
     * The int cast drops the fraction, so 9.8 seconds is passed on as 9.
     */
    private void setLastTime(float lastTime) {
        tv_last_time.setText("预计还需要" + Global.lastTime((int) lastTime));
        LOG.i("剩余时间", lastTime + "");
    }

    /**
     * Only switches the texts; the poll loop keeps running until the delayed dismiss fires and the
     * dismiss listener clears the handler's queue.
     */
    private void complete() {
        hasComplete = true;
        tv_current_size.setText("更新成功");
        tv_last_time.setVisibility(View.INVISIBLE);
        tv_speed.setVisibility(View.INVISIBLE);
        tv_total_size.setVisibility(View.GONE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the same handler after 1000 ms, so the success text stays visible for
                // one second.
                dismiss();
            }
        }, 1000);
    }

    /**
     * The "0.00" pattern keeps two decimals and at least one integer digit, so 0.5 becomes "0.50".
     */
    private String formateSize(float f) {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");//设置保留两位小数
        return decimalFormat.format(f);//格式化小数
    }
}
