/*
 * Both switches start off, so nothing is logged until setDebug(true). trace only adds the caller's
 * class and method name to d, v and e.
 */
package cn.zenrevik.util.log;

import android.util.Log;

/** Writes to android.util.Log while debug is on. */
public class AppLog {
	private static boolean isDebug = false;
	private static boolean isTrace = false;

	public static void setDebug(boolean debug) {
		isDebug = debug;
	}

	/** With trace on, each message names the method that logged it. */
	public static void trace(boolean trace) {
		isTrace = trace;
	}

	public static void d(String tag, String msg) {
		if (isDebug) {
			Log.d(tag, withTrace(msg));
		}
	}

	public static void v(String tag, String msg) {
		if (isDebug) {
			Log.v(tag, withTrace(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (isDebug) {
			Log.e(tag, withTrace(msg));
		}
	}

	public static void printStackTrace(Throwable e) {
		if (isDebug) {
			// Stack traces go under the fixed tag AppLog.
			Log.e("AppLog", Log.getStackTraceString(e));
		}
	}

	private static String withTrace(String msg) {
		if (!isTrace) {
			return msg;
		}
		// Index 0 is withTrace, 1 is the d, v or e that called it, and 2 is the code that logged.
		StackTraceElement caller = new Throwable().getStackTrace()[2];
		return caller.getClassName() + "." + caller.getMethodName() + ": " + msg;
	}
}
