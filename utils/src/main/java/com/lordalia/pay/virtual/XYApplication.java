/*
 * Only logs after the framework setup in super.onCreate; a subclass that overrides onCreate must
 * call super to keep that log.
 */
package com.lordalia.pay.virtual;

import android.app.Application;

import com.lordalia.pay.virtual.utils.LOG;

/**
 * 支付库的 Application, 游戏的 Application 继承它
 */
public class XYApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		LOG.i("XYApplication", "onCreate");
	}
}
