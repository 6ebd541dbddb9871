/*
 * Drives the app as a user would: it opens MainActivity, clicks every tab, and then opens three
 * pages that are reached from the fourth and fifth tabs. shoot runs the host for three seconds so
 * that loaders and started services can finish. It then draws the decor view into a bitmap, writes
 * that bitmap as a PNG, and prints the visible texts that collectTexts gathers depth-first.
 * Feedback opens as a separate activity, so its screen comes from Host.startedActivity once
 * waitFor has started it.
 */
package cn.zenrevik.kwringtone;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app on Robolectric, its host here. Opens MainActivity, selects each of the five
 * tabs, then opens the local songs, the call ringtone's page and the feedback page; saves a PNG of
 * each screen under target/screens/ and prints the texts it shows. Run with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.setUp();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.toolbar_layout);
		// The count comes from the layout, so every tab is captured, named tab1, tab2 and so on.
		for (int i = 0; i < tabs.getChildCount(); i++) {
			tabs.getChildAt(i).performClick();
			shoot(activity, "tab" + (i + 1));
		}
		// pages over the tabs: the custom tab's local songs, the call ringtone's page, feedback
		tabs.getChildAt(3).performClick();
		activity.findViewById(R.id.custom_right_btn).performClick();
		shoot(activity, "tab4-local");
		tabs.getChildAt(4).performClick();
		activity.findViewById(R.id.call_layout).performClick();
		shoot(activity, "tab5-call");
		// Back closes the call ringtone's page; the wait lets the fifth tab's view, with its
		// feedback row, come back before the click.
		activity.onBackPressed();
		Host.waitFor(() -> activity.findViewById(R.id.feedback_layout) != null);
		activity.findViewById(R.id.feedback_layout).performClick();
		Host.waitFor(() -> Host.startedActivity != null);
		shoot(Host.startedActivity, "tab5-feedback");
	}

	/** Lets the screen settle, saves its PNG under target/screens/ and prints the texts it shows. */
	private static void shoot(Activity activity, String name) throws Exception {
		long settled = System.currentTimeMillis() + 3000;
		// waitFor keeps idling the looper and running started services during the three seconds,
		// so the screen shows what that work produced.
		Host.waitFor(() -> System.currentTimeMillis() > settled);
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so drawing the view fills it with the
		// whole window.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screens", name + ".png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		StringBuilder texts = new StringBuilder();
		collectTexts(screen, texts);
		System.out.println("== " + name + " (" + png + "):" + texts);
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// A view that is not VISIBLE hides its whole subtree, so the walk stops here.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only TextViews that hold some text are printed, each after " | ", in tree order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" | ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
