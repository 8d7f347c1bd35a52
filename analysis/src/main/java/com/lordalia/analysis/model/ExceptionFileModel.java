/*
 * Builds a crash report from the inherited device header plus a list of uncaught exceptions, and
 * writes it as JSON under the app files directory. A caller makes an UncatchException from a
 * Throwable, passes it to the constructor or to appendException, and then calls saveToFile.
 * getInstanceFromJson reads a saved report back. With no file given, each save goes to a new file
 * in .ex named by the current time in milliseconds.
 */
package com.lordalia.analysis.model;

import android.content.Context;

import com.google.gson.Gson;
import com.lordalia.analysis.utils.ALOG;
import com.lordalia.analysis.utils.AnalysiFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ExceptionFileModel extends BaseModel{
	/**
	 * Exceptions are kept in the order they were added, and duplicates with the same id are all
	 * kept.
	 */
	public ArrayList<UncatchException> exceptions = new ArrayList<ExceptionFileModel.UncatchException>();
	
	
	public static final class UncatchException{
		public int id;
		public String message;
		public String stack_trace;
		public long time;
		
		/**
		 * id hashes only the frames (file, class.method, line), so the same crash site gives the
		 * same id whatever the message. Different stacks can still collide.
		 */
		public UncatchException(Throwable ex) {
			StackTraceElement[] eles = ex.getStackTrace();
			
			StringBuffer sbIds = new StringBuffer();
			for (int i = 0; i < eles.length; i++) {
				// Each frame becomes "file class.method line", for example "Main.java
				// com.a.Main.run 42", and the frames are joined with no separator between them.
				StringBuffer sb = new StringBuffer();
				// A frame without a file name appends the text "null" here.
				sb.append(eles[i].getFileName() + " ");
				sb.append(eles[i].getClassName() + ".");
				sb.append(eles[i].getMethodName() + " ");
				sb.append(eles[i].getLineNumber() + "");
				
				sbIds.append(sb);
			}
			
			id = sbIds.toString().hashCode();
			
			// message is null for a Throwable created without one.
			message = ex.getMessage();
			time = System.currentTimeMillis();
			
			try {
				// The trace is stored URL-encoded. It stays null if encoding fails.
				stack_trace = URLEncoder.encode(AnalysiFileUtils.getStackTraceString(ex) , "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	public ExceptionFileModel(Context context ,UncatchException exception) {
		super(context);
		exceptions.add(exception);
	}
	/**
	 * Starts with an empty exceptions list, which appendException fills later.
	 */
	public ExceptionFileModel(Context context) {
		super(context);
	}
	public void appendException(UncatchException exception){
		exceptions.add(exception);
	}
	
	public static String getExecptionLogDir(Context context){
		return context.getFilesDir() + "/.ex";
	}
	
	
	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	
	/**
	 * A given file that already exists is deleted and written again in full; the default name
	 * changes every millisecond, so saves do not overwrite each other.
	 */
	public void saveToFile(Context context ,File file){
		if(file == null)
			file = new File(getExecptionLogDir(context) +"/"+ System.currentTimeMillis()+".log");
		
		if(file.exists())
			file.delete();
		
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(file);
			String json = toJson();
			// getBytes uses the platform default charset, which is UTF-8 on Android.
			os.write(json.getBytes());
			if (ALOG.DEBUG) {
				ALOG.CC("AnalysisModel.saveToFile file:"
						+ file.getAbsolutePath());
				ALOG.CC("AnalysisModel.saveToFile json:" + json);
			}
		} catch (Exception e) {
			// Failures are only printed, so the caller cannot tell whether the file was written.
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Parses the text as given; spaces are not stripped first.
	 */
	public static ExceptionFileModel getInstanceFromJson(String json){
		Gson gson = new Gson();
		return gson.fromJson(json, ExceptionFileModel.class);
	}
	
	public String toString(){
		return toJson();
	}
	
}
