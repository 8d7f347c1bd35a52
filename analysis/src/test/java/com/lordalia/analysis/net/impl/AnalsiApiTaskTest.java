/*
 * Tests AnalsiApiTask and AnalsiMyHttpClient against StandInServer. It checks how unusable answers
 * map to status codes, that one client can hold two open responses, and that without a network
 * Analysis neither posts logs nor fetches config. setUp clears singletons and sets Wi-Fi before
 * each test.
 */
package com.lordalia.analysis.net.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.lordalia.analysis.Analysis;
import com.lordalia.analysis.TestSupport;
import com.lordalia.analysis.model.AnalysisModel;
import com.lordalia.analysis.net.AnalysiTaskCallback;

import java.io.File;
import java.util.Collections;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AnalsiApiTaskTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.reset();
		TestSupport.onWifi(app);
	}

	/**
	 * Calls run rather than start, so the request finishes on the test thread and code[0] is
	 * filled when it returns. Success is recorded as 200 and failure as its error code; the
	 * request carries null params.
	 */
	private int codeOf(String url) {
		final int[] code = new int[1];
		new AnalsiApiTask(app, url, new AnalysiTaskCallback<String>() {
			@Override
			public void onSuccess(String s) {
				code[0] = 200;
			}

			@Override
			public void onError(int errorCode) {
				code[0] = errorCode;
			}
		}, null).run();
		return code[0];
	}

	@Test
	public void answersThatAreNotUsableMapToTheirCodes() throws Exception {
		// a raw % in the answer cannot be URL-decoded
		StandInServer.start(Collections.singletonMap("discount", "100%"));
		assertEquals(AnalsiNetConstants.STATUS_HTTP_DATA_ERROR,
				codeOf("http://analysis.example/analysis/onlineConfig"));
		// A path the server does not answer maps to STATUS_CONNECT_ERROR.
		assertEquals(AnalsiNetConstants.STATUS_CONNECT_ERROR,
				codeOf("http://analysis.example/analysis/none"));
		// A connection to port 1 on localhost fails, and that failure maps to
		// STATUS_CONNECT_TIMEOUT.
		assertEquals(AnalsiNetConstants.STATUS_CONNECT_TIMEOUT, codeOf("http://localhost:1/"));
	}

	@Test
	public void oneClientCarriesTwoRequestsAtOnce() throws Exception {
		StandInServer.start(Collections.singletonMap("gift", "on"));
		AnalsiMyHttpClient client = AnalsiMyHttpClient.newInstance(app);
		HttpResponse first = client.execute(new HttpPost("http://analysis.example/analysis/onlineConfig"));
		// the first answer is still open when the second request goes out
		HttpResponse second = client.execute(new HttpPost("http://analysis.example/analysis/onlineConfig"));
		// Both succeeding shows the second request was not held back by the connection the unread
		// first response still occupies.
		assertEquals(200, first.getStatusLine().getStatusCode());
		assertEquals(200, second.getStatusLine().getStatusCode());
	}

	@Test
	public void withoutNetworkNothingIsSent() throws Exception {
		StandInServer.start(Collections.singletonMap("gift", "on"));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the code sees no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		File old = TestSupport.write(new File(AnalysisModel.getAnalysisLogDir(app)), "2020-01-01.log", "{}");
		int posted = StandInServer.count("/analysis/log");
		int fetched = StandInServer.count("/analysis/onlineConfig");

		Analysis.init(app);
		Analysis.event("offline");
		// Gives background work half a second to issue any request before the counts are compared.
		Thread.sleep(500);

		assertEquals(posted, StandInServer.count("/analysis/log"));
		assertEquals(fetched, StandInServer.count("/analysis/onlineConfig"));
		// The older log is still there because it was never sent.
		assertTrue(old.exists());
	}
}
