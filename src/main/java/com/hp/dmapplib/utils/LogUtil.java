package com.hp.dmapplib.utils;

import android.util.Log;

/**
 * Logging over android.util.Log. Debug and info lines are written only while debugging is on
 * (MDMUtils.enableDebugging); errors are always written.
 */
public final class LogUtil {

	private static boolean sDebugEnabled = false;

	private LogUtil() {
	}

	static void setDebugEnabled(boolean enabled) {
		sDebugEnabled = enabled;
	}

	public static void d(String tag, String msg) {
		if (sDebugEnabled) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	/**
	 * @param forceLog
	 *            true writes the line even while debugging is off
	 */
	public static void d(String tag, String msg, boolean forceLog) {
		if (sDebugEnabled || forceLog) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (sDebugEnabled) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
}
