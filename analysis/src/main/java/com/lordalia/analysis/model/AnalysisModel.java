/*
 * Collects analytics data, app information built at construction and event information created on
 * first request, and stores it as JSON through Gson in a dated log file under the app's private
 * files directory. saveToFile serializes with toJson, and getInstanceFromJson rebuilds an instance
 * from such text.
 */
package com.lordalia.analysis.model;

import android.content.Context;

import com.google.gson.Gson;
import com.lordalia.analysis.utils.ALOG;
import com.lordalia.analysis.utils.AnalysiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AnalysisModel extends BaseModel{
	public ApplicationModel device_app_infos;
	public EventModel event_info;
	
	public AnalysisModel(Context context) {
		super(context);
		device_app_infos = new ApplicationModel(context);
	}
	
	/**
	 * Created lazily, so event_info stays null until first requested, and Gson leaves null fields
	 * out of the JSON by default.
	 */
	public EventModel getEventModel(Context context){
		if(event_info == null){
			event_info = new EventModel(context);
		}
		return event_info;
	}
	
	public static String getAnalysisLogDir(Context context){
		return context.getFilesDir() + "/.anis";
	}
	
	public static String getAnalysisLogName(){
		return AnalysiUtils.getCurrentDateLogName() + ".log";
	}
	
	/**
	 * A null file falls back to the current date's log path; an existing file is deleted first, so
	 * its contents are replaced rather than appended, and write errors are only printed.
	 */
	public void saveToFile(Context context ,File file) {
		if(file == null)
			file = new File(getAnalysisLogDir(context) + "/" + getAnalysisLogName());
		
		if(file.exists()){
			file.delete();
			System.gc();
		}
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(file);
			String json = toJson();
			if(ALOG.DEBUG){
				ALOG.CC("AnalysisModel.saveToFile file:" + file.getAbsolutePath());
				ALOG.CC("AnalysisModel.saveToFile json:" + json);
			}
			os.write(json.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(os != null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	public String toString(){
		return toJson();
	}
	
	public final String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	
	/**
	 * Gson parse errors propagate to the caller.
	 */
	public static AnalysisModel getInstanceFromJson(String json) throws Exception{
		if(ALOG.DEBUG){
			ALOG.CC("AnalysisModel.getInstanceFromJson json:" + json);
		}
		Gson gson = new Gson();
		return gson.fromJson(json, AnalysisModel.class);
	}
}
