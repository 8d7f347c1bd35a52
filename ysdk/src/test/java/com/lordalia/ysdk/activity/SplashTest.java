/*
 * Robolectric tests of the splash flow. Each start of a splash activity asks StandInServer's
 * placard endpoint for details, shows a picture stored by an earlier start, and downloads the
 * current picture into SplashLoader's path folder for the next start, naming the file with the
 * Base64 of its URL. runSplash runs two starts for each splash class: the first has nothing to
 * show and stores the picture, and the second shows it and then removes it when the server lists
 * no placards. The third test cuts one download with an OkHttp interceptor and checks that the URL
 * is remembered and the picture is fetched at a later start. SplashLoader's singleton is cleared
 * before each scenario so that its path and client are built again.
 */
package com.lordalia.ysdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lordalia.analysis.TestSupport;
import com.lordalia.analysis.security.Base64Coder;
import com.lordalia.ysdk.GameActivity;
import com.lordalia.ysdk.R;
import com.lordalia.ysdk.business.SplashLoader;
import com.squareup.okhttp.OkHttpClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * GameSplash gives its app ID in code, which appears as gameId=77 in the placard query;
     * GameSplash2 overrides only toMainActivity, so its gameId of 1001 comes from the manifest.
     */
    public static class GameSplash extends SplashScreenActivity {
        @Override
        public void toMainActivity() {
            // The splash hands off to this activity; the tests read it back as the next started
            // activity.
            startActivity(new Intent(this, GameActivity.class));
        }

        @Override
        public String getAppId() {
            return "77";
        }
    }

    public static class GameSplash2 extends SplashScreen2Activity {
        @Override
        public void toMainActivity() {
            startActivity(new Intent(this, GameActivity.class));
        }
    }

    @Test
    public void splashScreenActivityShowsFetchesDownloadsAndOpensTheGame() throws Exception {
        runSplash(GameSplash.class, "gameId=77&channel=ch_asset");
    }

    @Test
    public void splashScreen2ActivityDoesTheSameWithTheManifestAppId() throws Exception {
        runSplash(GameSplash2.class, "gameId=1001&channel=ch_asset");
    }

    @Test
    public void aPictureDownloadThatFailsIsTriedAgainAtTheNextStart() throws Exception {
        // A restarted server and a cleared SplashLoader singleton make this scenario independent
        // of the others.
        StandInServer.start(Collections.<String, String>emptyMap());
        ReflectionHelpers.setStaticField(SplashLoader.class, "instance", null);
        byte[] png = png();
        StandInServer.offerSplash("splash-1.png", png);
        Robolectric.buildActivity(GameSplash.class).setup();
        // Called with null arguments to get the instance the splash start just created; its path
        // field is the folder that downloads go to.
        SplashLoader loader = SplashLoader.getInstance(null, null);
        String path = ReflectionHelpers.getField(loader, "path").toString();
        // Stored files are named by the Base64 of the picture URL, so the expected file name can
        // be computed here.
        File first = new File(path, Base64Coder.encodeString("http://splash.example/files/splash-1.png"));
        // The wait ends only when the whole first picture has been written.
        TestSupport.awaitMain(() -> first.length() == png.length);

        // the next picture's download is cut
        String url = "http://splash.example/files/splash-2.png";
        // Counts attempts at the second URL; only attempt 0 throws, so every later attempt goes
        // through.
        AtomicInteger cut = new AtomicInteger();
        OkHttpClient client = ReflectionHelpers.getField(loader, "mOkHttpClient");
        // The interceptor goes on SplashLoader's own client, so every download it makes passes
        // through it.
        client.interceptors().add(chain -> {
            if (chain.request().urlString().equals(url) && cut.getAndIncrement() == 0) {
                throw new IOException("connection reset");
            }
            return chain.proceed(chain.request());
        });
        // The restarted server offers splash-2, so the next start wants the second picture.
        StandInServer.start(Collections.<String, String>emptyMap());
        StandInServer.offerSplash("splash-2.png", png);
        Robolectric.buildActivity(GameSplash.class).setup();
        // Waits for the cut attempt and for SPLASH_IMG_URL in the default preferences to name the
        // second URL.
        TestSupport.awaitMain(() -> cut.get() == 1 && url.equals(PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("SPLASH_IMG_URL", null)));

        // the start after it fetches it
        Robolectric.buildActivity(GameSplash.class).setup();
        // At the third start the interceptor lets the request through because cut is past 0, so
        // the second picture must be written in full.
        File second = new File(path, Base64Coder.encodeString(url));
        TestSupport.awaitMain(() -> second.length() == png.length);
    }

    /**
     * A 4x4 RGB PNG made with ImageIO; it is small but decodable, so a stored copy shows as a
     * BitmapDrawable.
     */
    private static byte[] png() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    private static void runSplash(Class<? extends Activity> splash, String query) throws Exception {
        StandInServer.start(Collections.<String, String>emptyMap());
        ReflectionHelpers.setStaticField(SplashLoader.class, "instance", null);
        byte[] png = png();
        StandInServer.offerSplash("splash-1.png", png);
        // The count is taken before the run, so the last assertion checks for exactly two new
        // placard requests, one per start.
        int asked = StandInServer.count("/wshouyou/placardAction_getPlacardDetail");

        // first start: nothing stored; the picture is fetched for the next start
        Activity first = Robolectric.buildActivity(splash).setup().get();
        File dir = new File(ReflectionHelpers.getField(SplashLoader.getInstance(null, null), "path").toString());
        // The download is done when the folder holds exactly one file of the picture's full size.
        TestSupport.awaitMain(() -> dir.listFiles() != null && dir.listFiles().length == 1
                && dir.listFiles()[0].length() == png.length);
        // Each splash class must send its own game ID together with the channel, matching the
        // query exactly.
        assertTrue(StandInServer.requests.contains("/wshouyou/placardAction_getPlacardDetail?" + query));
        // Nothing was stored before the first start, so the view's background is not a bitmap.
        assertFalse(first.findViewById(R.id.iv_splash_view).getBackground() instanceof BitmapDrawable);
        // Advancing the main looper by 4000 ms must be enough for the splash to start GameActivity
        // and finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(GameActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // next start: the stored picture shows; a server with no placards removes it
        StandInServer.start(Collections.<String, String>emptyMap());
        // The restarted server was given no placards, but the picture stored by the first start
        // still shows.
        Activity second = Robolectric.buildActivity(splash).setup().get();
        assertTrue(second.findViewById(R.id.iv_splash_view).getBackground() instanceof BitmapDrawable);
        // With no placards listed, the stored picture is then deleted in the background.
        TestSupport.awaitMain(() -> dir.listFiles().length == 0);
        assertEquals(asked + 2, StandInServer.count("/wshouyou/placardAction_getPlacardDetail"));
    }
}
