/*
 * Sets up the swipe-tab base with two recommend-list tabs, hottest then latest, opens on the
 * hottest tab, and hides the left icon.
 */
package cn.zenrevik.ui;

import android.view.View;

import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.util.BaseSwipeTabFragment;

/**
 * 主页面 最新，最热两个子fragment 滑动切换
 *
 */
public class HomeFragment extends BaseSwipeTabFragment {

	public HomeFragment() {
		mItems = new TabItem[]{
				new TabItem("最热", new RequestItem(RequestItem.FragmentType.RingtoneList, RequestItem.Type.Recommend,
								 RequestItem.Type.Hottest, 1, "热门")),
				new TabItem("最新", new RequestItem(RequestItem.FragmentType.RingtoneList, RequestItem.Type.Recommend,
						 RequestItem.Type.Latest, 2, "最新"))
		};
		// Index 0 is the Hottest tab, which is listed first in mItems.
		mCurSelIndex = 0;
	}

	@Override
	public String getTitle() {
		return getString(R.string.tab_name_main);
	}

	@Override
	protected void initLeftBtn(View v) {
		mIvLeftIcon.setVisibility(View.GONE);
	}
}
