/*
 * A weekly chart list. newInstance stores a Top RequestItem with the chart's id and title under
 * "request", and appendData and getLoadUrl read it back. Two titles select the count-based chart
 * URL; every other title uses the default weekly URL.
 */
package cn.zenrevik.ui.util;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.zenrevik.data.UrlManagerUtils;
import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.data.player.RingtonePlayer;
import cn.zenrevik.ui.RingtoneListFragment;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/** 每周排行 **/
public class SubWeekTopListFragment extends RingtoneListFragment {

	public static SubWeekTopListFragment newInstance(int id, String title) {
		SubWeekTopListFragment frag = new SubWeekTopListFragment();
		// Both type slots are Top; the id and title later choose the chart URL.
		RequestItem ri = new RequestItem(RequestItem.FragmentType.RingtoneList, RequestItem.Type.Top, RequestItem.Type.Top, id, title);
		Bundle bundle = new Bundle();
		bundle.putSerializable("request", ri);
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The listener is registered on each view creation and removed in onDetach.
		RingtonePlayer.getInstance().setListener(mListener);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		RingtonePlayer.getInstance().removeListener(mListener);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void appendData() {
		// Logs a "GetMoreTop" analytics event with a fixed "num" value and the chart title before
		// the base class appends the next page.
		RequestItem item = (RequestItem) this.getArguments().getSerializable("request");
		// 加载更多排行榜
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("num", "totalClick");
		map.put("name", item.Name);
		MobclickAgent.onEvent(this.getActivity(), "GetMoreTop", map);
		super.appendData();
	}

	@Override
	protected String getLoadUrl(int page) {
		RequestItem item = (RequestItem) getArguments().getSerializable("request");
		// 切换为下载排行或试听排行列表
		if (TextUtils.equals("周下载排行", item.Name) || TextUtils.equals("周试听排行", item.Name)) {
			return UrlManagerUtils.getWeekTopCountList(String.valueOf(item.ID), page);
		} else {
			return UrlManagerUtils.getWeekTopList(String.valueOf(item.ID), page);
		}
	}
}
