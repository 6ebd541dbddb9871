/*
 * Stand-in for the push SDK's base receiver. The push service's broadcasts (the actions below, with
 * the extras "content", "custom_content" and "error_code") become the callbacks that the app
 * overrides; no push service runs here, so a broadcast is sent by whoever stands in for it.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * No action read by onReceive leads to onUnregisterResult, onSetTagResult or onDeleteTagResult, so
 * in this stub those three are never called, unlike the SDK, which calls them once unregistering
 * or a tag change finishes.
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {
	public static final String ACTION_TEXT_MESSAGE = "com.tencent.android.tpush.TEXT_MESSAGE";
	public static final String ACTION_NOTIFICATION_SHOWED = "com.tencent.android.tpush.NOTIFICATION_SHOWED";
	public static final String ACTION_NOTIFICATION_CLICKED = "com.tencent.android.tpush.NOTIFICATION_CLICKED";
	public static final String ACTION_REGISTER_RESULT = "com.tencent.android.tpush.REGISTER_RESULT";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = String.valueOf(intent.getAction());
		String customContent = intent.getStringExtra("custom_content");
		if (action.equals(ACTION_TEXT_MESSAGE)) {
			onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("content"), customContent));
		} else if (action.equals(ACTION_NOTIFICATION_SHOWED)) {
			onNotifactionShowedResult(context, new XGPushShowedResult());
		} else if (action.equals(ACTION_NOTIFICATION_CLICKED)) {
			onNotifactionClickedResult(context, new XGPushClickedResult(customContent));
		} else if (action.equals(ACTION_REGISTER_RESULT)) {
			onRegisterResult(context, intent.getIntExtra("error_code", 0), new XGPushRegisterResult());
		}
	}

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult registerMessage);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt);
}
