/*
 * Inflates a list bound to the inherited adapter, which is switched to delete mode with listen
 * counts hidden, and fills it through initData. The player listener is attached when the view is
 * created and removed on detach.
 */
package cn.zenrevik.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenrevik.core.modulemgr.ModMgr;
import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.data.player.RingtonePlayer;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.util.RingtoneUtil;
import cn.zenrevik.util.KwRingtonHelper;

import java.util.List;

/**
 * Shows downloaded or custom ringtones, chosen by the request's ListType. Rows offer delete in place
 * of download.
 */
public class DownloadListFragment extends RingtoneListFragment {
	private ImageView mBackView;
	private TextView mNoData;

	/**
	 * Same fragment as newDownloadListInstance, returned as the base type.
	 */
	public static RingtoneListFragment newInstance(RequestItem request) {
		return newDownloadListInstance(request);
	}
	
	public static DownloadListFragment newDownloadListInstance(RequestItem request) {
		DownloadListFragment fragment = new DownloadListFragment();
		Bundle bundle = new Bundle();
		// The request is passed in the arguments under the "request" key.
		bundle.putSerializable("request", request);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_download_list, container, false);
		mListView = (ListView) v.findViewById(R.id.listview_ringtone);
		mNoData = (TextView) v.findViewById(R.id.no_edit_ringtone);
		// Both flags are set before setAdapter, so the first rows already show the delete form of
		// the download button and no listen count.
		mAdapter.mShowListenCnt = false;
		mAdapter.setDeleted(true);
		mListView.setAdapter(mAdapter);
		
		registerForContextMenu(mListView);

		// This must run after mNoData is found, because the custom branch may make it visible.
		initData();

		mBackView = (ImageView) v.findViewById(R.id.iv_left_btn);
		mBackView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				KwRingtonHelper.goBack();
			}
		});

		TextView tv = (TextView) v.findViewById(R.id.tv_fragment_title);
		// Any click listener on the shared title view is cleared.
		tv.setOnClickListener(null);
		tv.setText(mRequestParam.Name);
		// This listener is removed in onDetach, which keeps the two calls paired.
		RingtonePlayer.getInstance().setListener(mListener);
		return v;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		RingtonePlayer.getInstance().removeListener(mListener);
	}

	@Override
	public void initData() {
		// if the current ring is in the list, reset its playing state and collapse it
		if (mRequestParam.ListType == RequestItem.Type.Download) {
			List<Ringtone> ringList = ModMgr.getDownloadMgr().getDownloadedRingtones();
			Ringtone currRing = RingtonePlayer.getInstance().getCurRing();
			for (Ringtone ring : ringList) {
				// The list entry can be a different object that is only equal to the player's
				// ring, so mExpand is cleared on both, while State is reset only on the player's
				// copy.
				if (ring.equals(currRing)) {
					currRing.State = Ringtone.PlayState.None;
					currRing.mExpand = false;
					ring.mExpand = false;
				}
			}
			mAdapter.setList(ringList);
		} else {
			// custom
			List<Ringtone> ringList = RingtoneUtil.getCustomRingList();
			// A null or empty custom list shows the no-data text and leaves the adapter's list as
			// it was.
			if (ringList == null || ringList.size() == 0)
			{
				mNoData.setVisibility(View.VISIBLE);
			}
			else
			{
				mAdapter.setList(ringList);
			}
		}
	}
}
