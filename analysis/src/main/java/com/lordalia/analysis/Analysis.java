/*
 * Static entry point that runs analytics and exception work on one background thread. init creates
 * the queue and starts a worker thread that takes Runnables from it one at a time, in FIFO order.
 * It then queues a first task that initialises online config, the event handler and, if enabled,
 * the crash handler. Every later page, event or exception call wraps a handler call in a Runnable
 * and puts it on the same queue, so the handlers run only on the worker thread and in call order.
 * Calls made before init find the handlers null, log an error and are dropped.
 */
package com.lordalia.analysis;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.lordalia.analysis.handle.AnalysisHandler;
import com.lordalia.analysis.handle.UncaughtExceptionHandler;
import com.lordalia.analysis.onlineconfig.OnlineConfig;
import com.lordalia.analysis.utils.ALOG;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Analysis 初始化  调用顺序 : 第一步 setAppID 第二部 setChannel 第三步 init
 */
public class Analysis {

	public static final int VERSION = 1;

	private static Context mAppContext;

	private static boolean mDebug = false;

	/**
	 * Created when the class loads, on whatever thread first touches Analysis; this class only
	 * hands it out through getHandler.
	 */
	private static Handler mHandel = new Handler();

	private static String mAppId = "-1";

	/** 渠道标识 */
	private static String mChannel;

	private static Thread mHandelThread;
	private static OnlineConfig mOnlineConfig;
	private static UncaughtExceptionHandler mUncaughtExceptionHandler;
	private static AnalysisHandler mAnalysisHandler;

	/**
	 * 是否记录异常日志
	 */
	private static boolean mExceptionAnalysis = false;

	/**
	 * Null until init runs, and its being non-null marks that init has already run, so a second
	 * init logs and returns without starting another worker.
	 */
	private static LinkedBlockingQueue<Runnable> mQueue;

