/* Stand-in for the feedback SDK's listener of the feedback page. */
package com.umeng.fb.util;

import android.app.Activity;

import java.util.Map;

public interface FeedBackListener {
	void onSubmitFB(Activity act);

	void onResetFB(Activity act, Map<String, String> contactMap, Map<String, String> otherMap);
}
