/*
 * Fragment showing a row of text tabs above a ViewPager, where each page is a fragment built from
 * one TabItem's parameter. Tabs come from mItems, set by a subclass, when mUseConstruced is true,
 * or otherwise from the arguments that newInstance builds; onCreate picks the source. onCreateView
 * inflates the layout, then builds the header, the tab labels and the pager, and colours the
 * selected tab. Tapping a tab moves the pager to the index held in the tab's view id, and each
 * page selection recolours the tabs through changeTabBottom, which keeps mCurSelIndex in step.
 */
package cn.zenrevik.ui.util;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.TabItem;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: BaseSwipeTabFragment
 * @Description: 支持滑动的tab页,采用Adapter机制
 * 			1、需要配置TabFragment的info（TabItem），可通过newInstance构造。
 *			2、每个tab页使用RequestItem。
 */
public class BaseSwipeTabFragment extends BaseFragment {
    
    private static final String PARAM_KEY_INDEX = "selIndex";
    public static final String PARAM_KEY_TITLE = "title";
    private static final String PARAM_KEY_ITEMS = "items";

	protected String mTitle;
	protected ImageView mIvLeftIcon;
	private TextView mTvTitle;
	private Resources mResources;
	private ViewPager mViewPager;
	
	/**
	 * Defaults to true, so subclasses must fill mItems before onCreate; newInstance sets it false
	 * so the Bundle is read instead.
	 */
	public boolean mUseConstruced = true;
	protected TabItem[] mItems = null;
	protected int mCurSelIndex = 0;
	
	private List<String> mTitleList = new ArrayList<String>();
	private List<Fragment> mFragmentList = new ArrayList<Fragment>();
	private TextView[] mTvTabsArray = null;
	
	/**
	 * For example, a title, three TabItems and selected 1 open the pager on the second tab with
	 * that title in the header.
	 */
	public static BaseSwipeTabFragment newInstance(String title, TabItem[] info, int selected) {
		BaseSwipeTabFragment ff = new BaseSwipeTabFragment();
		ff.mUseConstruced = false;
		ff.setArguments(BaseSwipeTabFragment.createBundle(title, info, selected));
		return ff;
	}
	
	public String getTitle(){
		return "default";
	}
	
	protected static Bundle createBundle(String title, TabItem[] info, int selected) {
        Bundle b = new Bundle();
        b.putInt(PARAM_KEY_INDEX, selected);
        b.putString(PARAM_KEY_TITLE, title);
        b.putSerializable(PARAM_KEY_ITEMS, info);
        return b;
    }
	
	
	private void initParameters() {
        // A missing index falls back to the first tab.
        mCurSelIndex = getArguments().getInt(PARAM_KEY_INDEX, 0);
        mTitle = getArguments().getString(PARAM_KEY_TITLE);
        // The array is read as Object[] and copied into a TabItem[]; System.arraycopy checks each
        // element's type during the copy, and the items key must be present.
        Object[] os = (Object[]) getArguments().getSerializable(PARAM_KEY_ITEMS);
        TabItem[] items = new TabItem[os.length];
        System.arraycopy(os, 0, items, 0, os.length);
        initTabs(items);
    }
	
	private void initTabs(TabItem[] items) {
		// With null items, the title and fragment lists stay empty and no tab array is made.
		if(items != null){
			for(TabItem item : items){
				mTitleList.add(item.Name);
				mFragmentList.add(RequestItem.newInstance(item.Parameter));
			}
			// One slot per title; the slots are filled with views in initTextView.
			mTvTabsArray = new TextView[mTitleList.size()];
			// A title passed in the bundle is kept; otherwise getTitle() gives it, which is
			// "default" unless overridden.
			if (mTitle == null) {
				mTitle = getTitle();
			}
		}
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if(mUseConstruced){
			initTabs(mItems);
		} else {
			initParameters();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_swipetab_templete, container, false);
		mResources = getResources();
		
		initHeader(v);
		initTextView(v);
		initViewPager(v);

		// Here the index equals mCurSelIndex, so both colour calls hit the same tab, which ends
		// with the selected colour.
		changeTabBottom(mCurSelIndex);
		return v;
	}
	
	private void initHeader(View v){
		mTvTitle = (TextView) v.findViewById(R.id.tv_fragment_title);
		mTvTitle.setText(mTitle);
		mIvLeftIcon = (ImageView) v.findViewById(R.id.iv_left_btn);
		mIvLeftIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLeftBtnClick();
			}
		});
		initLeftBtn(v);
	}
	
	protected void initLeftBtn(View v){
		
	}
	
	protected void onLeftBtnClick(){
		
		
	}
	
	private void initTextView(View v){
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.titleTabsLayout);
		for (int i = 0; i < mTitleList.size(); i++) {
			// Each label's id is its index, which the click listener below passes straight to the
			// pager.
			mTvTabsArray[i] = createTextView(i);
			mTvTabsArray[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(v.getId());
				}
			});
			layout.addView(mTvTabsArray[i]);
		}
	}
	
	private TextView createTextView(int index){
		TextView tv = new TextView(getActivity());
		// A weight of 1 on each label splits the row evenly, for example three tabs each take a
		// third of the width.
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT, 1);
		tv.setLayoutParams(ll);
		if (index == mCurSelIndex) {
			tv.setTextColor(mResources.getColor(R.color.top_btn_color));
		} else {
			tv.setTextColor(mResources.getColor(R.color.tab_unselect_color));
		}
		tv.setTextSize(20);
		tv.setGravity(Gravity.CENTER);
		tv.setText(mTitleList.get(index));
		tv.setId(index);
		return tv;
	}
	
	private void initViewPager(View v){
		mViewPager = (ViewPager) v.findViewById(R.id.viewPager);
		// Keeps up to three pages on each side of the current page alive, so switching between
		// nearby tabs does not rebuild their fragments.
		mViewPager.setOffscreenPageLimit(3);
		FragmentPagerAdapter fragmentAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public int getCount() {
				return mFragmentList == null ? 0 : mFragmentList.size();
			}

			@Override
			public Fragment getItem(int arg0) {
				return mFragmentList.get(arg0);
			}
		};
		mViewPager.setAdapter(fragmentAdapter);
		mViewPager.setCurrentItem(mCurSelIndex);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		fragmentAdapter.notifyDataSetChanged();
	}
	
	private void changeTabBottom(int index) {
		// An index past the last tab is ignored; for example, with 3 tabs, index 3 changes
		// nothing. The old tab is reset before the new one is coloured, so reselecting the same
		// index still leaves it selected.
		if (mTvTabsArray.length > index) {
			mTvTabsArray[mCurSelIndex].setTextColor(mResources
					.getColor(R.color.tab_unselect_color));
			mTvTabsArray[index].setTextColor(mResources
					.getColor(R.color.top_btn_color));
			mCurSelIndex = index;
		}
	}

	/**
	 * Forwards only page selection, to keep the tab colours matching the visible page.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		// 参数position当前选中的页面的位置
		// positionOffset当前选中页面的偏移量
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		// 当当前页面被滑动到某一个页面后
		@Override
		public void onPageSelected(int index) {
			changeTabBottom(index);
		}

		// 当前页面滑动变化状态回调
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}
}
