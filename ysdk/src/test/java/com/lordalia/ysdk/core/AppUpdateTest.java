/*
 * Drives the in-app update path end to end against StandInServer. A login makes the SDK ask the
 * app-version endpoint, and an UpdateFromStore notice shows the offered note. Its OK button opens
 * a ComfirmDialog that downloads the apk through CheckUpdateDownloader and then starts an install
 * intent. The first test seeds a cut part file to prove the download resumes with a Range request
 * and that the check runs once per login. The second republishes the app mid-download to prove a
 * length mismatch surfaces as a network failure that the go-on button recovers from.
 */
package com.lordalia.ysdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lordalia.analysis.TestSupport;
import com.lordalia.ysdk.GameActivity;
import com.lordalia.ysdk.R;
import com.lordalia.ysdk.SdkTestSupport;
import com.lordalia.ysdk.business.SdkHelper;
import com.lordalia.ysdk.window.ComfirmDialog;
import com.lordalia.ysdk.window.UpdateFromStore;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Test
    public void afterALoginTheOfferedAppIsDownloadedResumingItsPartAndInstalled() throws Exception {
        GameActivity activity = SdkTestSupport.freshStart();
        // Byte i holds i truncated to a byte, so the pattern repeats every 256 bytes and any
        // misplaced resumed chunk breaks the final array comparison.
        byte[] apk = new byte[64 * 1024];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        StandInServer.offerApp(2, false, "新版本 2", apk);
        // an earlier download of it was cut after 20000 bytes
        File part = new File(activity.getFilesDir(), "apk/tvGame_old_1_" + apk.length + "_.dat.part");
        // The apk folder must exist before the part can be written; the part's name embeds the apk
        // length, 65536 here.
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), Arrays.copyOf(apk, 20000));
        SdkTestSupport.launch(activity);
        // The baseline is taken after launch, so only the checks triggered by the logins below are
        // counted.
        int asked = StandInServer.count("/ysdk/appVersion");

        SdkHelper.doLogin();
        // The notice opens asynchronously after the version answer, so the test waits on the main
        // looper until it is the latest dialog.
        TestSupport.awaitMain(() -> ShadowDialog.getLatestDialog() instanceof UpdateFromStore);
        UpdateFromStore notice = (UpdateFromStore) ShadowDialog.getLatestDialog();
        assertEquals("新版本 2", ((TextView) notice.findViewById(R.id.tv_update_info)).getText().toString());
        notice.findViewById(R.id.btn_ok).performClick();

        // Clicking OK has already made the download dialog the latest one, so no wait is needed
        // here.
        ComfirmDialog download = (ComfirmDialog) ShadowDialog.getLatestDialog();
        // The start of the install activity is the signal that the download finished.
        TestSupport.awaitMain(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The server saw a request for game.apk starting at byte 20000, so the 20000-byte part was
        // resumed rather than fetched again.
        assertTrue(StandInServer.ranges.contains("game.apk bytes=20000-"));
        assertEquals("下载完成", ((TextView) download.findViewById(R.id.tv_update_title)).getText().toString());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install URI goes through the fileprovider authority under its apk path, not as a
        // plain file URI.
        assertTrue(install.getData().toString().startsWith("content://com.lordalia.ysdk.fileprovider/apk/"));
        File saved = CheckUpdateDownloader.getInstance().getUpdateState().apkFile;
        // The resumed prefix plus the fetched rest must equal the full 64 KB pattern.
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

        // asked once per login
        SdkHelper.doLogin();
        // Waits for the second loginCompleted callback so the second login's version check has had
        // its chance to run.
        TestSupport.awaitMain(() -> activity.calls.stream().filter(c -> c.startsWith("loginCompleted")).count() == 2);
        assertEquals(asked + 1, StandInServer.count("/ysdk/appVersion"));
    }

    @Test
    public void anAppRepublishedDuringItsDownloadFailsAndGoOnDownloadsItAgain() throws Exception {
        GameActivity activity = SdkTestSupport.freshStart();
        StandInServer.offerApp(2, false, "v2", new byte[1000]);
        SdkTestSupport.launch(activity);
        // The downloader's private OkHttp client is reached by reflection so an interceptor can
        // act on its traffic.
        OkHttpClient client = ReflectionHelpers.getField(CheckUpdateDownloader.getInstance(), "mOkHttpClient");
        // version 3 is published between the length request and the download
        client.interceptors().add(chain -> {
            Response response = chain.proceed(chain.request());
            // The request sent with Accept-Encoding identity triggers the republish. Every later
            // request then sees the 1500-byte version 3, while the download was sized for the
            // 1000-byte version 2.
            if ("identity".equals(chain.request().header("Accept-Encoding"))) {
                StandInServer.offerApp(3, false, "v3", new byte[1500]);
            }
            return response;
        });
        SdkHelper.doLogin();
        TestSupport.awaitMain(() -> ShadowDialog.getLatestDialog() instanceof UpdateFromStore);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        ComfirmDialog download = (ComfirmDialog) ShadowDialog.getLatestDialog();
        TextView speed = download.findViewById(R.id.tv_speed);
        // The length mismatch shows up in the speed field as the same network-failure text the
        // dialog uses when offline.
        TestSupport.awaitMain(() -> "网络连接失败，请检查网络".equals(speed.getText().toString()));

        // Clearing the interceptor stops further republishing before the retry.
        client.interceptors().clear();
        download.findViewById(R.id.btn_go_on).performClick();
        TestSupport.awaitMain(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The retry fetched the republished file whole, all 1500 bytes.
        assertEquals(1500, CheckUpdateDownloader.getInstance().getUpdateState().apkFile.length());
    }
}
