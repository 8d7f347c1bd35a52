/*
 * Result codes passed to AnalysiTaskCallback: 200 comes with a body, while 1001, 1002, 1003 and
 * 1005 report failures.
 */
package com.lordalia.analysis.net.impl;

public interface AnalsiNetConstants {
	public static final int STATUS_CODE_OK = 200;
	/**
	 * 数据解析异常
	 */
	public static final int STATUS_HTTP_DATA_ERROR = 1001;
	/**
	 * 网络异常
	 */
	public static final int STATUS_CONNECT_TIMEOUT = 1002;
	/**
	 * 数据异常
	 */
	public static final int STATUS_CONNECT_ERROR = 1003;
	public static final int STATUS_ERROR = 1005;

}
