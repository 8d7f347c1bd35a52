/*
 * Keeps the current day's analytics model in a log file and uploads the files of earlier days.
 * Each page or event call runs the same cycle: load today's model from its file or build a new
 * one, change it, save it back, then let onEvent decide whether to upload. sendAnalysis posts
 * every file in the log directory except today's, URL encoded and zipped, and deletes a file only
 * when the JSON reply has "return" equal to "success". The in-memory lastSendDataTime, shared by
 * init and all event calls, limits uploads to one per 24 hours per process.
 */
package com.lordalia.analysis.handle;

import android.content.Context;

import com.lordalia.analysis.model.AnalysisModel;
import com.lordalia.analysis.model.EventModel;
import com.lordalia.analysis.net.AnalysiNetworkUtils;
import com.lordalia.analysis.net.AnalysiTaskCallback;
import com.lordalia.analysis.net.impl.AnalsiApi;
import com.lordalia.analysis.utils.ALOG;
import com.lordalia.analysis.utils.AnalysiUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class AnalysisHandler {
	/**
	 * Starts at 0 and is set only when a send begins with network available, so until then every
	 * event tries to upload.
	 */
	private long lastSendDataTime;
	private Context mAppContext;
	private static AnalysisHandler mInstance;

	private AnalysisHandler(Context context) {
		mAppContext = context;
	}

	/**
	 * Lazily created singleton; the context from the first call is kept, and later arguments are
	 * ignored.
	 */
	public static AnalysisHandler getInstance(Context context) {

		if (mInstance == null) {
			mInstance = new AnalysisHandler(context);
		}
		return mInstance;
	}

	public void init() {
		if (ALOG.DEBUG) {
			ALOG.CC("---AnalysisHandler.init ");
		}
		AnalysisModel model = getCurrentDateAnalysisModel();
		model.saveToFile(mAppContext, null);
		sendAnalysis();
	}

	public void onGetGpuInfo(String renderer, String vendor, String version,
			String extensions) {

		AnalysisModel anisModel = getCurrentDateAnalysisModel();
		// Nothing is saved when the model has no device or GPU section to fill in.
		if (anisModel == null || anisModel.device_info == null
				|| anisModel.device_info.gpu_info == null) {
			return;
		}

		anisModel.device_info.gpu_info.gl_renderer = renderer;
		anisModel.device_info.gpu_info.gl_vendor = vendor;
		anisModel.device_info.gpu_info.gl_version = version;
		anisModel.device_info.gpu_info.gl_extensions = extensions;

		anisModel.saveToFile(mAppContext, null);
		onEvent();
	}

	/**
	 * Every event call reads and rewrites the whole day file, so one call's change reaches the
	 * next call only through disk.
	 */
	public void pageStart(final String name) {
		AnalysisModel anisModel = getCurrentDateAnalysisModel();
		EventModel model = anisModel.getEventModel(mAppContext);
		model.onPageStart(name);
		anisModel.saveToFile(mAppContext, null);
		onEvent();
	}

	public void pageEnd(final String name) {
		AnalysisModel anisModel = getCurrentDateAnalysisModel();
		EventModel model = anisModel.getEventModel(mAppContext);
		model.onPageEnd(name);
		anisModel.saveToFile(mAppContext, null);
		onEvent();
	}

	public void addEvent(final String name) {
		AnalysisModel anisModel = getCurrentDateAnalysisModel();
		EventModel model = anisModel.getEventModel(mAppContext);
		model.event(name);
		anisModel.saveToFile(mAppContext, null);
		onEvent();

	}

	public void addEvent(final String name, final String value) {
		AnalysisModel anisModel = getCurrentDateAnalysisModel();
		EventModel model = anisModel.getEventModel(mAppContext);
		model.event(name, value);
		anisModel.saveToFile(mAppContext, null);
		onEvent();

	}

	public void addEvent(final String name, final String value,
			final HashMap<String, String> map) {
		AnalysisModel anisModel = getCurrentDateAnalysisModel();
		EventModel model = anisModel.getEventModel(mAppContext);
		model.event(name, value, map);
		anisModel.saveToFile(mAppContext, null);
		onEvent();
	}

	private void onEvent() {
		// Example: after a send at 10:00, timeSub passes 86400000 ms (24 h) only after 10:00 the
		// next day; while lastSendDataTime is still 0, every event passes the check.
		long timeSub = System.currentTimeMillis() - lastSendDataTime;
		// send at most once a day
		if (timeSub > 86400000) {
			sendAnalysis();
		}
	}

	private AnalysisModel getCurrentDateAnalysisModel() {
		File currfile = null;

		// Today's file is found by comparing each name in the log directory with today's log name.
		File exFiles = new File(AnalysisModel.getAnalysisLogDir(mAppContext));

		if (exFiles != null && exFiles.exists()) {
			File[] listFiles = exFiles.listFiles();
			for (int i = 0; i < listFiles.length; i++) {
				File file = listFiles[i];
				if (file.getName().equals(AnalysisModel.getAnalysisLogName())) {
					currfile = file;
					break;
				}
			}
		}

		try {
			// A missing file, a null parse result or any exception while reading falls through to
			// a new model for today.
			if (currfile != null) {
				AnalysisModel model = AnalysisModel
						.getInstanceFromJson(getFileContent(currfile));
				if (model != null) {
					return model;
				} else {
					ALOG.CC("getCurrentDateAnalysisModel File info : "
							+ currfile.getName());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new AnalysisModel(mAppContext);

	}

	private void sendAnalysis() {
		if (!AnalysiNetworkUtils.hasNetwork(mAppContext)) {
			return;
		}

		// The time is stamped before any upload result is known, so failed posts also count toward
		// the daily limit and are retried only after 24 hours or on the next init.
		lastSendDataTime = System.currentTimeMillis();

		File exFiles = new File(AnalysisModel.getAnalysisLogDir(mAppContext));
		if (!exFiles.exists()) {
			exFiles.mkdirs();
		}

		File[] listFiles = exFiles.listFiles();
		if (listFiles == null) {
			return;
		}

		if (ALOG.DEBUG) {
			ALOG.CC("AnalysisHandler.sendAnalysis anFileSize:" + listFiles.length);
		}

		for (int i = 0; i < listFiles.length; i++) {
			final File file = listFiles[i];
			// the current day's log is still being written
			if (file.getName().equals(AnalysisModel.getAnalysisLogName())) {
				continue;
			}
			String content = getFileContent(file);
			byte[] data = null;
			try {
				data = AnalysiUtils.zip(URLEncoder.encode(content, "UTF-8"));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Each file gets its own callback, and the captured file means a reply deletes only
			// the log it belongs to.
			AnalsiApi.getInstance(mAppContext).postAnalysisLog(data,
					new AnalysiTaskCallback<String>() {

						@Override
						public void onSuccess(String t) {
							if (ALOG.DEBUG) {
								ALOG.CC("AnalysisHandler.sendAnalysis onSuccess:" + t);
							}

							boolean del = false;
							try {
								JSONObject jsonObject = new JSONObject(t);
								// optString gives an empty string when "return" is absent, and a
								// reply that is not JSON throws into the catch; in both cases the
								// file is kept for the next send.
								String states = jsonObject.optString("return");

								if (states.equals("success")) {
									del = file.delete();
								}

								if (ALOG.DEBUG) {
									ALOG.CC("AnalysisHandler.sendAnalysis del:"
											+ del);
								}

							} catch (Exception e) {
								e.printStackTrace();
							}

						}

						@Override
						public void onError(int code) {
							if (ALOG.DEBUG) {
								ALOG.CC("AnalysisHandler.sendAnalysis onError:"
										+ code);
							}
						}

					});
		}
	}

	/**
	 * Joins all lines without separators, so line breaks in the file are lost; returns null when
	 * reading throws.
	 */
	private String getFileContent(File file) {

		BufferedReader br = null;
		InputStreamReader reader = null;
		FileInputStream inputStream = null;

		try {
			reader = new InputStreamReader(new FileInputStream(file));
			br = new BufferedReader(reader);
			StringBuffer sb = new StringBuffer();
			String readLine = null;

			while ((readLine = br.readLine()) != null) {
				sb.append(readLine);
			}

			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
