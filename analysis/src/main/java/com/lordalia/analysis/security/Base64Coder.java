/*
 * Static helper over android.util.Base64. URL_SAFE writes '-' and '_' in place of '+' and '/', so
 * the output contains no path separator.
 */
package com.lordalia.analysis.security;

import android.util.Base64;

import java.nio.charset.Charset;

public class Base64Coder {

	/**
	 * UTF-8 字节的 Base64, 用 URL 安全字母表且不换行, 结果可作文件名
	 */
	public static String encodeString(String s) {
		return Base64.encodeToString(s.getBytes(Charset.forName("UTF-8")),
				Base64.URL_SAFE | Base64.NO_WRAP);
	}
}
