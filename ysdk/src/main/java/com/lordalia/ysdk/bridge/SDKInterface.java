package com.lordalia.ysdk.bridge;

import java.util.Map;
import java.util.Observable;

/**
 * 第三方应用SDK接口
 *
 */
public interface SDKInterface {

    /**
     * @param status
     * @param userID
     * @param rToken
     * @param isWap
     * @param others
     */
    void loginCompleted(int status, String userID, String rToken,
                        int isWap, int others);

    /**
     * @param status
     * @param accessKey
     */
    void loginFailed(int status, String accessKey);

    /**
     * @param type
     * @param accessToken
     * @param future
     * @param expiresInSec validTime
     * @param activeTime
     * @param isRegiste
     * @param others
     */
    void thirdLogin(int type, String accessToken,
                    int future, int expiresInSec, int activeTime,
                    String isRegiste, String others);

    /**
     * 第三方商家登录完成, 调用这个方法
     */
    void thirdLoginComplete(boolean isOk);

    /**
     * 登出
     */
    void logout();


    /**
     * 登出成功后调用
     */
    void logoutSuccess();

    /**
     * 登出失败后调用
     */
    void logoutFailed();

    /**
     * 退出
     */
    void onExit();

    /**
     * 支付结果回调
     *
     * @param statusCode
     * @param payType
     * @param others
     */
    void payCallBack(int statusCode, int payType, String others);

    /**
     * 事件统计
     *
     * @return
     */
    Observable getEventObservable();


    /**
     * Reports an event by category, action, string params and an int value. getEventObservable is
     * the separate observer channel for event statistics.
     */
    void onEventValue(String category, String action, Map<String, String> params, int value);

    /**
     * 插件传递信息
     *
     * @param msg
     */
    void onPluginMessage(String msg);
}
