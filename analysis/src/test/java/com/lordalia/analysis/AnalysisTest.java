/*
 * Drives Analysis end to end under Robolectric. Events and page lifecycles land in today's JSON
 * log, earlier logs are posted and deleted when accepted, online config is fetched once and
 * served, and crashes post a stack trace before System.exit. Each test starts with cleared
 * singletons, Wi-Fi, a StandInServer whose config answers gift=on, and an armed ExitTrap whose
 * exits list the tests read; tearDown restores the uncaught-exception handler.
 */
package com.lordalia.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.ViewGroup;

import com.lordalia.analysis.handle.AnalysisHandler;
import com.lordalia.analysis.model.AnalysisModel;
import com.lordalia.analysis.model.EventModel;
import com.lordalia.analysis.model.ExceptionFileModel;
import com.lordalia.analysis.net.AnalysiApiContext;
import com.lordalia.analysis.onlineconfig.OnlineConfig;
import com.lordalia.analysis.utils.AnalysiDeviceState;
import com.torbeRel.adapt.activity.TempActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ExitTrap;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
	private Application app;
	private Thread.UncaughtExceptionHandler defaultHandler;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.reset();
		TestSupport.onWifi(app);
		StandInServer.start(Collections.singletonMap("gift", "on"));
		// Saved so tearDown can restore it and crashHandlerInstalled can tell when Analysis has
		// replaced it.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		ExitTrap.arm();
	}

	@After
	public void tearDown() {
		ExitTrap.disarm();
		// Without this, a later test's crashing thread would still reach the handler this test
		// installed.
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
	}

	/**
	 * A missing or unreadable file reads as an empty string, so a poll keeps trying instead of
	 * throwing.
	 */
	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void eventsAndPagesAreLoggedTodayAndEarlierLogsArePosted() throws Exception {
		File dir = new File(AnalysisModel.getAnalysisLogDir(app));
		// Two daily logs dated before today: one is valid model JSON holding old_event, the other
		// is text that is not JSON.
		File old = TestSupport.write(dir, "2020-01-01.log", "{\"event_info\":{\"events\":[{\"name\":\"old_event\"}]}}");
		File broken = TestSupport.write(dir, "2020-01-02.log", "broken");
		int posted = StandInServer.count("/analysis/log");

		Analysis.setAppID("42");
		Analysis.setChannel("ch1");
		Analysis.init(app);
		Analysis.onPageStart("Main");
		Analysis.event("e1");
		Analysis.event("e2", "big win");
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("k", "v");
		Analysis.event("e3", "v3", map);
		Analysis.onPageEnd("Main");

		File today = new File(dir, AnalysisModel.getAnalysisLogName());
		// Writing happens off the test thread, so the test polls until onPageEnd, the last call,
		// shows up in the file.
		TestSupport.await(() -> read(today).contains("page_end"));
		AnalysisModel model = AnalysisModel.getInstanceFromJson(read(today));
		assertEquals("42", model.app_info.app_id);
		assertEquals("ch1", model.app_info.channel);
		EventModel events = model.event_info;
		assertEquals(3, events.events.size());
		assertEquals("e1", events.events.get(0).name);
		// The event type follows the call's arity: a name alone gives 1, a value gives 2, and a
		// map gives 3.
		assertEquals(1, events.events.get(0).type);
		assertEquals("big win", events.events.get(1).value);
		assertEquals(2, events.events.get(1).type);
		assertEquals("v", events.events.get(2).map.get("k"));
		assertEquals(3, events.events.get(2).type);
		assertEquals("page_start", events.lifecycles.get(0).type);
		assertEquals("page_end", events.lifecycles.get(1).type);

		// Both older logs are posted, which is why two more requests are expected. The valid one
		// is deleted, while the broken one, which the server refused, stays on disk.
		TestSupport.await(() -> !old.exists() && StandInServer.count("/analysis/log") == posted + 2);
		assertTrue(StandInServer.analysisLogs.stream()
				.anyMatch(log -> log.toString().contains("old_event")));
		assertTrue("a log the server refused is kept", broken.exists());
		assertEquals(AnalysiDeviceState.get(app).getPhoneId(), AnalysiApiContext.getInstance(app).getImei());
	}

	@Test
	public void onlineConfigIsFetchedAtMostEvery30Minutes() throws Exception {
		int fetched = StandInServer.count("/analysis/onlineConfig");
		Analysis.init(app);
		// init makes exactly one fetch, and the answered gift=on can then be read back through
		// getOnlineConfigParams.
		TestSupport.await(() -> StandInServer.count("/analysis/onlineConfig") == fetched + 1);
		TestSupport.await(() -> "on".equals(Analysis.getOnlineConfigParams("gift")));

		// A second init right afterwards must not fetch again. The half-second sleep gives any
		// such request time to arrive before the count is checked.
		OnlineConfig.getInstance(app).init();
		Thread.sleep(500);
		assertEquals(fetched + 1, StandInServer.count("/analysis/onlineConfig"));
	}

	@Test
	public void crashesAndReportedExceptionsArePostedThenTheProcessExits() throws Exception {
		File exDir = crashHandlerInstalled();

		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("uncaught-crash");
		});
		crashing.start();
		crashing.join();
		assertPostedAndDeleted(exDir, "uncaught-crash", 1);

		Analysis.onException(new RuntimeException("reported-exception"));
		assertPostedAndDeleted(exDir, "reported-exception", 2);

		Analysis.onJniException("jni-crash");
		assertPostedAndDeleted(exDir, "jni-crash", 3);
	}

	@Test
	public void aCrashOfflineOrRightAfterAnotherStillEndsTheProcess() throws Exception {
		File exDir = crashHandlerInstalled();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		crash("offline crash");
		TestSupport.await(() -> ExitTrap.exits.size() == 1);
		// The crash stays on disk as one .log file, yet the process still exits.
		assertEquals("kept for a later start", 1, exDir.listFiles((d, name) -> name.endsWith(".log")).length);

		crash("crash within 3 s");
		TestSupport.await(() -> ExitTrap.exits.size() == 2);
		// The second crash still exits but writes no further file, so the count stays at 1.
		assertEquals("not recorded again", 1, exDir.listFiles((d, name) -> name.endsWith(".log")).length);
	}

	/**
	 * Turns on exception capture before init, then waits for the default handler to change,
	 * because it is installed after init returns.
	 */
	private File crashHandlerInstalled() throws Exception {
		Analysis.setExceptionAnalysis(true);
		Analysis.init(app);
		TestSupport.await(() -> Thread.getDefaultUncaughtExceptionHandler() != defaultHandler);
		return new File(ExceptionFileModel.getExecptionLogDir(app));
	}

	private static void crash(String message) {
		new Thread(() -> {
			throw new IllegalStateException(message);
		}).start();
	}

	/**
	 * Waits for the given number of exits, then checks three things: the latest exit used code 0,
	 * a posted stack-trace JSON has a message field equal to the text, and no .log file is left.
	 */
	private static void assertPostedAndDeleted(File exDir, String message, int exits) throws Exception {
		TestSupport.await(() -> ExitTrap.exits.size() == exits);
		assertEquals(Integer.valueOf(0), ExitTrap.exits.get(exits - 1));
		assertTrue(StandInServer.stackTraces.stream().anyMatch(
				json -> json.toString().contains("\"message\":\"" + message + "\"")));
		File[] left = exDir.listFiles((d, name) -> name.endsWith(".log"));
		assertEquals(0, left.length);
	}

	@Test
	public void gpuStringsGoIntoTodaysModel() throws Exception {
		// GL does not run here: the GL view stays up until its surface is created
		TempActivity activity = Robolectric.buildActivity(TempActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The first content child is the GLSurfaceView; the GPU strings are then handed to
		// AnalysisHandler directly.
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof GLSurfaceView);

		AnalysisHandler.getInstance(app).onGetGpuInfo("renderer", "vendor", "OpenGLES3.2", "GL_ext");

		File today = new File(AnalysisModel.getAnalysisLogDir(app), AnalysisModel.getAnalysisLogName());
		// The file is read without awaiting, so this relies on onGetGpuInfo writing today's file
		// before it returns.
		AnalysisModel model = AnalysisModel.getInstanceFromJson(read(today));
		assertEquals("renderer", model.device_info.gpu_info.gl_renderer);
		assertEquals("vendor", model.device_info.gpu_info.gl_vendor);
		assertEquals("OpenGLES3.2", model.device_info.gpu_info.gl_version);
		assertEquals("GL_ext", model.device_info.gpu_info.gl_extensions);
	}
}
