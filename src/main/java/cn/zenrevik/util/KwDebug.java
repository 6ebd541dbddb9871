/*
 * Assertion helper that only logs a failed check through AppLog and never throws.
 */
package cn.zenrevik.util;

import cn.zenrevik.util.log.AppLog;

public class KwDebug {
	/** Logs a failed assertion with its stack. */
	public static void classicAssert(boolean condition) {
		if (!condition) {
			AppLog.printStackTrace(new AssertionError("KwDebug assertion failed"));
		}
	}
}
