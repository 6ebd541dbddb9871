/*
 * A ringtone list for one Special, fetched page by page through RingtoneListFragment. The Special
 * is kept both in a field and in the arguments, so a recreated fragment can restore it.
 * showAddMore adds a header with its name and info, which is why hasHeader returns true and
 * context-menu positions are shifted back by one.
 */
package cn.zenrevik.ui.util;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.zenrevik.data.UrlManagerUtils;
import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.data.bean.Special;
import cn.zenrevik.data.player.RingtonePlayer;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.RingtoneListFragment;

/** 专题详情列表 **/
public class SubSpecialDetailListFragment extends RingtoneListFragment {

	private Special mSpecial;

	public static SubSpecialDetailListFragment newInstance(RequestItem request, Special speical) {
		SubSpecialDetailListFragment fragment = new SubSpecialDetailListFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("request", request);
		bundle.putSerializable("mSpecial", speical);
		// The field is also set directly, so the first onCreateView does not need to read the
		// arguments.
		fragment.mSpecial = speical;
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The listener is registered on every view creation and removed only in onDetach.
		RingtonePlayer.getInstance().setListener(mListener);
		if (mSpecial == null) {
			mSpecial = (Special) getArguments().getSerializable("mSpecial");
		}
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
	protected String getLoadUrl(int page) {

		// Returns null when no Special is held. The page number comes from mPageIndex, not from
		// the page argument.
		return mSpecial == null ? null : UrlManagerUtils.getSpecialDetailList(mPageIndex, mSpecial.ID);

	}

	@Override
	protected String getAppendUrl(int page) {
		// Load and append share one URL, so the page differs only through mPageIndex.
		return getLoadUrl(page);
	}

	@Override
	protected void showAddMore() {
		super.showAddMore();
		if (mSpecial != null) {
			// Inflated with mListView for its layout params but not attached; addHeaderView adds
			// it to the list.
			View v = getActivity().getLayoutInflater().inflate(R.layout.sub_fragment_specialdetail_listview_header, mListView, false);
			TextView tv_SpecialName = (TextView) v.findViewById(R.id.tv_name);
			tv_SpecialName.setText(mSpecial.Name);
			TextView tv_Info = (TextView) v.findViewById(R.id.tv_des);
			tv_Info.setText(mSpecial.Info);
			mListView.addHeaderView(v);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// For example, the first ring sits at position 1 behind the header and becomes 0 before
		// super reads menuInfo.
		info.position--;// 因为多了一行说明，因此－1
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean hasHeader() {
		return true;
	}

}
