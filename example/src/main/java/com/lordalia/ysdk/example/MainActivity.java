/*
 * The example game's activity starts the SDK with SDKCore.main in onCreate and forwards each
 * lifecycle step and activity result to SdkHelper. As the SDKInterface, it prints login, logout,
 * payment, exit and plugin callbacks. Only event observation and onEventValue are passed on to the
 * SDKCallback, whose own callback overrides do nothing. The launched flag records that the SDK
 * launch completed.
 */
package com.lordalia.ysdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lordalia.ysdk.bridge.LaunchParameter;
import com.lordalia.ysdk.bridge.SDKInterface;
import com.lordalia.ysdk.business.SDKCallback;
import com.lordalia.ysdk.business.SdkHelper;
import com.lordalia.ysdk.core.SDKCore;

import java.util.Map;
import java.util.Observable;

/**
 * The game's main activity: it loads the SDK, forwards its lifecycle and answers the SDK's calls
 * (each printed as "SDK -> ..."). The SDKCallback supplies the statistics and event defaults.
 */
public class MainActivity extends Activity implements SDKInterface {
    /**
     * The SDKInterface methods below print the SDK's answers. This object serves
     * getEventObservable and onEventValue, and its own callback overrides are empty.
     */
    private final SDKCallback callback = new SDKCallback(this) {
        public void loginCompleted(int status, String userID, String rToken, int isWap, int others) {
        }

        public void loginFailed(int status, String accessKey) {
        }

        public void logoutSuccess() {
        }

        public void logoutFailed() {
        }

        public void onExit() {
        }

        public void payCallBack(int statusCode, int payType, String others) {
        }

        public void onPluginMessage(String msg) {
        }
    };
    /**
     * Set by the launch listener; ExampleGame polls it to know the plugin has launched.
     */
    public boolean launched;

    private static void print(String line) {
        System.out.println("SDK -> " + line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The LaunchParameter carries this activity, and onComplete or onFail reports how the
        // launch ended.
        SDKCore.main(new LaunchParameter(this), new SDKCore.LaunchListener() {
            @Override
            public void onComplete() {
                launched = true;
                print("launch complete, plugin version " + SDKCore.getVersion());
            }

            @Override
            public void onFail() {
                print("launch failed");
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each forward runs after super, so the framework step is already done when SdkHelper sees
        // it.
        SdkHelper.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SdkHelper.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SdkHelper.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SdkHelper.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SdkHelper.onDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities the SDK started come back here and are passed to SdkHelper.
        SdkHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back does not finish the activity by itself. SdkHelper.exit(1)
        // leads to onExit, which finishes it, as ExampleGame's wait on isFinishing relies on.
        SdkHelper.exit(1);
    }

    @Override
    public void loginCompleted(int status, String userID, String rToken, int isWap, int others) {
        print("loginCompleted status=" + status + " user=" + userID);
    }

    @Override
    public void loginFailed(int status, String accessKey) {
        print("loginFailed status=" + status);
    }

    @Override
    public void thirdLogin(int type, String accessToken, int future, int expiresInSec, int activeTime,
                           String isRegiste, String others) {
        print("thirdLogin " + accessToken);
    }

    @Override
    public void thirdLoginComplete(boolean isOk) {
        print("thirdLoginComplete " + isOk);
    }

    @Override
    public void logout() {
        print("logout");
    }

    @Override
    public void logoutSuccess() {
        print("logoutSuccess");
    }

    @Override
    public void logoutFailed() {
        print("logoutFailed");
    }

    @Override
    public void onExit() {
        print("onExit");
        // The only place this activity finishes itself.
        finish();
    }

    @Override
    public void payCallBack(int statusCode, int payType, String others) {
        // The others string is printed as the order.
        print("payCallBack status=" + statusCode + " order=" + others);
    }

    @Override
    public Observable getEventObservable() {
        return callback.getEventObservable();
    }

    @Override
    public void onEventValue(String category, String action, Map<String, String> params, int value) {
        print("onEventValue " + category + " " + value);
        // Prints first, then lets SDKCallback handle the event as well.
        callback.onEventValue(category, action, params, value);
    }

    @Override
    public void onPluginMessage(String msg) {
        print("onPluginMessage " + msg);
    }
}
