/*
 * Contract a plugin implements so it can be handed test messages, the TV flag, WeChat login
 * replies, scan requests, third-party payment results, and Activity lifecycle and result events.
 */
package com.lordalia.ysdk.bridge;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface PluginInterface {
    /**
     * 测试是否是启动插件
     *
     * @param msg
     */
    void test(String msg);

    /**
     * 设置是否为tv版本
     *
     * @param isTv
     */
    void setIsTvOpt(boolean isTv);

    /**
     * Takes the raw WeChat SDK response, so implementations see its error code and, for auth
     * replies, the code field.
     */
    void requsetWxLoginInfo(Context context, BaseResp resp);

    /**
     * 启动扫码
     */
    void startScanner(String... params);

    /**
     * 第三方商家支付完成
     *
     * @param orderID
     * @param payType
     * @param isOK
     */
    void thirdPayComplete(String orderID, String payType, boolean isOK);

    void onResume(Context activity);

    void onPause(Context activity);

    void onStart(Context activity);

    void onStop(Context activity);

    void onDestroy(Context activity);

    void onKillProcess(Context activity);

    void onActivityResult(int requestCode, int resultCode, Intent data);

}
