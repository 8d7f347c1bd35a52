/*
 * Builds requests to the statistics backend and starts each one on its own new AnalsiApiTask
 * thread, and results come back through the caller's AnalysiTaskCallback. getInstance creates one
 * instance lazily and reuses it, so the Context from the first call is kept and later Contexts are
 * ignored. Online config is sent as form name-value pairs, while logs and stack traces go as raw
 * bytes with null params.
 */
package com.lordalia.analysis.net.impl;

import android.content.Context;

import com.lordalia.analysis.net.AnalysiTaskCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 统计后台接口, 每个请求一个 AnalsiApiTask 线程
 */
public class AnalsiApi {
	private static final String BASE_URL = "http://analysis.example/analysis/";
	private static AnalsiApi mInstance;
	private Context mAppContext;

	private AnalsiApi(Context context) {
		mAppContext = context;
	}

	public static AnalsiApi getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AnalsiApi(context);
		}
		return mInstance;
	}

	/**
	 * 在线参数, 表单提交
	 */
	public void getOnlineConfig(Map<String, String> map, AnalysiTaskCallback<String> callback) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// An empty map still sends the request, just with no pairs.
		for (Map.Entry<String, String> entry : map.entrySet()) {
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		new AnalsiApiTask(mAppContext, BASE_URL + "onlineConfig", callback, params).start();
	}

	public void postAnalysisLog(byte[] data, AnalysiTaskCallback<String> callback) {
		new AnalsiApiTask(mAppContext, BASE_URL + "log", callback, null, data).start();
	}

	public void postStackTrance(byte[] data, AnalysiTaskCallback<String> callback) {
		new AnalsiApiTask(mAppContext, BASE_URL + "stackTrace", callback, null, data).start();
	}
}
