/*
 * Walks MainActivity's five tabs and checks each label, the fragment that the tab puts in
 * main_layout, and its selected state. It then opens a page through KwRingtonHelper.navigateTo and
 * checks that the page sits on the back stack as one entry. Back must return to the tab that was
 * shown, and choosing a tab while a page is open must empty the back stack.
 */
package cn.zenrevik.kwringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zenrevik.ui.CurRingtoneFragment;
import cn.zenrevik.ui.CustomRingtoneFragment;
import cn.zenrevik.ui.FindFragment;
import cn.zenrevik.ui.HomeFragment;
import cn.zenrevik.ui.SearchFragment;
import cn.zenrevik.util.KwRingtonHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The five tabs, pages over the current tab and back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity activity;
	private ViewGroup tabs;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		tabs = (ViewGroup) activity.findViewById(R.id.toolbar_layout);
	}

	@Test
	public void tabsShowTheirFragmentsAndPagesGoBack() {
		int[] names = { R.string.tab_name_main, R.string.tab_name_find, R.string.tab_name_search,
				R.string.tab_name_custom, R.string.tab_name_mine };
		Class<?>[] fragments = { HomeFragment.class, FindFragment.class, SearchFragment.class,
				CustomRingtoneFragment.class, CurRingtoneFragment.class };
		FragmentManager fm = activity.getSupportFragmentManager();
		// The app's fragment manager is this activity's own, so pages opened through the app land
		// in this activity's main_layout.
		assertSame(fm, App.getInstance().getFragmentManager());
		assertEquals(5, tabs.getChildCount());
		for (int i = 0; i < 5; i++) {
			assertEquals(activity.getString(names[i]), ((TextView) tabs.getChildAt(i)).getText().toString());
			tabs.getChildAt(i).performClick();
			// One pass of waitFor idles the looper, which commits the tab's fragment transaction
			// before the check.
			Host.waitFor(() -> true);
			assertTrue(fragments[i].isInstance(fm.findFragmentById(R.id.main_layout)));
			assertTrue(tabs.getChildAt(i).isSelected());
		}
		Fragment page = new Fragment();
		KwRingtonHelper.navigateTo(page);
		// Fragment commits are deferred, so pending transactions run here before findFragmentById
		// can see the page.
		fm.executePendingTransactions();
		assertSame(page, fm.findFragmentById(R.id.main_layout));
		assertEquals(1, fm.getBackStackEntryCount());
		activity.onBackPressed();
		fm.executePendingTransactions();
		assertEquals(0, fm.getBackStackEntryCount());
		// Back shows the tab that was selected last, the fifth one.
		assertTrue(fm.findFragmentById(R.id.main_layout) instanceof CurRingtoneFragment);
		// A tab chosen while a page is open closes the page.
		KwRingtonHelper.navigateTo(new Fragment());
		fm.executePendingTransactions();
		// There is no executePendingTransactions here, so the click alone must have emptied the
		// back stack by the time it returns.
		tabs.getChildAt(0).performClick();
		assertEquals(0, fm.getBackStackEntryCount());
		assertTrue(fm.findFragmentById(R.id.main_layout) instanceof HomeFragment);
	}
}
