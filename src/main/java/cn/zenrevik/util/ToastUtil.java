/*
 * Shows long toasts from any caller by handing the work to MessageManager.syncRun, and reuses one
 * static Toast. Because that toast is reused, a new message replaces the visible one instead of
 * queueing behind it. Both the string and resource-id forms follow the same path.
 */
package cn.zenrevik.util;

import android.widget.Toast;

import cn.zenrevik.core.messagemgr.MessageManager;
import cn.zenrevik.kwringtone.App;

public class ToastUtil {

	/**
	 * This is created lazily on the first display and then reused for every later message.
	 */
	private static Toast toast = null;

	private ToastUtil() {
	}

	public static void show(final String content) {
		MessageManager.getInstance().syncRun(new MessageManager.Runner() {
			@Override
			public void call() {
				showToast(content);
			}
		});
	}

	public static void showDebug(final String content) {
		// This forwards to show unchanged, so debug messages always appear.
		show(content);
	}

	private static void showToast(String content) {
		// When a toast already exists, its text and duration are reset and it is shown again.
		if (toast != null) {
			toast.setText(content);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		} else {
			// The application context is used, so the toast is not tied to any one activity.
			toast = Toast.makeText(App.getInstance().getApplicationContext(),
					content, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	public static void show(final int resId) {

		MessageManager.getInstance().syncRun(new MessageManager.Runner() {
			@Override
			public void call() {
				showToast(resId);
			}
		});
	}

	/**
	 * This mirrors showToast(String) but resolves the text from a resource id.
	 */
	private static void showToast(int resId) {
		if (toast != null) {
			toast.setText(resId);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		} else {
			toast = Toast.makeText(App.getInstance().getApplicationContext(),
					resId, Toast.LENGTH_LONG);
			toast.show();
		}
	}

}
