/*
 * Static helpers for the analysis code: a hex MD5 of a string, today's date as a log name, an
 * API-level check, gamepad detection and gzip compression.
 */
package com.lordalia.analysis.utils;

import android.os.Build;
import android.view.InputDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public class AnalysiUtils {

	/**
	 * 字符串的MD5, 32位小写十六进制
	 */
	public static String str2MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a signed byte into 0 to 255, so byte -1 prints as "ff"
				// and the 16 digest bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 当天日志的文件名, 如 2026-12-15
	 */
	public static String getCurrentDateLogName() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	/**
	 * InputDevice.getDescriptor 需要 API 16
	 */
	public static boolean isKeyAdaptableMinVersion() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isGamepad(InputDevice device) {
		if (device == null) {
			return false;
		}
		int sources = device.getSources();
		// Each test requires every bit of the source constant, not just any overlap.
		// SOURCE_GAMEPAD also carries a source-class bit, so a device that shares only that bit
		// does not count as a gamepad.
		return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
				|| (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
	}

	/**
	 * gzip 压缩字符串的 UTF-8 字节
	 */
	public static byte[] zip(String str) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bos);
		gzip.write(str.getBytes("UTF-8"));
		// close finishes the gzip stream and writes its trailer, so the buffer may only be read
		// after this call.
		gzip.close();
		return bos.toByteArray();
	}
}
