/*
 * Shows a splash image for DURATION milliseconds and then hands over to a main screen that the
 * subclass chooses. onCreate reads the app id from ApiConstant and the channel from ChannelUtils
 * before building the image view, because the folder path and the SplashLoader call both depend on
 * them. The image comes from a folder named channel plus app id, under internal or external
 * storage. A Runnable posted on the view calls toMainActivity and finishes; onDestroy removes it,
 * and the back key does nothing.
 */
package com.lordalia.ysdk.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.lordalia.ysdk.R;
import com.lordalia.ysdk.business.SplashLoader;
import com.lordalia.ysdk.constant.ApiConstant;
import com.lordalia.ysdk.utils.ChannelUtils;

import java.io.File;

public abstract class SplashScreen2Activity extends Activity {

    /**
     * Delay in milliseconds, the unit postDelayed takes.
     */
    private static final int DURATION = 4000;
    private ImageView iv_splash_view;
    private String mAppId, mChannel;
    private Runnable toMainRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        mAppId = String.valueOf(ApiConstant.getAppid(this)); // 线上应用id
        mChannel = ChannelUtils.getXiaoYSDKChannel(this); // 线上渠道
        // Must run after mAppId and mChannel are set, because useInteriorStorage calls
        // mChannel.equals whenever external storage is mounted.
        initSplashImageView();
    }

    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    private void initSplashImageView() {
        iv_splash_view = (ImageView) findViewById(R.id.iv_splash_view);

        // 加载启动图
        SplashLoader splashLoader = SplashLoader.getInstance(this, getSpViewExtPath(this));
        splashLoader.setImage(iv_splash_view, String.valueOf(mAppId), mChannel);

        // DURATION结束使用主activity
        toMainRunnable = new Runnable() {
            @Override
            public void run() {
                toMainActivity();
                finish();
            }
        };
        iv_splash_view.postDelayed(toMainRunnable, DURATION);
    }

    @Override
    protected void onDestroy() {
        // 销毁(如旋转重建)后不再跳转
        iv_splash_view.removeCallbacks(toMainRunnable);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * 是否使用内部存储空间；返回true使用内部存储空间
     */
    public boolean useInteriorStorage() {
        // 默认使用外部储存，如需强制使用内部存储空间，请在子类覆写这个方法，并返回true
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && !mChannel.equals("tianhua")) {
            // External storage is used only when it is mounted and the channel is not "tianhua";
            // every other case falls back to internal storage.
            return false;
        }
        return true;
    }

    /**
     * 获取启动图片存储地址
     */
    public String getSpViewExtPath(Context context) {
        String defStoragePath = null;
        if (useInteriorStorage()) {
            defStoragePath = context.getFilesDir().getAbsolutePath();
        } else {
            defStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        // No separator is placed between channel and id: channel "abc" with id 123 gives
        // <root>/abc123.
        defStoragePath = defStoragePath + File.separator + mChannel + mAppId;
        return defStoragePath;
    }

    public abstract void toMainActivity();
}
