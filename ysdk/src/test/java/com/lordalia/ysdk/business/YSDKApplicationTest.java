/*
 * Runs with YSDKApplication as the Robolectric application, so its startup has already happened
 * when each test begins. The first test checks that the analytics and crash services were set up
 * with the IDs and channel from the manifest. The others serve an onHomeExitGame channel list from
 * StandInServer and check that sending an activity to the background exits the process only when
 * the list includes this app's channel.
 */
package com.lordalia.ysdk.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.lordalia.analysis.Analysis;
import com.lordalia.analysis.TestSupport;
import com.tencent.bugly.crashreport.CrashReport;
import com.tendcloud.tenddata.TalkingDataGA;
import com.umeng.analytics.AnalyticsConfig;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.ExitTrap;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = YSDKApplication.class)
public class YSDKApplicationTest {

    @After
    public void tearDown() {
        // Disarmed after every test so the trap never outlives the test that set it.
        ExitTrap.disarm();
    }

    @Test
    public void startInitialisesTheServicesWithTheManifestIds() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof YSDKApplication);
        assertEquals("umeng-test-key", AnalyticsConfig.getAppkey(app));
        assertEquals("bugly-test-id", CrashReport.getAppID());
        assertEquals("ch_asset", CrashReport.getAppChannel());
        assertEquals("td-test-id", TalkingDataGA.appId);
        assertEquals("ch_asset", TalkingDataGA.channel);
    }

    @Test
    public void goingToTheBackgroundExitsWhereTheOnlineConfigListsTheChannel() throws Exception {
        // One recorded exit, with status 0.
        assertEquals(Collections.singletonList(0), exitsOnBackWith("[\"other\",\"ch_asset\"]"));
    }

    @Test
    public void goingToTheBackgroundElsewhereDoesNotExit() throws Exception {
        assertEquals(Collections.emptyList(), exitsOnBackWith("[\"other\"]"));
    }

    private Object exitsOnBackWith(String channels) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The reset and a fresh init make Analysis fetch the channel list served for this test.
        TestSupport.reset();
        TestSupport.onWifi(app);
        StandInServer.start(Collections.singletonMap("onHomeExitGame", channels));
        Analysis.init(app);
        // Waits until the online config holds exactly the served list before the activity goes to
        // the background.
        TestSupport.await(() -> channels.equals(Analysis.getOnlineConfigParams("onHomeExitGame")));

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // Armed after setup, so only exits that come from pausing and stopping the activity are
        // recorded.
        ExitTrap.arm();
        try {
            controller.pause().stop();
            // Running the main looper for 200 ms lets work posted after onStop run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        } catch (SecurityException trapped) {
            // System.exit on this thread
        }
        // The exit statuses recorded by the trap; an empty list means the process kept running.
        return ExitTrap.exits;
    }
}
