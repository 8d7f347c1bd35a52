/*
 * Receives WeChat login replies in an Activity. On creation, and again on each new intent, it
 * hands the intent to an IWXAPI built with the app's WeChat id, and that API calls back onResp. A
 * successful reply goes to SdkHelper when SDKCore.pluginInterface is set; otherwise its auth code
 * goes to the static listener. Cancel, deny and other errors show a toast and give the listener
 * "-1". The activity finishes in every branch, so it stays open only while one reply is handled.
 */
package com.lordalia.ysdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lordalia.ysdk.business.SdkHelper;
import com.lordalia.ysdk.constant.ApiConstant;
import com.lordalia.ysdk.core.SDKCore;
import com.lordalia.ysdk.utils.LOG;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 授权中间Activity
 */
public class WXBaseActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Built in onCreate and reused by onNewIntent, which Android only delivers to an instance that
     * is already created.
     */
    private IWXAPI api;
    private BaseResp resp = null;

    /**
     * 微信登陆监听
     */
    private static WXLoginLisntener mWxLoginLsn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, ApiConstant.getWeiChatAppId(this), false);
        api.handleIntent(getIntent(), this);
    }

    public void onReq(BaseReq req) {
    }

    public void onResp(BaseResp resp) {
        String result = "";
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                LOG.i("SDKCore.requsetWxLoginInfo", "requsetWxLoginInfo11");
                if (SDKCore.pluginInterface != null) {
                    SdkHelper.requsetWxLoginInfo(this, resp);
                    LOG.i("SDKCore.requsetWxLoginInfo", "requsetWxLoginInfo22");
                } else {
                    // Reached only when no plugin is set. The cast needs the reply to be a
                    // SendAuth.Resp, the reply type of an auth request.
                    String code = ((SendAuth.Resp) resp).code;
                    if (null != mWxLoginLsn) {
                        mWxLoginLsn.onWxLoginCompleted(true, code);
                    }
                }
                this.finish();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "取消授权";
                Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
                if (null != mWxLoginLsn) {
                    // The listener can tell this outcome from success only by the "-1" code,
                    // because the first argument is true here as well.
                    mWxLoginLsn.onWxLoginCompleted(true, "-1");
                }
                this.finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "授权失败";
                Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
                if (null != mWxLoginLsn) {
                    mWxLoginLsn.onWxLoginCompleted(true, "-1");
                }
                this.finish();
                break;
            default:
                result = "登录失败，请重试";
                Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
                if (null != mWxLoginLsn) {
                    mWxLoginLsn.onWxLoginCompleted(true, "-1");
                }
                this.finish();
                break;
        }
    }

    /**
     * 监听回调到activity里面的结果
     *
     * @param l
     */
    public static void setWXLoginLisntener(WXLoginLisntener l) {
        // Static, so one listener serves every instance of this activity until it is replaced;
        // passing null stops the callbacks.
        mWxLoginLsn = l;
    }

    public interface WXLoginLisntener {
        void onWxLoginCompleted(boolean success, String code);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this reply rather than the intent that
        // created the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
        finish();
    }
}
