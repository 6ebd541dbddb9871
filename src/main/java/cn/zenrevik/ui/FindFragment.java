/*
 * Sets up the swipe-tab base with three tabs for category, special and top requests, opens on the
 * middle one, and hides the left icon.
 */
package cn.zenrevik.ui;

import android.view.View;

import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.util.BaseSwipeTabFragment;

/**
 * 主页面 分类，专题，排行 三个事三个具体列表的Fragment，用于滑动切换
 */
public class FindFragment extends BaseSwipeTabFragment {

	public FindFragment() {
		mItems = new TabItem[]{
				new TabItem("分类", new RequestItem(RequestItem.FragmentType.Category)),
				new TabItem("专题", new RequestItem(RequestItem.FragmentType.Special)),
				new TabItem("排行", new RequestItem(RequestItem.FragmentType.Top))
		};
		// Index 1 is the middle tab, the Special request.
		mCurSelIndex = 1;
	}

	@Override
	public String getTitle() {
		return getString(R.string.tab_name_find);
	}

	@Override
	protected void initLeftBtn(View v) {
		mIvLeftIcon.setVisibility(View.GONE);
	}
}
