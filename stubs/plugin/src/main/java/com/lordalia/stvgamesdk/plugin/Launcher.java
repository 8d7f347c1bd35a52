/*
 * launch must run first: it stores the application context that getVersion needs, takes the
 * Observable from others[0] and the SDKInterface from others[1] (or else the activity), and
 * registers one observer. Each published event is a JSON string whose eventName picks the answer
 * sent back through that interface; unknown names are only recorded, and unparsable ones are
 * printed. A login also triggers CheckUpdate's per-login app check. The returned Plugin only
 * records host calls, and releaseSDK detaches the observer, so later events go unanswered.
 */
package com.lordalia.stvgamesdk.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lordalia.ysdk.bridge.LaunchParameter;
import com.lordalia.ysdk.bridge.PluginInterface;
import com.lordalia.ysdk.bridge.SDKInterface;
import com.lordalia.ysdk.core.CheckUpdate;
import com.lordalia.ysdk.core.SDKCore;
import com.lordalia.ysdk.utils.Global;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK plugin that plugin.dat carries, which is not to be had: it observes the
 * host's event observable and answers through the game's SDKInterface. Sign-in is a plain guest
 * sign-in made on this device; pay always answers unpaid. What it received is kept in the public
 * lists for the caller to read.
 */
public class Launcher {
    public static final int LOGIN_OK = 1;
    public static final int PAY_UNPAID = 0;
    /** Events from the game, in order: "eventName" or "eventName data". */
    public static final List<String> received = new CopyOnWriteArrayList<>();
    /** The host's calls into the plugin, in order. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    private static final String GUEST = "guest-" + UUID.randomUUID().toString().substring(0, 8);
    private static Context context;
    private static Observable observable;
    private static Observer observer;

    public static PluginInterface launch(LaunchParameter parameter) {
        final Activity activity = parameter.getActivity();
        context = activity.getApplicationContext();
        Object[] others = parameter.getOthers();
        final SDKInterface game = (SDKInterface) (others[1] != null ? others[1] : activity);
        observable = (Observable) others[0];
        observer = new Observer() {
            @Override
            public void update(Observable o, Object data) {
                onEvent(activity, game, (String) data);
            }
        };
        observable.addObserver(observer);
        return new Plugin();
    }

    private static void onEvent(Activity activity, SDKInterface game, String json) {
        try {
            JSONObject event = new JSONObject(json);
            String name = event.getString("eventName");
            Object data = event.opt("data");
            received.add(data == null ? name : name + " " + data);
            switch (name) {
                case "userLogin":
                    game.loginCompleted(LOGIN_OK, GUEST, UUID.randomUUID().toString(), 0, 0);
                    CheckUpdate.getInstance().check(activity);
                    break;
                case "userLogout":
                    SDKCore.logout();
                    game.logoutSuccess();
                    break;
                case "UserLogoutBySdkEvent":
                    game.logout();
                    break;
                case "LogoutEventExit":
                    game.onExit();
                    break;
                case "ThirdLoginEvent":
                    game.thirdLoginComplete(true);
                    break;
                case "StvPayEvent":
                    JSONObject pay = (JSONObject) data;
                    game.payCallBack(PAY_UNPAID, pay.optInt("payType"), pay.optString("orderId"));
                    break;
                default:
                    // scene changes and game accounts are only kept
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The sdk_version of the unpacked plugin. */
    public static String getVersion() {
        Properties cfg = new Properties();
        try (FileInputStream in = new FileInputStream(Global.cfgFile(context))) {
            cfg.load(in);
        } catch (IOException e) {
            return null;
        }
        return cfg.getProperty("sdk_version");
    }

    public static void releaseSDK() {
        calls.add("releaseSDK");
        if (observable != null) {
            observable.deleteObserver(observer);
        }
    }

    private static class Plugin implements PluginInterface {
        private static void call(Object... args) {
            calls.add(Arrays.toString(args));
        }

        @Override
        public void test(String msg) {
            call("test", msg);
        }

        @Override
        public void setIsTvOpt(boolean isTv) {
            call("setIsTvOpt", isTv);
        }

        @Override
        public void requsetWxLoginInfo(Context context, BaseResp resp) {
            call("requsetWxLoginInfo", ((SendAuth.Resp) resp).code);
        }

        @Override
        public void startScanner(String... params) {
            call("startScanner", Arrays.toString(params));
        }

        @Override
        public void thirdPayComplete(String orderID, String payType, boolean isOK) {
            call("thirdPayComplete", orderID, payType, isOK);
        }

        @Override
        public void onResume(Context activity) {
            call("onResume");
        }

        @Override
        public void onPause(Context activity) {
            call("onPause");
        }

        @Override
        public void onStart(Context activity) {
            call("onStart");
        }

        @Override
        public void onStop(Context activity) {
            call("onStop");
        }

        @Override
        public void onDestroy(Context activity) {
            call("onDestroy");
        }

        @Override
        public void onKillProcess(Context activity) {
            call("onKillProcess");
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            call("onActivityResult", requestCode, resultCode);
        }
    }
}
