/*
 * Builds a bottom bar of five tabs from parallel arrays and keeps one fragment per tab in
 * main_layout, tagged by its class name. Switching tabs first pops every back-stack page, then
 * detaches the old fragment and attaches or adds the new one. Helper setup runs in onCreate, and
 * the headset and phone-state helpers are released in onDestroy before super. A back press goes to
 * KwRingtonHelper.goBack, and the app exits when that has nothing to pop.
 */
package cn.zenrevik.kwringtone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenrevik.ui.CurRingtoneFragment;
import cn.zenrevik.ui.CustomRingtoneFragment;
import cn.zenrevik.ui.FindFragment;
import cn.zenrevik.ui.HomeFragment;
import cn.zenrevik.ui.SearchFragment;
import cn.zenrevik.util.Constants;
import cn.zenrevik.util.DeviceUtils;
import cn.zenrevik.util.HeadsetPlugUtils;
import cn.zenrevik.util.KwRingtonHelper;
import cn.zenrevik.util.TelePhoneStateUtils;
import cn.zenrevik.util.UMengUtil;

/**
 * Five bottom tabs: home, find, search, custom and mine. Pages opened with
 * KwRingtonHelper.navigateTo replace main_layout over the current tab, on the back stack.
 */
public class MainActivity extends FragmentActivity {
	/**
	 * Index of CustomRingtoneFragment in the tab arrays below.
	 */
	private static final int TAB_CUSTOM = 3;
	/**
	 * TAB_NAMES, TAB_ICONS and TAB_FRAGMENTS are read by the same index, so a tab is added or
	 * moved in all three together.
	 */
	private static final int[] TAB_NAMES = { R.string.tab_name_main, R.string.tab_name_find,
			R.string.tab_name_search, R.string.tab_name_custom, R.string.tab_name_mine };
	private static final int[] TAB_ICONS = { R.drawable.btn_home_selector, R.drawable.btn_find_selector,
			R.drawable.btn_search_selector, R.drawable.btn_custom_selector, R.drawable.btn_user_selector };
	private static final Class<?>[] TAB_FRAGMENTS = { HomeFragment.class, FindFragment.class,
			SearchFragment.class, CustomRingtoneFragment.class, CurRingtoneFragment.class };

	private LinearLayout mTabBar;
	/**
	 * -1 means no tab yet, so the first selectTab(0) has nothing to detach.
	 */
	private int mCurTab = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// App gets the support fragment manager before the first tab is shown.
		App.getInstance().setFragmentManager(getSupportFragmentManager());
		DeviceUtils.init(this);
		UMengUtil.init(this);
		HeadsetPlugUtils.init(this);
		TelePhoneStateUtils.init(this);

		mTabBar = (LinearLayout) findViewById(R.id.toolbar_layout);
		for (int i = 0; i < TAB_FRAGMENTS.length; i++) {
			TextView tab = (TextView) getLayoutInflater().inflate(R.layout.tab_item_view, mTabBar, false);
			tab.setText(TAB_NAMES[i]);
			tab.setCompoundDrawablesWithIntrinsicBounds(0, TAB_ICONS[i], 0, 0);
			final int index = i;
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(index);
				}
			});
			mTabBar.addView(tab);
		}
		selectTab(0);
	}

	/**
	 * Pages opened over the current tab are closed first; the tab's fragment is then attached in
	 * main_layout, made on its first show.
	 */
	private void selectTab(int index) {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			// Popping inclusive with a null name clears the whole stack, so a tab tap never leaves
			// a page from another tab over it.
			fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		if (index != mCurTab) {
			FragmentTransaction ft = fm.beginTransaction();
			if (mCurTab >= 0) {
				// detach keeps the fragment in the manager under its tag, which lets the lookup
				// below find and reattach it instead of making a new one.
				ft.detach(fm.findFragmentByTag(TAB_FRAGMENTS[mCurTab].getName()));
			}
			Fragment frag = fm.findFragmentByTag(TAB_FRAGMENTS[index].getName());
			if (frag == null) {
				ft.add(R.id.main_layout, Fragment.instantiate(this, TAB_FRAGMENTS[index].getName()),
						TAB_FRAGMENTS[index].getName());
			} else {
				ft.attach(frag);
			}
			ft.commit();
			mCurTab = index;
		}
		for (int i = 0; i < mTabBar.getChildCount(); i++) {
			mTabBar.getChildAt(i).setSelected(i == index);
		}
		// Runs the commit now, so the tab is in place when selectTab returns; showCustomSearchTab
		// broadcasts right after.
		fm.executePendingTransactions();
	}

	/** Shows the custom tab, whose online list then searches for name. */
	public void showCustomSearchTab(String name) {
		selectTab(TAB_CUSTOM);
		Intent intent = new Intent(Constants.ACTION_SEARCH_MUSIC);
		intent.putExtra("name", name);
		sendBroadcast(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UMengUtil.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UMengUtil.onPause(this);
	}

	@Override
	public void onBackPressed() {
		if (!KwRingtonHelper.goBack()) {
			App.getInstance().exitApp();
		}
	}

	@Override
	protected void onDestroy() {
		HeadsetPlugUtils.release(this);
		TelePhoneStateUtils.release(this);
		super.onDestroy();
	}
}
