/*
 * Static wrappers over android.util.Log, with several names for each level. The debug names write
 * only when enabled or debugEnabled is set, and the info names only when enabled is set. Warnings
 * and errors are written unconditionally.
 */
package kr.co.sysavan.sspatcher;

import android.util.Log;

/**
 * Logcat output shared by the libraries. Debug and info lines are written only while enabled;
 * warnings and errors always are.
 */
public class Logger {
	/**
	 * Turns on both info and debug output.
	 */
	public static boolean enabled = false;
	/**
	 * Turns on debug output alone, leaving info lines off.
	 */
	public static boolean debugEnabled = false;

	private Logger() {
	}

	public static void d(String tag, String msg) {
		if (enabled || debugEnabled) {
			Log.d(tag, msg);
		}
	}

	public static void debug(String tag, String msg) {
		d(tag, msg);
	}

	public static void logDebug(String tag, String msg) {
		d(tag, msg);
	}

	public static void log(String tag, String msg) {
		d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (enabled) {
			Log.i(tag, msg);
		}
	}

	public static void info(String tag, String msg) {
		i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

	public static void error(String tag, String msg) {
		e(tag, msg);
	}

	public static void error(String tag, String msg, Throwable t) {
		e(tag, msg, t);
	}

	public static void logError(String tag, String msg) {
		e(tag, msg);
	}

	public static void logException(String tag, String msg, Throwable t) {
		e(tag, msg, t);
	}
}
