package cn.zenrevik.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zenrevik.kwringtone.Host;

/** Reads the screen as a user would: shown views found by their text. */
public class Screens {

	/** The first shown TextView under root whose text is text, or null. */
	public static TextView find(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits until the activity's screen shows text, and gives its view. */
	public static TextView await(Activity activity, String text) {
		TextView[] found = new TextView[1];
		assertTrue("shows " + text, Host.waitFor(() -> (found[0] = find(activity.getWindow().getDecorView(), text)) != null));
		return found[0];
	}
}
