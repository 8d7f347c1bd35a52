/*
 * Checks what SdkHelper and SDKCallback pass on. Lifecycle and activity-result calls reach
 * SDKCore.pluginInterface in order; setRoleCreateInfo stores the role as JSON and broadcasts it to
 * the app's own package; and SDKCallback sends statistics to TalkingData, except for timed events.
 * pluginInterface is a static field shared with other tests, so tearDown clears it.
 */
package com.lordalia.ysdk.business;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lordalia.ysdk.GameActivity;
import com.lordalia.ysdk.bridge.PluginInterface;
import com.lordalia.ysdk.constant.UMEventKey;
import com.lordalia.ysdk.core.SDKCore;
import com.lordalia.ysdk.model.GameAccount;
import com.lordalia.ysdk.utils.PreferenceUitl;
import com.tendcloud.tenddata.TalkingDataGA;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SdkHelperTest {

    @After
    public void tearDown() {
        SDKCore.pluginInterface = null;
    }

    @Test
    public void lifecycleAndResultsReachThePlugin() {
        final List<String> calls = new ArrayList<>();
        // A dynamic proxy records each PluginInterface method name, adds the request and result
        // codes for onActivityResult, and returns null for every call.
        SDKCore.pluginInterface = (PluginInterface) Proxy.newProxyInstance(PluginInterface.class.getClassLoader(),
                new Class<?>[]{PluginInterface.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (method.getName().equals("onActivityResult") ? args[0] + "," + args[1] : ""));
                    return null;
                });
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        SdkHelper.onResume(activity);
        SdkHelper.onPause(activity);
        SdkHelper.onStart(activity);
        SdkHelper.onStop(activity);
        SdkHelper.onDestroy(activity);
        SdkHelper.onKillProcess(activity);
        // Recorded as "onActivityResult7,-1", because the proxy appends the first two arguments
        // with a comma between them.
        SdkHelper.onActivityResult(7, -1, new Intent());

        assertEquals(Arrays.asList("onResume", "onPause", "onStart", "onStop", "onDestroy", "onKillProcess",
                "onActivityResult7,-1"), calls);
    }

    @Test
    public void createdRoleIsSavedAndBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the singleton makes PreferenceUitl open its file from this test's application.
        ReflectionHelpers.setStaticField(PreferenceUitl.class, "instance", null);
        GameAccount account = new GameAccount("r1", "Hero", "s1", 10);

        SdkHelper.setRoleCreateInfo(app, account);

        // Gson writes fields in declaration order, so the stored JSON follows GameAccount's field
        // order, with roleLevel as a number.
        assertEquals("{\"roleId\":\"r1\",\"roleName\":\"Hero\",\"serverId\":\"s1\",\"roleLevel\":10}",
                app.getSharedPreferences(PreferenceUitl.PREFERENCE_NAME, 0).getString("createResult", null));
        // The role broadcast is the first intent the app sent.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.lordalia.ysdk.GameAccount", sent.getAction());
        assertEquals("only the game's own receivers get it", app.getPackageName(), sent.getPackage());
        // Compared through toString because GameAccount defines no equals.
        assertEquals(account.toString(), sent.getSerializableExtra("createResult").toString());
    }

    @Test
    public void pluginStatisticsTakeTheUmengAndTalkingDataBranches() {
        // Anonymous subclass with empty callbacks; only the inherited onEventValue is exercised.
        SDKCallback callback = new SDKCallback(RuntimeEnvironment.getApplication()) {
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
        Map<String, String> map = new HashMap<>(Collections.singletonMap("k", "v"));
        // TalkingDataGA.events is static, so it is emptied before recording.
        TalkingDataGA.events.clear();

        // The expected list shows how these are sent: an action becomes a one-entry map keyed by
        // the category, so "valued" with "v" is recorded as "valued{valued=v}", and the value 30
        // keeps "timed" out of the list.
        callback.onEventValue("count", null, null, -1);
        callback.onEventValue("valued", "v", null, -1);
        callback.onEventValue("mapped", null, map, -1);
        callback.onEventValue("timed", null, map, 30);
        UMEventKey.onEvent(callback, "DOWNLOAD_APP_go_on_clicked");
        // The value 1200 makes this a timed event, like "timed" above, so it is absent from the
        // expected list.
        UMEventKey.onEvent(callback, "DOWNLOAD_APP_stay_length", 1200);
        // A null callback must not throw.
        UMEventKey.onEvent(null, "nobody");

        // the timed events go to Umeng alone
        assertEquals(Arrays.asList("count", "valued{valued=v}", "mapped{k=v}", "DOWNLOAD_APP_go_on_clicked"),
                TalkingDataGA.events);
    }
}
