/*
 * Activity for Robolectric tests that answers SDKInterface by adding a short text to calls for
 * each callback, so assertions can compare the exact sequence. Each text keeps only some of the
 * arguments, and the others are dropped, so tests can't check them. getEventObservable is the one
 * method that records nothing; it hands back SDKCore's shared observable, whose observers
 * SdkTestSupport clears between tests.
 */
package com.lordalia.ysdk;

import android.app.Activity;

import com.lordalia.ysdk.bridge.SDKInterface;
import com.lordalia.ysdk.core.SDKCore;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;

/** A game's activity as the SDK sees it: every SDKInterface call is recorded in order. */
public class GameActivity extends Activity implements SDKInterface {
    /**
     * A CopyOnWriteArrayList lets callbacks on other threads append while the test thread reads or
     * iterates the list.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    @Override
    public void loginCompleted(int status, String userID, String rToken, int isWap, int others) {
        // Keeps only the status and the user ID, for example "loginCompleted 1 u1".
        calls.add("loginCompleted " + status + " " + userID);
    }

    @Override
    public void loginFailed(int status, String accessKey) {
        calls.add("loginFailed " + status);
    }

    @Override
    public void thirdLogin(int type, String accessToken, int future, int expiresInSec, int activeTime,
                           String isRegiste, String others) {
        // Only the access token is recorded; the type, expiry and other values are dropped.
        calls.add("thirdLogin " + accessToken);
    }

    @Override
    public void thirdLoginComplete(boolean isOk) {
        calls.add("thirdLoginComplete " + isOk);
    }

    @Override
    public void logout() {
        calls.add("logout");
    }

    @Override
    public void logoutSuccess() {
        calls.add("logoutSuccess");
    }

    @Override
    public void logoutFailed() {
        calls.add("logoutFailed");
    }

    @Override
    public void onExit() {
        calls.add("onExit");
    }

    @Override
    public void payCallBack(int statusCode, int payType, String others) {
        // Records the status code and others but not payType, for example "payCallBack 0 order-9".
        calls.add("payCallBack " + statusCode + " " + others);
    }

    @Override
    public Observable getEventObservable() {
        return SDKCore.getEventObservable();
    }

    @Override
    public void onEventValue(String category, String action, Map<String, String> params, int value) {
        // Keeps the category and the value; the action and the params map are not recorded.
        calls.add("onEventValue " + category + " " + value);
    }

    @Override
    public void onPluginMessage(String msg) {
        // The whole message is kept, so tests can match it exactly.
        calls.add("onPluginMessage " + msg);
    }
}
