/*
 * Stand-in for the feedback SDK's page. It shows the app's layout umeng_fb_send_feedback, found by
 * name as an SDK that does not know the app's R does. On show it hands the contacts kept at the
 * last submit to the app's listener (onResetFB); submit calls onSubmitFB, then keeps the contacts
 * that the app set and the sent text in the stand-in's own preferences (there is no server).
 */
package com.umeng.fb;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends Activity {
	private static final String PREFS = "umeng_fb_standin";
	private static final String CONTACT = "contact.";

	private SharedPreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getResources().getIdentifier("umeng_fb_send_feedback", "layout", getPackageName()));
		mPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		View back = view("umeng_fb_goback_btn");
		back.setVisibility(UMFeedbackService.sGoBackVisible ? View.VISIBLE : View.GONE);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		view("umeng_fb_submit").setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});
		if (UMFeedbackService.sListener != null) {
			UMFeedbackService.sListener.onResetFB(this, keptContacts(), null);
		}
	}

	private View view(String name) {
		return findViewById(getResources().getIdentifier(name, "id", getPackageName()));
	}

	/** The contacts kept at the last submit, or null when none were. */
	private Map<String, String> keptContacts() {
		Map<String, String> contacts = new HashMap<String, String>();
		for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
			if (entry.getKey().startsWith(CONTACT)) {
				contacts.put(entry.getKey().substring(CONTACT.length()), (String) entry.getValue());
			}
		}
		return contacts.isEmpty() ? null : contacts;
	}

	private void submit() {
		if (UMFeedbackService.sListener != null) {
			UMFeedbackService.sListener.onSubmitFB(this);
		}
		SharedPreferences.Editor editor = mPrefs.edit();
		if (UMFeedbackService.sContactMap != null) {
			for (Map.Entry<String, String> entry : UMFeedbackService.sContactMap.entrySet()) {
				editor.putString(CONTACT + entry.getKey(), entry.getValue());
			}
		}
		// Each sent text is kept under "sent.<n>", "sent" counting them.
		int sent = mPrefs.getInt("sent", 0);
		editor.putString("sent." + sent, ((TextView) view("umeng_fb_content")).getText().toString());
		editor.putInt("sent", sent + 1).commit();
		finish();
	}
}
