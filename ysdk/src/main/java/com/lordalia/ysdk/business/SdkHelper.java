/*
 * Static facade the game calls into the SDK. Most actions (login, logout, exit, third-party login,
 * scene change, payment, game account) wrap a payload in a BaseEvent with a fixed event name,
 * serialise it to JSON with GsonUtil and pass the string to SDKCore.sendEvent, so receivers
 * dispatch on the name. Lifecycle and activity-result calls go to SDKCore's plugin interface only
 * when one is present. Any Throwable from the plugin is caught and logged, so a plugin failure
 * never reaches the caller. init must run once at startup to start Umeng, Bugly and TalkingData,
 * all tagged with the same channel.
 */
package com.lordalia.ysdk.business;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lordalia.ysdk.constant.ApiConstant;
import com.lordalia.ysdk.core.SDKCore;
import com.lordalia.ysdk.model.BaseEvent;
import com.lordalia.ysdk.model.GameAccount;
import com.lordalia.ysdk.model.LoginInfo;
import com.lordalia.ysdk.model.PayInfos;
import com.lordalia.ysdk.model.ThirdLogin;
import com.lordalia.ysdk.utils.ChannelUtils;
import com.lordalia.ysdk.utils.GsonUtil;
import com.lordalia.ysdk.utils.LOG;
import com.lordalia.ysdk.utils.PreferenceUitl;
import com.lordalia.ysdk.utils.TVOptionUtil;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tendcloud.tenddata.TalkingDataGA;
import com.umeng.analytics.MobclickAgent;

public class SdkHelper {
    public static final String TAG = "SdkHelper";

    /**
     * 登录
     */
    public static void doLogin() {
        // No data is set, so the serialised event carries only its name and the LoginInfo type
        // parameter stays empty.
        BaseEvent<LoginInfo> baseEvent = new BaseEvent();
        baseEvent.setEventName("userLogin");
        String data = GsonUtil.bean2Json(baseEvent);
        SDKCore.sendEvent(data);
    }

    /**
     * 注销
     */

    public static void logout() {
        BaseEvent baseEvent = new BaseEvent();
        baseEvent.setEventName("userLogout");
        String data = GsonUtil.bean2Json(baseEvent);
        SDKCore.sendEvent(data);
    }

    /**
     * 由sdk内部注销，为了该通知游戏方
     */
    public static void userLogoutBySdk() {
        // The event name differs from logout's, so the game can tell a logout the SDK started from
        // one it requested itself.
        BaseEvent baseEvent = new BaseEvent();
        baseEvent.setEventName("UserLogoutBySdkEvent");
        String data = GsonUtil.bean2Json(baseEvent);
        SDKCore.sendEvent(data);
    }

    /**
     * 退出游戏
     *
     * @param orgin 调用来源
     */
    public static void exit(int orgin) {
        // orgin is sent as the event's data so the receiver can tell which caller asked to exit.
        BaseEvent<Integer> baseEvent = new BaseEvent<>();
        baseEvent.setData(orgin);
        baseEvent.setEventName("LogoutEventExit");
        String data = GsonUtil.bean2Json(baseEvent);
        SDKCore.sendEvent(data);
    }

    /**
     * 第三方登录
     *
     * @param account       用户账号
     * @param accessToken
     */
    public static void doThirdLogin(String account, String accessToken) {
        // The account and token are copied into a ThirdLogin and become the data field of the JSON
        // sent to SDKCore.
        BaseEvent<ThirdLogin> baseEvent = new BaseEvent<>();
        ThirdLogin thirdLogin = new ThirdLogin();
        thirdLogin.setAccount(account);
        thirdLogin.setAccessToken(accessToken);
        baseEvent.setData(thirdLogin);
        baseEvent.setEventName("ThirdLoginEvent");
        String data = GsonUtil.bean2Json(baseEvent);
        LOG.i("doThirdLogin:", data);
        SDKCore.sendEvent(data);
    }

    /**
     * 场景改变时调用
     *
     * @param scene  当前场景
     */
    public static void onSceneChange(String scene) {
        BaseEvent<String> baseEvent = new BaseEvent<>();
        baseEvent.setEventName("OnSceneChangeEvent");
        baseEvent.setData(scene);
        String data = GsonUtil.bean2Json(baseEvent);
        SDKCore.sendEvent(data);
    }

