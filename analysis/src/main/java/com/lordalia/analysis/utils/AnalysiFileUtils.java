/*
 * Two static helpers: one reads the kernel mount table and lists the mount points of /dev/
 * devices, the other renders a Throwable's full stack trace as a string.
 */
package com.lordalia.analysis.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class AnalysiFileUtils {

	/**
	 * /proc/mounts 中 /dev/ 设备的挂载点
	 */
	public static List<String> scanDevMounts() {
		List<String> mounts = new ArrayList<String>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = br.readLine()) != null) {
				// Fields are separated by spaces, with the device first and the mount point
				// second. For example, "/dev/block/x /data ext4 rw 0 0" adds "/data", and a mount
				// point seen before is skipped.
				String[] parts = line.split(" ");
				if (parts.length > 1 && parts[0].startsWith("/dev/") && !mounts.contains(parts[1])) {
					mounts.add(parts[1]);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return mounts;
	}

	public static String getStackTraceString(Throwable tr) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		tr.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
