/*
 * Hosts a two-page pager of CustomListFragment instances, with the online tab at index 0 and the
 * local tab at index 1. The two buttons both drive the pager and mirror its current page. The
 * children are built in onCreate and the pager is wired in onCreateView, so initFragments must run
 * before the adapter reads mFragments. Selecting page 1 hides the input method on page 0 and
 * reloads page 1. While attached, a broadcast receiver for the search action moves to page 0 and
 * hands the "name" extra to that page's music search.
 */
package cn.zenrevik.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.zenrevik.kwringtone.R;
import cn.zenrevik.util.Constants;

import java.util.ArrayList;

public class CustomRingtoneFragment extends Fragment implements View.OnClickListener,ViewPager.OnPageChangeListener {

	private Button mLeftBtn;
	private Button mRightBtn;
	private ViewPager mViewPager;
	/**
	 * Index 0 is the online page and index 1 the local page; the adapter, onPageSelected and the
	 * receiver all index into this list by those positions.
	 */
	private ArrayList<CustomListFragment> mFragments = new ArrayList<CustomListFragment>();
	private SearchMusicReceiver mSearchMusicReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The child fragments are built once in onCreate, so a recreated view reuses the same two
		// instances, unless the pager restores its own.
		initFragments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_custom, null);
		initView(view);
		return view;
	}

	private void initView(View view) {
		mLeftBtn = (Button) view.findViewById(R.id.custom_left_btn);
		mLeftBtn.setOnClickListener(this);
		mRightBtn = (Button) view.findViewById(R.id.custom_right_btn);
		mRightBtn.setOnClickListener(this);
		// The left button starts selected to match the pager's default page 0.
		setBtnSelectedMode(0);
		mViewPager = (ViewPager) view.findViewById(R.id.custom_viewPager);
		// The child fragment manager nests the pages inside this fragment.
		mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {

			@Override
			public CustomListFragment getItem(int position) {
				return mFragments.get(position);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// A page that the pager restored after a recreation replaces the one made in
				// onCreate, so mFragments holds the pages on screen.
				CustomListFragment fragment = (CustomListFragment) super.instantiateItem(container, position);
				mFragments.set(position, fragment);
				return fragment;
			}

			@Override
			public int getCount() {
				// The count follows the list size, which is 2 once initFragments has run.
				return mFragments == null ? 0 : mFragments.size();
			}
		});
		// Page changes, whether from swiping or from the buttons, come back through
		// onPageSelected, which keeps the buttons in step.
		mViewPager.setOnPageChangeListener(this);
	}
	
	private void initFragments() {
		CustomListFragment onlineFragment = new CustomListFragment();
		onlineFragment.setArguments(createBundleByTab(Constants.FRAGMENT_TAB_ONLINE));
		// The insertion order fixes the pager positions: online at 0, then local at 1.
		mFragments.add(0, onlineFragment);
		CustomListFragment localFragment = new CustomListFragment();
		localFragment.setArguments(createBundleByTab(Constants.FRAGMENT_TAB_LOCAL));
		mFragments.add(1, localFragment);
	}
	
	private Bundle createBundleByTab(int mode){
		Bundle b = new Bundle();
		// The tab constant is stored in the child's arguments under this key.
		b.putInt("custom_frg_tab", mode);
		return b;
	}	

	/**
	 * A mode other than 0 or 1 leaves both buttons unchanged.
	 */
	private void setBtnSelectedMode(int mode){
		if(mode == 0){
			mLeftBtn.setSelected(true);
			mRightBtn.setSelected(false);
		}else if(1 == mode){
			mLeftBtn.setSelected(false);
			mRightBtn.setSelected(true);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.custom_left_btn){
			// The buttons are not updated here; onPageSelected does that when the page actually
			// changes.
			mViewPager.setCurrentItem(0);
		}else if(v.getId() == R.id.custom_right_btn){
			mViewPager.setCurrentItem(1);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	@Override
	public void onPageSelected(int position) {
		// Only a move to page 1 touches the children, so returning to page 0 just updates the
		// buttons.
		if(position == 1){
			mFragments.get(0).hideInputMethod();
			mFragments.get(1).reLoadData();
		}
		setBtnSelectedMode(position);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The receiver is created once and reused until onDetach clears it.
		if(mSearchMusicReceiver == null)
			mSearchMusicReceiver = new SearchMusicReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("con.kuwo.ringtone.search.music");
		// Registering here pairs with the unregister in onDetach, which keeps a single
		// registration per attach.
		getActivity().registerReceiver(mSearchMusicReceiver, intentFilter);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if(mSearchMusicReceiver != null){
			getActivity().unregisterReceiver(mSearchMusicReceiver);
			mSearchMusicReceiver = null;
		}
	}
	
	private class SearchMusicReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The pager switches to the online page first so the search is shown on screen; the
			// size check skips the search if the list is empty.
			mViewPager.setCurrentItem(0);
			String searchName = intent.getStringExtra("name");
			if(searchName != null){
				if(mFragments.size()>0)
					mFragments.get(0).openMusicSearch(searchName);
			}
		}
		
	}
}
