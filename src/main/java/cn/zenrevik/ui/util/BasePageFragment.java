/*
 * Page fragment with a title bar: initHeader fills the title text and wires the left button to the
 * overridable onLeftBtnClick hook, then calls the initLeftBtn hook.
 */
package cn.zenrevik.ui.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.kwringtone.R;

public class BasePageFragment extends BaseFragment {
	
	protected ImageView mIvLeftIcon;
	protected ImageView mSearch;
	protected TextView mTvTitle;
	protected String mTitle;
	protected RequestItem mRequestParam;

	/**
	 * The view must contain tv_fragment_title and iv_left_btn, and mTitle should be set before the
	 * call because it is copied into the title once.
	 */
	protected void initHeader(View v) {
		mTvTitle = (TextView) v.findViewById(R.id.tv_fragment_title);
		mTvTitle.setText(mTitle);
		mIvLeftIcon = (ImageView) v.findViewById(R.id.iv_left_btn);
		mIvLeftIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLeftBtnClick();
			}
		});
		initLeftBtn();
	}

	protected void initLeftBtn() {
	}

	/**
	 * 不需要右侧按钮
	 */
	protected void initRightBtn() {
	}

	protected void onLeftBtnClick() {
	}
}
