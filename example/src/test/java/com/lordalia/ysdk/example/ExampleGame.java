/*
 * Runs the example app through one scripted session and prints each step prefixed with "== ". It
 * loads StandInServer with online config, a splash picture, plugin 2 read from target/plugin-2.dat
 * and an app update of version 2. It then drives the splash, the SDK launch, login with its update
 * download, in-game calls, logout and Back. It ends with the background exit the config triggers
 * and a listing of the files and requests left behind.
 */
package com.lordalia.ysdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lordalia.analysis.TestSupport;
import com.lordalia.analysis.model.AnalysisModel;
import com.lordalia.stvgamesdk.plugin.Launcher;
import com.lordalia.ysdk.R;
import com.lordalia.ysdk.business.SdkHelper;
import com.lordalia.ysdk.model.GameAccount;
import com.lordalia.ysdk.utils.Global;
import com.lordalia.ysdk.window.UpdateFromStore;
import com.tencent.bugly.crashreport.CrashReport;
import com.tendcloud.tenddata.TalkingDataGA;
import com.umeng.analytics.AnalyticsConfig;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.ExitTrap;
import stubs.StandInServer;

/**
 * The example's start (README): the stand-in servers, then the app as its host starts it (the
 * application, then the launcher activity), then a player's session. Each step prints what came
 * back; the game's own answers from the SDK print as "SDK -> ...".
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    private static void step(String line) {
        System.out.println("== " + line);
    }

    /**
     * Index into Launcher.received up to which events have already been printed; it is static, so
     * it carries over between calls within play.
     */
    private static int seen;

    /** The plugin's events since the last call. */
    private static List<String> newEvents() {
        // Copies the slice because subList is only a view of the live list, which may grow while
        // it is being printed.
        List<String> events = new ArrayList<>(Launcher.received.subList(seen, Launcher.received.size()));
        seen = Launcher.received.size();
        return events;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void play() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.onWifi(app);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8×8 black PNG serves as the splash picture, and its byte size is what the saved
        // splash file is later checked against.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // 200 KiB of zero bytes, offered as the app package.
        byte[] apk = new byte[200 * 1024];
        // Online config whose onHomeExitGame lists the channel "example", which later makes the
        // backgrounded game exit.
        StandInServer.start(Collections.singletonMap("onHomeExitGame", "[\"example\"]"));
        StandInServer.offerSplash("splash-1.png", png.toByteArray());
        StandInServer.offerPlugin(2, Files.readAllBytes(Paths.get("target/plugin-2.dat")));
        StandInServer.offerApp(2, false, "Version 2: new levels", apk);
        step("servers on 127.0.0.1:80: analytics, splash (splash-1.png), SDK (plugin 2, app 2)");
        step("app " + app.getClass().getSimpleName() + " started: Umeng " + AnalyticsConfig.getAppkey(app)
                + ", Bugly " + CrashReport.getAppID() + ", TalkingData " + TalkingDataGA.appId + ", channel "
                + TalkingDataGA.channel);

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        File splashDir = new File(splash.get().getSpViewExtPath(splash.get()), "splash");
        // Waits until the splash directory holds exactly one file of the PNG's size, meaning the
        // picture was saved in full.
        TestSupport.awaitMain(() -> splashDir.listFiles() != null && splashDir.listFiles().length == 1
                && splashDir.listFiles()[0].length() == png.size());
        step("splash shown; asked " + StandInServer.requests.get(StandInServer.requests.size() - 2)
                + "; picture saved for the next start: " + splashDir.listFiles()[0].getName());
        // Four seconds of main-looper time run the splash's delay, after which the splash has
        // started the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        step("after 4 s the splash opens " + next.getComponent().getShortClassName());

        // MainActivity is built from the Intent the splash sent, and the splash is then taken
        // through its teardown as the system would do.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        splash.pause().stop().destroy();
        MainActivity game = main.get();
        // launched is set by the SDK launch listener, so this waits until the plugin launch has
        // completed.
        TestSupport.awaitMain(() -> game.launched);
        List<String> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown.add(dialog.getClass().getSimpleName());
        }
        step("plugin released, checked, updated (dialogs: " + shown + ") and launched: "
                + Arrays.toString(Global.sdkRootFile(game).list()));

        SdkHelper.doLogin();
        // Login leads to an UpdateFromStore notice because app version 2 is on offer.
        TestSupport.awaitMain(() -> ShadowDialog.getLatestDialog() instanceof UpdateFromStore);
        Dialog notice = ShadowDialog.getLatestDialog();
        step("log in: plugin got " + newEvents() + "; app update notice: " + text(notice, R.id.tv_update_info));
        notice.findViewById(R.id.btn_ok).performClick();
        // Confirming starts the download; an activity is started once the package is ready to
        // install, and its data is printed below.
        TestSupport.awaitMain(() -> shadowOf(game).peekNextStartedActivity() != null);
        Dialog download = ShadowDialog.getLatestDialog();
        step(download.getClass().getSimpleName() + ": " + text(download, R.id.tv_update_title) + " "
                + text(download, R.id.tv_progress) + "; install " + shadowOf(game).getNextStartedActivity().getData());
        download.dismiss();

        SdkHelper.onSceneChange("level-2");
        SdkHelper.xiaoyPay("order-1", "gems-60", "6.0", "http://cp.example/notify", "60 gems");
        GameAccount account = new GameAccount("role-1", "Hero", "server-1", 12);
        SdkHelper.setGameAccount(account);
        // Scene change, payment and account each send one event to the plugin, which is why seen +
        // 3 is awaited.
        TestSupport.awaitMain(() -> Launcher.received.size() == seen + 3);
        step("scene, pay, game account: plugin got " + newEvents());
        SdkHelper.setRoleCreateInfo(game, account);
        // Role creation is checked through the first broadcast the application sent and its
        // createResult extra.
        step("role created: broadcast " + shadowOf(app).getBroadcastIntents().get(0).getAction() + " with "
                + shadowOf(app).getBroadcastIntents().get(0).getSerializableExtra("createResult"));

        SdkHelper.logout();
        TestSupport.awaitMain(() -> Launcher.received.size() == seen + 1);
        step("log out: plugin got " + newEvents());

        // Armed only now, so that the exit triggered after Back is recorded.
        ExitTrap.arm();
        game.onBackPressed();
        TestSupport.awaitMain(() -> game.isFinishing());
        step("Back: plugin got " + newEvents());
        try {
            // Stopping puts the game in the background, where the online config's onHomeExitGame
            // entry leads to System.exit, whose code ExitTrap records.
            main.pause().stop();
            TestSupport.awaitMain(() -> !ExitTrap.exits.isEmpty());
        } catch (SecurityException trapped) {
            // System.exit on this thread
        } finally {
            // Disarmed whether or not the exit was thrown on this thread.
            ExitTrap.disarm();
        }
        step("in the background the online config's onHomeExitGame lists the channel: System.exit("
                + ExitTrap.exits.get(0) + ") (trapped)");

        File log = new File(AnalysisModel.getAnalysisLogDir(app), AnalysisModel.getAnalysisLogName());
        // Prints today's analysis log path relative to the app's data directory, along with the
        // SDK file's name and size.
        step("files: " + log.getPath().replace(app.getFilesDir().getParent(), "") + " (" + log.length()
                + " bytes), " + Global.sdkFile(game).getName() + " (" + Global.sdkFile(game).length() + " bytes)");
        step("servers received: " + StandInServer.requests);
    }
}
