/*
 * Holds one process-wide flag, lockScreenVisible, false until some caller sets it.
 */
package cn.zenrevik.util;

public class KwExceptionHandler {
	public static boolean lockScreenVisible = false;
}
