/*
 * Covers the plugin launch path. SdkTestSupport.launch starts the SDK, which either releases the
 * plugin at hand or downloads a newer one offered by StandInServer through UpdateDownloader. It
 * then checks the plugin, injects its class loader into the activity and reports onComplete or
 * onFail. Other tests cover the resume and error cases of the plugin download, and check that game
 * calls queued before launch reach the plugin's Launcher in order. They also check that later
 * calls, a logout and releaseSDK are forwarded once the plugin runs. cutPluginDownload and
 * pluginServerSees set up the resume cases by seeding a part file and hooking the downloader's
 * HTTP client.
 */
package com.lordalia.ysdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordalia.stvgamesdk.plugin.Launcher;
import com.lordalia.analysis.TestSupport;
import com.lordalia.ysdk.GameActivity;
import com.lordalia.ysdk.R;
import com.lordalia.ysdk.SdkTestSupport;
import com.lordalia.ysdk.business.SdkHelper;
import com.lordalia.ysdk.model.GameAccount;
import com.lordalia.ysdk.window.DownloadPluginDialog;
import com.lordalia.ysdk.utils.Global;
import com.lordalia.ysdk.utils.Security;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PluginLoadTest {

    @Test
    public void firstStartReleasesChecksAsksInjectsAndLaunchesThePlugin() throws Exception {
        GameActivity activity = SdkTestSupport.freshStart();
        // A baseline of plugin-version requests, so that exactly one check per launch can be
        // asserted.
        int asked = StandInServer.count("/ysdk/pluginVersion");

        // launch returns the SDK's launch callbacks; a single onComplete means the plugin loaded
        // without a failure report.
        assertEquals(Collections.singletonList("onComplete"), SdkTestSupport.launch(activity));

        Properties cfg = new Properties();
        // The released config records MD5 hashes that must match the dex and resource files
        // written beside it, so both files were released intact.
        cfg.load(new FileInputStream(Global.cfgFile(activity)));
        assertEquals(cfg.getProperty("dex_md5"), Security.md5(Global.dexFile(activity)));
        assertEquals(cfg.getProperty("res_md5"), Security.md5(Global.resFile(activity)));
        assertTrue(Global.armFile(activity).isDirectory());
        assertEquals(asked + 1, StandInServer.count("/ysdk/pluginVersion"));
        // The activity's base context now loads classes through the SDK's loader, which makes
        // plugin classes reachable from the game activity.
        assertSame(SDKCore.getSystemClassLoader(), ReflectionHelpers.getField(activity.getBaseContext(), "mClassLoader"));
        // With nothing newer offered, the released plugin reports version 1.
        assertEquals("1", SDKCore.getVersion());
    }

    @Test
    public void anOfferedNewerPluginIsDownloadedUnpackedAndLaunched() throws Exception {
        GameActivity activity = SdkTestSupport.freshStart();
        // Offering version 2 with real plugin bytes makes the launch download, unpack and load it
        // instead of the released one.
        StandInServer.offerPlugin(2, Files.readAllBytes(Paths.get("target/plugin-2.dat")));

        assertEquals(Collections.singletonList("onComplete"), SdkTestSupport.launch(activity));

        assertEquals("2", SDKCore.getVersion());
        // The progress dialog is still the latest dialog after launch returns; it is read only
        // once it has closed, so its last progress reading is final.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof DownloadPluginDialog);
        TestSupport.awaitMain(() -> !progress.isShowing());
        // Both the progress bar and its label end at 100 before the dialog hides.
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.pb_progress)).getProgress());
        assertEquals("100%", ((TextView) progress.findViewById(R.id.tv_progress)).getText().toString());
    }

    @Test
    public void aCutPluginDownloadIsWrittenAfreshWhenTheServerIgnoresTheRange() throws Exception {
        GameActivity activity = SdkTestSupport.freshStart();
        File part = cutPluginDownload(activity);
        // the server (or a proxy on the way) answers the range with the whole file
        pluginServerSees(chain -> chain.proceed(chain.request().newBuilder().removeHeader("Range").build()));

        assertEquals(Collections.singletonList("onComplete"), SdkTestSupport.launch(activity));

        assertEquals("2", SDKCore.getVersion());
        // A whole-file answer to a resumed download replaces the part, so the old part no longer
        // exists once the finished file is in use.
        assertFalse(part.exists());
    }

    @Test
    public void aPluginDownloadAnsweredWithAnErrorKeepsItsCutPartAndLaunchesThePluginAtHand() throws Exception {
        GameActivity activity = SdkTestSupport.freshStart();
        File part = cutPluginDownload(activity);
        // The first request, which has no Range header, passes unchanged; only the ranged download
        // is sent to a missing file, so it fails with an error answer.
        pluginServerSees(chain -> chain.proceed(chain.request().header("Range") == null ? chain.request()
                : chain.request().newBuilder().url("http://sdk.example/files/gone.dat").build()));

        assertEquals(Collections.singletonList("onComplete"), SdkTestSupport.launch(activity));

        // The failed download leaves version 1, the plugin already at hand, in use.
        assertEquals("1", SDKCore.getVersion());
        File[] parts = part.getParentFile().listFiles((dir, name) -> name.endsWith(".part"));
        // Exactly one part remains and it still holds 20000 bytes, so an error answer neither
        // truncates nor appends to it.
        assertEquals(1, parts.length);
        assertEquals(20000, parts[0].length());
    }

    /** Plugin version 2 is offered; an earlier download of it was cut after 20000 bytes. */
    private static File cutPluginDownload(GameActivity activity) throws Exception {
        byte[] plugin = Files.readAllBytes(Paths.get("target/plugin-2.dat"));
        StandInServer.offerPlugin(2, plugin);
        // The part sits under the SDK root folder, and its name embeds the plugin length so the
        // downloader treats it as a cut download of this file.
        File part = new File(Global.sdkRootFile(activity), "plugin_old_1_" + plugin.length + "_.dat.part");
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), Arrays.copyOf(plugin, 20000));
        return part;
    }

    /**
     * Adds an interceptor to UpdateDownloader's private OkHttp client, reached by reflection, so a
     * test can rewrite what the plugin server sees.
     */
    private static void pluginServerSees(Interceptor interceptor) {
        OkHttpClient client = ReflectionHelpers.getField(UpdateDownloader.getInstance(), "mOkHttpClient");
        client.interceptors().add(interceptor);
    }

    @Test
    public void theInstrumentationStartsAnImplicitIntent() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The activity's own Instrumentation is wrapped as the base, so the start reaches
        // Robolectric's record of started activities.
        Instrumentation base = ReflectionHelpers.getField(activity, "mInstrumentation");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/"));

        // The thread, token and options are null, and request code -1 asks for no result.
        new PluginInstrumentation(base).execStartActivity(activity, null, null, activity, view, -1, null);

        // The very same Intent object arrives, so an implicit intent is passed through unchanged.
        assertSame(view, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aPluginThatCannotBeReleasedFailsTheLaunch() throws Exception {
        GameActivity activity = SdkTestSupport.freshStart();
        // the plugin's folder is taken by a file
        assertTrue(Global.sdkRootFile(activity).createNewFile());

        // Releasing fails because the plugin's folder cannot be created over the file, and the
        // launch reports onFail.
        assertEquals(Collections.singletonList("onFail"), SdkTestSupport.launch(activity));
        // No plugin interface is set after a failed launch.
        assertEquals(null, SDKCore.getPluginInterface());
    }

    @Test
    public void gameCallsMadeBeforeTheLaunchReachThePluginInOrderAndItAnswers() throws Exception {
        GameActivity activity = SdkTestSupport.freshStart();
        // These calls come before launch, so with no plugin yet they must be held rather than
        // dropped.
        SdkHelper.doLogin();
        SdkHelper.onSceneChange("level-1");
        SdkHelper.xiaoyPay("order-1", "gems", "6.0", "http://cp.example/notify", "60 gems");
        SdkHelper.setGameAccount(new GameAccount("r1", "Hero", "s1", 10));
        SdkHelper.doThirdLogin("account-1", "token-1");
        SdkHelper.userLogoutBySdk();
        SdkHelper.logout();
        SdkHelper.exit(1);
        // Nothing reaches the plugin before it is launched.
        assertTrue(Launcher.received.isEmpty());

        SdkTestSupport.launch(activity);
        // Eight calls were made and eight events must arrive; waiting on the count avoids racing
        // the asynchronous delivery.
        TestSupport.awaitMain(() -> Launcher.received.size() == 8);

        // Events that carry JSON payloads are cut to their first word so only their order is
        // compared; two of the payloads are spot-checked below.
        assertEquals(Arrays.asList("userLogin", "OnSceneChangeEvent level-1", "StvPayEvent", "GameAccountEvent",
                "ThirdLoginEvent", "UserLogoutBySdkEvent", "userLogout", "LogoutEventExit 1"),
                Launcher.received.stream().map(e -> e.startsWith("StvPayEvent") || e.startsWith("GameAccountEvent")
                        || e.startsWith("ThirdLoginEvent") ? e.split(" ")[0] : e).collect(Collectors.toList()));
        // Index 2 is the pay event and index 4 the third-party login event, matching the order
        // asserted above.
        assertTrue(Launcher.received.get(2).contains("\"orderId\":\"order-1\""));
        assertTrue(Launcher.received.get(4).contains("\"accessToken\":\"token-1\""));
        List<String> answers = activity.calls;
        // The plugin's login answer carries Launcher.LOGIN_OK and a guest id whose suffix varies,
        // so only the prefix is checked.
        assertTrue(answers.get(0).startsWith("loginCompleted " + Launcher.LOGIN_OK + " guest-"));
        assertEquals(Arrays.asList("payCallBack " + Launcher.PAY_UNPAID + " order-1", "thirdLoginComplete true",
                "logout", "logoutSuccess", "onExit"), answers.subList(1, answers.size()));
    }

    @Test
    public void pluginCallsAreForwardedAndLogoutAsksForTheAppUpdateAgain() throws Exception {
        GameActivity activity = SdkTestSupport.freshStart();
        // Set before launch, so the plugin receives the value already held when it starts.
        SDKCore.setIsTvOpt(true);
        SdkTestSupport.launch(activity);
        TestSupport.awaitMain(() -> Launcher.calls.contains("[setIsTvOpt, true]"));

        SDKCore.setIsTvOpt(false);
        SDKCore.thirdPayComplete("order-2", "wx", true);
        // Forwarded calls appear in Launcher.calls as the method name followed by its arguments.
        TestSupport.awaitMain(() -> Launcher.calls.contains("[setIsTvOpt, false]"));
        assertTrue(Launcher.calls.contains("[thirdPayComplete, order-2, wx, true]"));
        assertEquals("1", SDKCore.getVersion());

        // Offering an app update makes each login check the app version.
        StandInServer.offerApp(2, false, "new", new byte[]{1});
        int asked = StandInServer.count("/ysdk/appVersion");
        SdkHelper.doLogin();
        TestSupport.awaitMain(() -> ShadowDialog.getLatestDialog() instanceof com.lordalia.ysdk.window.UpdateFromStore);
        SdkHelper.logout();
        SdkHelper.doLogin();
        // Two more version requests than the baseline means one for each login around the logout.
        TestSupport.awaitMain(() -> StandInServer.count("/ysdk/appVersion") == asked + 2);
        Dialog update = ShadowDialog.getLatestDialog();
        // The notice from the second check must be showing so that releaseSDK can be seen closing
        // it.
        TestSupport.awaitMain(() -> update.isShowing());

        // releaseSDK dismisses the open update dialog, reaches the plugin as its last call and
        // removes every event observer.
        SDKCore.releaseSDK();
        TestSupport.awaitMain(() -> !update.isShowing());
        assertEquals("releaseSDK", Launcher.calls.get(Launcher.calls.size() - 1));
        assertEquals(0, SDKCore.getEventObservable().countObservers());
    }
}
