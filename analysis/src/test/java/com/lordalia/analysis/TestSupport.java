/*
 * Helpers the tests share. reset nulls the static singleton fields by reflection, onWifi makes a
 * connected Wi-Fi network the active one, await and awaitMain poll a condition against a deadline,
 * and write puts a text file in place. Tests call reset and then onWifi in setUp, before anything
 * starts Analysis.
 */
package com.lordalia.analysis;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lordalia.analysis.handle.AnalysisHandler;
import com.lordalia.analysis.handle.UncaughtExceptionHandler;
import com.lordalia.analysis.net.AnalysiApiContext;
import com.lordalia.analysis.net.impl.AnalsiApi;
import com.lordalia.analysis.onlineconfig.OnlineConfig;
import com.lordalia.analysis.utils.AnalysiDeviceState;
import com.lordalia.analysis.utils.AnalysiPreferenceUitl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Shared by the tests of this module and of the SDK module (test-jar). */
public final class TestSupport {
	/** Singletons keep the context of the test that made them: each test starts from none. */
	public static void reset() throws Exception {
		clear(Analysis.class, "mQueue", "mAppContext", "mOnlineConfig", "mUncaughtExceptionHandler",
				"mAnalysisHandler", "mChannel");
		// Set after the fields are cleared, so the flag does not carry over from a test that
		// enabled crash capture.
		Analysis.setExceptionAnalysis(false);
		clear(AnalysisHandler.class, "mInstance");
		clear(OnlineConfig.class, "mInstance");
		clear(UncaughtExceptionHandler.class, "mInstance");
		clear(AnalsiApi.class, "mInstance");
		clear(AnalysiApiContext.class, "mInstance");
		clear(AnalysiDeviceState.class, "mPhoneState");
		clear(AnalysiPreferenceUitl.class, "mInstance");
	}

	/** A connected network named as a device names it (Robolectric's default has no type name). */
	public static void onWifi(Context context) {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Set by reflection because NetworkInfo has no public setter for it; readers of
		// getTypeName then get "WIFI" rather than null.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(wifi);
	}

	/**
	 * Works only on static fields: set(null, ...) has no instance to use, and a primitive field
	 * would reject the null value.
	 */
	private static void clear(Class<?> clazz, String... names) throws Exception {
		for (String name : names) {
			Field field = clazz.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/**
	 * Polls every 20 ms of real time and fails with "timed out" after 15 s. The condition is
	 * checked before the deadline, so one that already holds never sleeps.
	 */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Runs the main looper (its clock 50 ms a turn) until the condition holds. */
	public static void awaitMain(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Work posted to the main looper runs here only when the looper is idled, so each turn
			// advances its clock by 50 ms. The 10 ms real sleep lets background threads make
			// progress between turns.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	public static File write(File dir, String name, String text) throws Exception {
		// Creates any missing directories and replaces an existing file of the same name.
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