    /**
     * Passes a WeChat login response on to the plugin, and does nothing when no plugin is loaded.
     */
    public static void requsetWxLoginInfo(Context context, BaseResp baseResp) {
        try {
            if (SDKCore.getPluginInterface() != null) {
                SDKCore.getPluginInterface().requsetWxLoginInfo(context, baseResp);
            }
        } catch (Throwable e) {
            LOG.i("Library requsetWxLoginInfo", "异常：" + e.getMessage());
        }
    }

    /**
     * The class names are forwarded unchanged as varargs, and a call with no arguments forwards an
     * empty array.
     */
    public static void startScanner(String... clazz) {
        try {
            if (SDKCore.getPluginInterface() != null) {
                SDKCore.getPluginInterface().startScanner(clazz);
            }
        } catch (Throwable e) {
            LOG.i("wj", "开启二维码异常");
        }
    }

    /**
     * 调用支付页面
     *
     * @param gameOrderId 游戏订单号
     * @param goodsId     产品id
     * @param price       金额
     * @param cpUrl       游戏回调地址
     * @param description 商品描述
     */
    public static void xiaoyPay(String gameOrderId, String goodsId, String price, String cpUrl, String description) {
        // Delegates with an empty backup, so the attach field is an empty string rather than null.
        xiaoyPay(gameOrderId, goodsId, price, cpUrl, description, "");
    }

    /**
     * 调用支付页面
     *
     * @param gameOrderId 游戏订单号
     * @param goodsId     商品ID
     * @param price       金额
     * @param cpUrl       游戏回调地址
     * @param description 描述
     * @param backup      附加信息
     */
    public static void xiaoyPay(String gameOrderId, String goodsId, String price, String cpUrl, String description, String backup) {
        BaseEvent<PayInfos> baseEvent = new BaseEvent<>();
        PayInfos payInfos = new PayInfos();
        baseEvent.setEventName("StvPayEvent");
        payInfos.setOrderId(gameOrderId);
        // The device type comes from the static TVOptionUtil.isTvOpt flag as it stands at the
        // moment of the call.
        if (TVOptionUtil.isTvOpt) {
            payInfos.setTvOrPhone("TV");
        } else {
            payInfos.setTvOrPhone("Phone");
        }
        // Double.valueOf turns "6.00" into 6.0. A non-numeric price such as "6元" throws
        // NumberFormatException, and a null price throws NullPointerException, both before any
        // event is sent.
        payInfos.setTotalFee(Double.valueOf(price));
        // description fills both the detail and the body fields.
        payInfos.setDetail(description);
        payInfos.setBody(description);
        payInfos.setNotifyUrl(cpUrl);
        // The CP name is a fixed string, not taken from any argument.
        payInfos.setCpName("示例游戏");
        payInfos.setAttach(backup);
        payInfos.setGoodsId(goodsId);
        baseEvent.setData(payInfos);
        String data = GsonUtil.bean2Json(baseEvent);
        SDKCore.sendEvent(data);
    }

    /**
     * 设置GameAccount
     *
     * @param gameAccount
     */
    public static void setGameAccount(GameAccount gameAccount) {
        // A null account returns at once, so no event is sent.
        if (gameAccount == null) return;
        BaseEvent<GameAccount> baseEvent = new BaseEvent<>();
        baseEvent.setEventName("GameAccountEvent");
        baseEvent.setData(gameAccount);
        String data = GsonUtil.bean2Json(baseEvent);
        LOG.i("SdkHelper","gameAccount:"+data);
        SDKCore.sendEvent(data);
    }

    /**
     * 该方法是app onResume时调用的，可以不考虑游戏的接入方式调用次方法
     */
    public static void onResume(Context context) {
        // Umeng session tracking runs outside the try, so it runs even without a plugin and any
        // exception it throws reaches the caller.
        MobclickAgent.onResume(context);
        try {
            if (SDKCore.getPluginInterface() != null) {
                SDKCore.getPluginInterface().onResume(context);
            }
        } catch (Throwable e) {
            LOG.i("SdkHelper", "onResume error");
        }
    }

    /**
     * 该方法是app onPause时调用的，可以不考虑游戏的接入方式调用次方法
     */

    public static void onPause(Context context) {
        MobclickAgent.onPause(context);
        try {
            if (SDKCore.getPluginInterface() != null) {
                SDKCore.getPluginInterface().onPause(context);
            }
        } catch (Throwable e) {
            LOG.i("SdkHelper", "onPause error");
        }
    }

    /**
     * 该方法是app onStart时调用的，可以不考虑游戏的接入方式调用次方法
     * @param context
     */