	public static void init(final Context context) {

		if (ALOG.DEBUG) {
			ALOG.CC("---com.lordalia.analysis.Analysis.init() start");
		}

		if (TextUtils.isEmpty(mAppId)) {
			ALOG.e("Analysis", "AppId is null!");
			return;
		}

		// An empty or unset channel falls back to a fixed default, so getChannel returns a value
		// after init.
		if (TextUtils.isEmpty(mChannel)) {
			mChannel = "guan";
		}

		if (mQueue == null) {
			mQueue = new LinkedBlockingQueue<Runnable>();
		} else {
			ALOG.e("Analysis", "Has init");
			return;
		}

		startHandel();

		// Only the application context is kept in the static fields and handed to the three
		// handlers.
		mAppContext = context.getApplicationContext();

		mOnlineConfig = OnlineConfig.getInstance(mAppContext);

		mUncaughtExceptionHandler = UncaughtExceptionHandler
				.getInstance(mAppContext);

		mAnalysisHandler = AnalysisHandler.getInstance(mAppContext);

		try {
			// The init task is queued before init returns, so on the single worker it runs before
			// any page or event call made after init. mExceptionAnalysis is read when this task
			// runs, not when init is called.
			mQueue.put(new Runnable() {
				@Override
				public void run() {
					mOnlineConfig.init();
					mAnalysisHandler.init();
					if (mExceptionAnalysis) {
						mUncaughtExceptionHandler.init();
					}
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (ALOG.DEBUG) {
			ALOG.CC("---com.lordalia.analysis.Analysis.init() end");
		}
	}

	private static void startHandel() {
		mHandelThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs for the life of the process; an interrupt only prints a trace, and the loop
				// goes back to taking tasks.
				while (true) {
					try {
						Runnable runnabel = mQueue.take();
						if (runnabel != null) {
							runnabel.run();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		mHandelThread.start();
	}

	public static void onPageEnd(final String name) {
		if (mAnalysisHandler == null) {
			ALOG.e("Analysis", "mAnalysisHandler is null!!!!!!!");
			return;
		}
		try {
			mQueue.put(new Runnable() {
				@Override
				public void run() {
					mAnalysisHandler.pageEnd(name);
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static void onPageStart(final String name) {
		if (mAnalysisHandler == null) {
			ALOG.e("Analysis", "mAnalysisHandler is null!!!!!!!");
			return;
		}

		try {
			mQueue.put(new Runnable() {
				@Override
				public void run() {
					mAnalysisHandler.pageStart(name);
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	public static void event(final String name) {
		if (mAnalysisHandler == null) {
			ALOG.e("Analysis", "mAnalysisHandler is null!!!!!!!");
			return;
		}
		try {
			mQueue.put(new Runnable() {
				@Override
				public void run() {
					mAnalysisHandler.addEvent(name);
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Unlike the other event overloads, this one does not return early, so its end debug line is
	 * logged even when the call is dropped.
	 */
	public static void event(final String name, final String value) {
		if (ALOG.DEBUG)
			ALOG.CC("event start");

		if (mAnalysisHandler == null) {
			ALOG.e("Analysis", "mAnalysisHandler is null!!!!!!!");
		} else {
			try {
				mQueue.put(new Runnable() {
					@Override
					public void run() {
						mAnalysisHandler.addEvent(name, value);
					}
				});
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (ALOG.DEBUG)
			ALOG.CC("event end");
	}

	public static void event(final String name, final String value,
			final HashMap<String, String> map) {
		if (mAnalysisHandler == null) {
			ALOG.e("Analysis", "mAnalysisHandler is null!!!!!!!");
			return;
		}

		try {
			mQueue.put(new Runnable() {
				@Override
				public void run() {
					mAnalysisHandler.addEvent(name, value, map);
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	public static void onJniException(final String msg) {

		if (ALOG.DEBUG) {
			ALOG.CC("Analysis.onJniException msg:" + msg);
		}

		if (mUncaughtExceptionHandler == null) {
			ALOG.e("Analysis", "mUncaughtExceptionHandler is null!!!!!!!");
			return;
		}

		try {
			mQueue.put(new Runnable() {
				@Override
				public void run() {
					mUncaughtExceptionHandler.onJniException(msg);
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	public static void onException(final Throwable ex) {

		if (mUncaughtExceptionHandler == null) {
			ALOG.e("Analysis", "mUncaughtExceptionHandler is null!!!!!!!");
			return;
		}
		try {
			mQueue.put(new Runnable() {
				@Override
				public void run() {
					mUncaughtExceptionHandler.onException(ex);
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取后台配置参数
	 * 
	 * @return 未初始化时为空
	 */
	public static Map<String, String> getOnlineConfig() {
		// Before init this returns a new empty map, so getOnlineConfigParams gives null for every
		// name instead of failing.
		if (mOnlineConfig == null) {
			return new HashMap<String, String>();
		}
		return mOnlineConfig.getValues();
	}

	public static String getOnlineConfigParams(String name) {
		return getOnlineConfig().get(name);
	}

	/**
	 * 设置Stv后台对应的AppId
	 */
	public static void setAppID(String appId) {
		// An empty id is ignored and the previous value is kept.
		if (TextUtils.isEmpty(appId))
			return;
		mAppId = appId;
	}

	/**
	 * 获取AppId
	 */
	public static String getStvAppID() {
		return mAppId;
	}

	/**
	 * 设置软件MarketId
	 */
	public static void setChannel(String channel) {
		mChannel = channel;
	}

	/**
	 * 获取软件MarketID
	 */
	public static String getChannel() {
		return mChannel;
	}

	/**
	 * 设置是否需要记录异常日志<br>
	 * 如果设置记录异常则在发生异常时,会记录堆栈信息到网络 Application开发者可以选择不记录日志
	 */
	public static void setExceptionAnalysis(boolean flag) {
		mExceptionAnalysis = flag;
	}

	/**
	 * 是否记录异常日志
	 */
	public static boolean isExceptionAnalysis() {
		return mExceptionAnalysis;
	}

	/**
	 * 设置是否输入Debug级别的日志
	 * 
	 * @param debug
	 *            是否输入日志
	 */
	public static void setDebug(boolean debug) {
		// Also sets the shared ALOG.DEBUG flag, which the debug logging in these classes checks.
		mDebug = debug;
		ALOG.DEBUG = debug;
	}

	public static boolean isDebug() {
		return mDebug;
	}

	public static Handler getHandler() {
		return mHandel;
	}
}
