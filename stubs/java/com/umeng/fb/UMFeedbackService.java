/* Stand-in for the feedback SDK: there is no feedback service here, so opening it shows nothing. */
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.util.FeedBackListener;

import java.util.Map;

public class UMFeedbackService {
	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void setGoBackButtonVisible() {
	}

	public static void openUmengFeedbackSDK(Context context) {
	}

	public static void setFeedBackListener(FeedBackListener listener) {
	}

	public static void setContactMap(Map<String, String> contactMap) {
	}
}
