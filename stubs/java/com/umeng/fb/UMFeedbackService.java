/*
 * Stand-in for the feedback SDK: opens its feedback page (FeedbackActivity), which shows the app's
 * own layout and calls the app's listener. There is no feedback server and no reply here.
 */
package com.umeng.fb;

import android.content.Context;
import android.content.Intent;

import com.umeng.fb.util.FeedBackListener;

import java.util.Map;

public class UMFeedbackService {
	static FeedBackListener sListener;
	static boolean sGoBackVisible;
	/** What the app handed in at the last submit; the page keeps it in its preferences. */
	static Map<String, String> sContactMap;

	/** No replies come here, so there is nothing to notify of. */
	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void setGoBackButtonVisible() {
		sGoBackVisible = true;
	}

	public static void openUmengFeedbackSDK(Context context) {
		context.startActivity(new Intent(context, FeedbackActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public static void setFeedBackListener(FeedBackListener listener) {
		sListener = listener;
	}

	public static void setContactMap(Map<String, String> contactMap) {
		sContactMap = contactMap;
	}
}
