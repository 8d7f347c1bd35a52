/*
 * Tests how WXBaseActivity handles a WeChat SendAuth response. answer() builds the response
 * extras, registers a listener that records "success result" strings, and starts the activity with
 * those extras. The first test shows the code going to the listener before any launch and to the
 * loaded plugin through Launcher after one. The second shows that cancel, denial and any other
 * error each show a toast and report success true with result -1.
 */
package com.lordalia.ysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.lordalia.stvgamesdk.plugin.Launcher;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXBaseActivityTest {
    /**
     * One list per test instance collects every listener call across several answers, in order.
     */
    private final List<String> answers = new ArrayList<>();

    /** The WeChat app's answer to a SendAuth request, with the extras it sends. */
    private WXBaseActivity answer(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle extras = new Bundle();
        // toBundle writes the response fields first; the checksum below is computed from the same
        // content, SDK version and package string that the extras carry.
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=wx-test-app";
        int sdkVersion = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        extras.putString("_mmessage_content", content);
        extras.putInt("_mmessage_sdkVersion", sdkVersion);
        extras.putString("_mmessage_appPackage", "com.tencent.mm");
        extras.putByteArray("_mmessage_checksum",
                com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, "com.tencent.mm"));
        // The listener is registered again before each activity is built, always with the same
        // recorder.
        WXBaseActivity.setWXLoginLisntener((success, result) -> answers.add(success + " " + result));
        return Robolectric.buildActivity(WXBaseActivity.class, new Intent().putExtras(extras)).setup().get();
    }

    @Test
    public void theCodeGoesToTheListenerOrToTheLoadedPlugin() throws Exception {
        // Before any launch the code reaches the listener, and the activity finishes itself.
        SdkTestSupport.freshStart();
        assertTrue(answer(BaseResp.ErrCode.ERR_OK, "code-1").isFinishing());
        assertEquals(Arrays.asList("true code-1"), answers);

        // After a launch on a fresh start, the code goes to Launcher as a requsetWxLoginInfo call,
        // and the listener list keeps only the first answer.
        SdkTestSupport.launch(SdkTestSupport.freshStart());
        assertTrue(answer(BaseResp.ErrCode.ERR_OK, "code-2").isFinishing());
        assertEquals(Arrays.asList("true code-1"), answers);
        assertTrue(Launcher.calls.contains("[requsetWxLoginInfo, code-2]"));
    }

    @Test
    public void cancelDenialAndFailureToastAndAnswerMinusOne() {
        // ERR_USER_CANCEL and ERR_AUTH_DENIED each get their own toast; any other code, here
        // ERR_COMM, gets the generic retry toast.
        answer(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertEquals("取消授权", ShadowToast.getTextOfLatestToast());
        answer(BaseResp.ErrCode.ERR_AUTH_DENIED, null);
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        assertTrue(answer(BaseResp.ErrCode.ERR_COMM, null).isFinishing());
        assertEquals("登录失败，请重试", ShadowToast.getTextOfLatestToast());
        // Each of the three failures records "true -1": success true with result -1.
        assertEquals(Arrays.asList("true -1", "true -1", "true -1"), answers);
    }
}
