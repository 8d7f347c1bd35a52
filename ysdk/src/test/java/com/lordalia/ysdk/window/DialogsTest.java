/*
 * Exercises the SDK's dialogs on a Robolectric GameActivity whose main looper is idled by hand. It
 * covers the loading view, the plugin and app download progress dialogs, ComfirmDialog's install
 * and double-back exit, and the UpdateFromStore notice. Progress tests inject or fetch an
 * UpdateState on the downloader singletons and advance it in ticks. Exits are caught by ExitTrap,
 * which, while armed, records System.exit codes and makes the call throw SecurityException;
 * tearDown disarms it. ComfirmDialog callbacks are recorded by name for comparison.
 */
package com.lordalia.ysdk.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lordalia.analysis.TestSupport;
import com.lordalia.ysdk.GameActivity;
import com.lordalia.ysdk.R;
import com.lordalia.ysdk.SdkTestSupport;
import com.lordalia.ysdk.core.CheckUpdateDownloader;
import com.lordalia.ysdk.core.UpdateDownloader;
import com.lordalia.ysdk.model.UpdateInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.LongConsumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.ExitTrap;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private GameActivity activity;
    /**
     * Names of the ComfirmDialog callbacks in call order, filled by recording().
     */
    private final List<String> callbacks = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        SdkTestSupport.forgetFileProviderRoots();
    }

    @After
    public void tearDown() {
        ExitTrap.disarm();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock, running every task due within the given time.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Four progress ticks of 331 KB each (331 ms apart): the fourth shows the averaged speed. */
    private static void downloadFourTicks(Dialog dialog, LongConsumer currentLength) {
        // Each length is a multiple of 338944 bytes, which is 331 KB: one, two, three and four
        // ticks' worth.
        long[] lengths = {338944, 677888, 1016832, 1355776};
        currentLength.accept(lengths[0]);
        dialog.show();
        // Runs the dialog's first refresh at the first length before any time passes.
        idleFor(0);
        for (int i = 1; i < lengths.length; i++) {
            currentLength.accept(lengths[i]);
            idleFor(331);
        }
        // 331 KB every 331 ms averages 1000 KB/s. The remaining 10240000 − 1355776 = 8884224
        // bytes, about 8676 KB, take 8.68 s, shown as 8 seconds. 1355776 of 10240000 is 13.2 %,
        // shown as 13. With 1 MB as 1048576 bytes, 1355776 bytes is 1.29 MB and 10240000 bytes is
        // 9.77 MB.
        assertEquals("1000.00KB/s", text(dialog, R.id.tv_speed));
        assertEquals("预计还需要8秒", text(dialog, R.id.tv_last_time));
        assertEquals("13%", text(dialog, R.id.tv_progress));
        assertEquals("1.29MB", text(dialog, R.id.tv_current_size));
        assertEquals("/9.77MB", text(dialog, R.id.tv_total_size));
    }

    @Test
    public void loadingViewShowsItsAnimationOnceUntilDismissed() {
        ShowDialogRunnable runnable = new ShowDialogRunnable(activity);
        // The second run opens no second dialog, as the count of shown dialogs confirms.
        runnable.run();
        runnable.run();
        idleFor(0);
        Dialog loading = ShadowDialog.getLatestDialog();
        AnimationDrawable animation = (AnimationDrawable) ((ImageView) loading.findViewById(R.id.loading_anim)).getDrawable();
        assertTrue(loading.isShowing());
        assertTrue(animation.isRunning());
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Dismissal goes through the main looper, hence the idle before checking that the dialog
        // closed and its animation stopped.
        runnable.dismissLoadingView();
        idleFor(0);
        assertFalse(loading.isShowing());
        assertFalse(animation.isRunning());
    }

    @Test
    public void pluginDownloadShowsItsProgressAndClosesWhenDone() {
        // The injected state replaces the downloader singleton's own, so the dialog reads these
        // lengths.
        UpdateDownloader.UpdateState state = new UpdateDownloader.UpdateState();
        state.fileLength = 10240000;
        ReflectionHelpers.setField(UpdateDownloader.getInstance(), "updateState", state);
        DownloadPluginDialog dialog = new DownloadPluginDialog(activity);

        downloadFourTicks(dialog, length -> state.currentLength = length);

        // Reaching the full length makes the next tick show the success text in the size field.
        state.currentLength = state.fileLength;
        idleFor(331);
        assertEquals("更新成功", text(dialog, R.id.tv_current_size));
        // The dialog closes on its own within the next second, and the activity's last call is the
        // DOWNLOAD_PLUGIN_stay_length event value.
        idleFor(1000);
        assertFalse(dialog.isShowing());
        assertTrue(activity.calls.get(activity.calls.size() - 1).startsWith("onEventValue DOWNLOAD_PLUGIN_stay_length"));
    }

    @Test
    public void appDownloadOnWifiStartsAtOnceAndShowsItsProgress() {
        // On Wi-Fi the constructor itself calls goOn, so the download starts without asking.
        TestSupport.onWifi(activity);
        ComfirmDialog dialog = new ComfirmDialog(activity, recording());
        assertEquals(Collections.singletonList("goOn"), callbacks);
        // The state is fetched rather than injected, because it is the one the dialog reads from
        // CheckUpdateDownloader.
        CheckUpdateDownloader.UpdateState state = CheckUpdateDownloader.getInstance().getUpdateState();
        state.fileLength = 10240000;

        downloadFourTicks(dialog, length -> state.currentLength = length);
        // While the download runs, the button row is hidden but keeps its space.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.ll_btn_box).getVisibility());
    }

    @Test
    public void appDownloadWithoutNetworkOffersTheSettings() {
        // A null active network makes the dialog show the failure text and turn its action button
        // into a way to the Wi-Fi settings.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ComfirmDialog dialog = new ComfirmDialog(activity, recording());

        assertEquals("网络连接失败，请检查网络", text(dialog, R.id.tv_speed));
        assertEquals("设置网络", text(dialog, R.id.btn_clear_app));
        dialog.findViewById(R.id.btn_clear_app).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Opening the settings calls no callback, so no download starts.
        assertEquals(Collections.emptyList(), callbacks);
    }

    @Test
    public void appDownloadOnMobileNetworkAsksFirst() {
        // Robolectric's default network is mobile
        ComfirmDialog dialog = new ComfirmDialog(activity, recording());
        // The mobile warning waits for the user: no callback fires and the settings button is
        // removed from the layout.
        assertEquals("您正在使用移动网络", text(dialog, R.id.tv_speed));
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_clear_app).getVisibility());
        assertEquals(Collections.emptyList(), callbacks);

        // Go on then starts the download and hides the buttons, as on Wi-Fi.
        dialog.findViewById(R.id.btn_go_on).performClick();
        assertEquals(Collections.singletonList("goOn"), callbacks);
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.ll_btn_box).getVisibility());
    }

    @Test
    public void completedAppDownloadInstallsThroughTheFileProviderAndBackTwiceExits() throws Exception {
        TestSupport.onWifi(activity);
        ComfirmDialog dialog = new ComfirmDialog(activity, recording());
        // The apk is placed under files/apk, so its content URI path is apk/game.apk.
        File apk = new File(activity.getFilesDir(), "apk/game.apk");
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        dialog.show();
        // The completed file given here is what the install intent points at once the status is
        // complete.
        dialog.setCompleteFile(apk);
        dialog.setStatus(ComfirmDialog.DOWNLOAD_COMPLETE);

        assertEquals("下载完成", text(dialog, R.id.tv_update_title));
        assertEquals("立即安装", text(dialog, R.id.btn_clear_app));
        assertTrue("the focused button is reported",
                activity.calls.contains("onEventValue DOWNLOAD_APP_clear_app_selected -1"));
        // The install intent is started after a delay, which 400 ms covers.
        idleFor(400);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.lordalia.ysdk.fileprovider/apk/game.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        ExitTrap.arm();
        // The first back only shows a toast; the second exits with code 0.
        dialog.dispatchKeyEvent(back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        try {
            dialog.dispatchKeyEvent(back);
        } catch (SecurityException trapped) {
            // System.exit on this thread
        }
        assertEquals(Collections.singletonList(0), ExitTrap.exits);
    }

    /**
     * Builds an UpdateInfo from JSON as the server sends it, with isForce as a string.
     */
    private static UpdateInfo info(String isForce, String note) {
        return new Gson().fromJson("{\"isForce\":\"" + isForce + "\",\"note\":\"" + note + "\"}", UpdateInfo.class);
    }

    @Test
    public void updateNoticeShowsTheNoteOptionalOkGoesOnForcedOkExits() {
        UpdateFromStore optional = new UpdateFromStore(activity, () -> callbacks.add("ok"));
        // The note is percent-encoded, and the dialog shows it decoded, with the plus becoming a
        // space.
        optional.setUpdateInfo(info("0", "%E6%96%B0%E7%89%88+1.1"));
        optional.show();
        assertEquals("新版 1.1", text(optional, R.id.tv_update_info));
        optional.findViewById(R.id.btn_ok).performClick();
        assertEquals(Collections.singletonList("ok"), callbacks);
        // The optional notice dismisses itself after running its callback.
        assertFalse(optional.isShowing());

        UpdateFromStore forced = new UpdateFromStore(activity, () -> callbacks.add("forced ok"));
        forced.setUpdateInfo(info("1", "must"));
        forced.show();
        // On OK a forced notice exits with code 0 instead of calling its callback, which is why
        // callbacks still holds only the first ok.
        ExitTrap.arm();
        try {
            forced.findViewById(R.id.btn_ok).performClick();
        } catch (SecurityException trapped) {
            // System.exit on this thread
        }
        assertEquals(Collections.singletonList(0), ExitTrap.exits);
        assertEquals(Collections.singletonList("ok"), callbacks);
        // The forced notice is not showing after the exit attempt either.
        assertFalse(forced.isShowing());
    }

    /**
     * Each callback appends its own name to callbacks; setting ignores its int argument.
     */
    private ComfirmDialog.ComfirmCallback recording() {
        return new ComfirmDialog.ComfirmCallback() {
            @Override
            public void setting(int i) {
                callbacks.add("setting");
            }

            @Override
            public void cancle() {
                callbacks.add("cancle");
            }

            @Override
            public void goOn() {
                callbacks.add("goOn");
            }
        };
    }
}
