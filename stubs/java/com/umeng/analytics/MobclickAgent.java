/* Stand-in for the analytics SDK's agent: takes the app's events and sends nothing anywhere. */
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {
	public static void onEvent(Context context, String eventId) {
	}

	public static void onEvent(Context context, String eventId, String label) {
	}

	public static void onEvent(Context context, String eventId, int count) {
	}

	public static void onEvent(Context context, String eventId, Map<String, String> params) {
	}

	public static void onKVEventBegin(Context context, String eventId, Map<String, String> params, String flag) {
	}

	public static void onKVEventEnd(Context context, String eventId, String flag) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	/** No online configuration is had here: every key is unset. */
	public static String getConfigParams(Context context, String key) {
		return null;
	}

	/**
	 * Empty, unlike the SDK, where onResume and onPause start and end session timing; no session
	 * is counted here.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