    public static void onStart(Context context) {
        // Unlike onResume, onPause and onKillProcess, this only forwards to the plugin and reports
        // nothing to Umeng.
        try {
            if (SDKCore.getPluginInterface() != null) {
                SDKCore.getPluginInterface().onStart(context);
            }
        } catch (Throwable e) {
            LOG.i("SdkHelper", "onStart error");
        }
    }

    /**
     * 该方法是app onStop时调用的，可以不考虑游戏的接入方式调用次方法
     * @param context
     */

    public static void onStop(Context context) {
        try {
            if (SDKCore.getPluginInterface() != null) {
                SDKCore.getPluginInterface().onStop(context);
            }
        } catch (Throwable e) {
            LOG.i("SdkHelper", "onStop error");
        }
    }


    /***
     * 该方法是app onDestory时调用的，可以不考虑游戏的接入方式调用次方法
     * @param context
     */
    public static void onDestroy(Context context) {
        try {
            if (SDKCore.getPluginInterface() != null) {
                SDKCore.getPluginInterface().onDestroy(context);
            }
        } catch (Throwable e) {
            LOG.i("SdkHelper", "onDestroy error");
        }
    }

    public static void onKillProcess(Context context) {
        // Umeng is notified first, so it runs whatever the plugin call does afterwards.
        MobclickAgent.onKillProcess(context);
        try {
            if (SDKCore.getPluginInterface() != null) {
                SDKCore.getPluginInterface().onKillProcess(context);
            }
        } catch (Throwable e) {
            LOG.i("SdkHelper", "onKillProcess error");
        }
    }

    /**
     * login时使用
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing is returned, so the caller cannot learn whether the plugin handled the result.
        try {
            if (SDKCore.getPluginInterface() != null) {
                SDKCore.getPluginInterface().onActivityResult(requestCode, resultCode, data);
            }
        } catch (Throwable e) {
            LOG.i("SdkHelper", "onActivityResult error");
        }
    }

    /**
     * Each initialiser reads its own app id from ApiConstant and the same channel from
     * ChannelUtils, so all three services report under one channel.
     */
    public static void init(Context context) {
        initUMen(context);
        initBugly(context);
        initTalkingData(context);

    }

    /**
     * 初始化统计
     */
    private static void initUMen(Context context) {
        String appid = ApiConstant.getUmevenAppid(context);
        LOG.i("SdkHelper", "UMen:" + appid);
        String channel = ChannelUtils.getXiaoYSDKChannel(context.getApplicationContext());
        LOG.i("wj", "MobclickAgent:" + channel);
        MobclickAgent.UMAnalyticsConfig umAnalyticsConfig = new MobclickAgent.UMAnalyticsConfig(context, appid, channel);
        MobclickAgent.startWithConfigure(umAnalyticsConfig);
    }

    /**
     * 初始化bugly
     */
    private static void initBugly(Context context) {
        String appid = ApiConstant.getBuglyAppid(context);
        LOG.i("SdkHelper", "Bugly:" + appid);
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context.getApplicationContext());
        strategy.setAppChannel(ChannelUtils.getXiaoYSDKChannel(context.getApplicationContext()));
        // The third argument is Bugly's debug flag, passed as true here.
        CrashReport.initCrashReport(context.getApplicationContext(), appid, true, strategy);
    }

    private static void initTalkingData(Context context) {
        String appId = ApiConstant.getTalkingDataAppid(context);
        LOG.i("SdkHelper", "TalkingData:" + appId);
        TalkingDataGA.init(context.getApplicationContext(), appId, ChannelUtils.getXiaoYSDKChannel(context.getApplicationContext()));
    }

    /**
     * 创建角色成功后发送
     *
     * @param context
     * @param result
     */
    public static void setRoleCreateInfo(Context context, GameAccount result) {
        // result.toString() throws NullPointerException for a null account, before anything is
        // stored or broadcast.
        Log.d(TAG, "发送数据" + result.toString());
        Intent intent = new Intent();
        String data = GsonUtil.bean2Json(result);
        // A JSON copy is kept in preferences under createResult. The Intent carries the object
        // itself, so GameAccount must be Serializable or Parcelable for this to compile.
        PreferenceUitl.getInstance(context).saveString("createResult",data);
        intent.putExtra("createResult", result);
        intent.setAction("com.lordalia.ysdk.GameAccount");
        // setPackage limits delivery to receivers inside the app's own package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        Log.d(TAG, "发送数据完成");
    }


}
