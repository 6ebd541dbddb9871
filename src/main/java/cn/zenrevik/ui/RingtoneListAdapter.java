/*
 * Renders Ringtone rows and recycles them through a RingtoneViewHolder kept in each row's tag.
 * Every render picks the download button's form (delete, downloaded or download), shows the
 * control area only when ring.mExpand is true, and tags the action buttons with the ring. It wires
 * those buttons to a caller-supplied click listener and draws the play state from ring.State.
 * Tapping the info area passes the row's ring and its control layout to the PlayRingtoneListener,
 * so that listener must be set before any row is tapped.
 */
package cn.zenrevik.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zenrevik.core.modulemgr.ModMgr;
import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.util.ArrayListAdapter;

import java.util.List;

public class RingtoneListAdapter extends ArrayListAdapter<Ringtone> {

	private View.OnClickListener mListener;
	public PlayRingtoneListener mPlayRingtoneListener;
	public boolean mShowListenCnt = true;
	public boolean mDeleted = false;
	/**
	 * This snapshot is taken once in the constructor; the downloaded form is chosen by
	 * equals-based contains against it.
	 */
	private List<Ringtone> mDownloadedRingList;

	private static final String NORMAL_COLOR = "#444444";
	private static final String SELECT_COLOR = "#0083bf";

	public RingtoneListAdapter(Activity context) {
		super(context);
		mDownloadedRingList = ModMgr.getDownloadMgr().getDownloadedRingtones();
	}

	public void setPlayRingtoneListener(PlayRingtoneListener listener) {
		mPlayRingtoneListener = listener;
	}

	public void setDeleted(boolean delete) {
		mDeleted = delete;
	}

	public boolean isDeleted() {
		return mDeleted;
	}

	/**
	 * The lookup uses equals, so it returns -1 when the ring is not in the list.
	 */
	public int getPosition(Ringtone ring) {
		return mList.indexOf(ring);
	}

	public void setOnClickListener(View.OnClickListener l) {
		mListener = l;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Ringtone ring = getItem(position);
		// getView passes the listener from setOnClickListener and the current mShowListenCnt flag.
		View row = render(mContext, convertView, position, ring, mListener, mShowListenCnt);
		return row;
	}

	public View render(Activity context, View convertView, final int position,
			Ringtone ring, View.OnClickListener contextListener, boolean showCnt) {
		
		View row = convertView;
		final RingtoneViewHolder holder;

		// A row is inflated only when there is no recycled view; otherwise its holder is read back
		// from the tag.
		if (row == null) {
			row = context.getLayoutInflater().inflate(R.layout.list_item_ringtone, null);
			holder = new RingtoneViewHolder();
			holder.mInfoLayout = (RelativeLayout) row.findViewById(R.id.info_layout);
			holder.mControlLayout = (LinearLayout) row.findViewById(R.id.control_layout);
			// This listener is bound only at inflation, so a recycled row keeps the listener it
			// was first given.
			holder.mControlLayout.setOnClickListener(contextListener);
			holder.mNameText = (TextView) row.findViewById(R.id.list_ringtone_name);
			holder.mInfoText = (TextView) row.findViewById(R.id.list_ringtone_info);
			holder.mOrderText = (TextView) row.findViewById(R.id.list_music_order);
			holder.mStateImage = (ImageView) row.findViewById(R.id.list_music_playing_state);
			holder.mMenuBtn = (Button) row.findViewById(R.id.btn_opt_menu);
			holder.mDownloadBtn = (Button) row.findViewById(R.id.btn_download);
			holder.mSetRinigtoneBtn = (Button) row.findViewById(R.id.btn_setRingtone);
			holder.bufferProgress = (ProgressBar) row.findViewById(R.id.list_music_buffering);
			row.setTag(holder);
		} else {
			holder = (RingtoneViewHolder) row.getTag();
		}
		
		setDownloadBtnBg(holder, ring);
		
		if (ring.mExpand) {
			holder.mControlLayout.setVisibility(View.VISIBLE);
		} else {
			holder.mControlLayout.setVisibility(View.GONE);
		}
		
		// The tags are reset on every render because a recycled row may last have shown a
		// different ring.
		holder.mDownloadBtn.setTag(ring);
		holder.mDownloadBtn.setOnClickListener(contextListener);
		holder.mSetRinigtoneBtn.setTag(ring);
		holder.mSetRinigtoneBtn.setOnClickListener(contextListener);
		holder.mMenuBtn.setOnClickListener(contextListener);
		// The info area carries its row's control layout as its tag.
		holder.mInfoLayout.setTag(holder.mControlLayout);
		holder.mInfoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The position is captured when the row is bound, so the list may have shrunk by
				// click time. With 3 rows cut to 2, a stale tap at position 2 is ignored. The ring
				// is fetched at the moment of the click.
				if (position < getCount()) {
					mPlayRingtoneListener.onPlay(getItem(position), holder.mControlLayout);
				}
			}
		});

		renderItem(position, holder, ring, showCnt);
		return row;
	}

	private void setDownloadBtnBg(RingtoneViewHolder holder, Ringtone ring) {
		Drawable drawable;
		// Delete mode takes precedence, so a downloaded ring still shows delete when mDeleted is
		// set.
		if(mDeleted) {
			drawable = mContext.getResources().getDrawable(R.drawable.delete_selector);
			holder.mDownloadBtn.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			holder.mDownloadBtn.setText(mContext.getResources().getString(R.string.delete));
			holder.mDownloadBtn.setTextColor(Color.BLACK);
		} else if (mDownloadedRingList != null && mDownloadedRingList.contains(ring)){
			drawable = mContext.getResources().getDrawable(R.drawable.download_press);
			holder.mDownloadBtn.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			holder.mDownloadBtn.setText(mContext.getResources().getString(R.string.downloaded));
			holder.mDownloadBtn.setTextColor(mContext.getResources().getColor(R.color.tab_unselect_color));
		} else {
			drawable = mContext.getResources().getDrawable(R.drawable.download_selector);
			holder.mDownloadBtn.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			holder.mDownloadBtn.setText(mContext.getResources().getString(R.string.download));
			holder.mDownloadBtn.setTextColor(Color.BLACK);
		}
	}
	
	private static void renderItem(int position, RingtoneViewHolder holder, Ringtone ring, boolean showCnt) {
		holder.mMenuBtn.setTag(ring);
		holder.mNameText.setText(ring.Name);
		// Addition runs before the string concatenation, so the order is 1-based: position 0 shows
		// "1".
		holder.mOrderText.setText(position + 1 + "");
		holder.mInfoText.setText(ring.getRingInfo(showCnt));
		// The progress bar is hidden first; renderPlayingState shows it again only for Buffering.
		holder.bufferProgress.setVisibility(View.GONE);
		renderPlayingState(ring, holder);
	}
	
	private static void renderPlayingState(Ringtone ring, RingtoneViewHolder holder) {
		
		// Every state except None draws the name in the select color; None and any unlisted state
		// hide the icon and restore the normal color.
		switch(ring.State){
			case Buffering:
				setPlayStateImage(holder, true,  R.drawable.list_item_music_buffering);
				break;
			case Playing:
				setPlayStateImage(holder, false, R.drawable.listener_pause_selector);
				break;
			case Pause:
				setPlayStateImage(holder, false, R.drawable.listener_play_selector);
				break;
			case Failed:
				setPlayStateImage(holder, false, R.drawable.list_item_music_failed);
				break;
			case None:
			default:
				holder.mStateImage.setVisibility(View.GONE);
				renderColor(holder, NORMAL_COLOR);
				break;
		}
	}
	
	/**
	 * When buffering, the progress bar takes the icon's place and resID is not applied.
	 */
	private static void setPlayStateImage(RingtoneViewHolder holder, boolean isBuffering, int resID) {
		renderColor(holder, SELECT_COLOR);
		if (isBuffering) {
			holder.mStateImage.setVisibility(View.GONE);
			holder.bufferProgress.setVisibility(View.VISIBLE);
		} else {
			holder.mStateImage.setVisibility(View.VISIBLE);
			holder.mStateImage.setImageResource(resID);
			holder.bufferProgress.setVisibility(View.GONE);
		}
	}
	
	private static void renderColor(RingtoneViewHolder holder, String color) {
		// Both color constants are "#RRGGBB" strings that parseColor turns into opaque colors.
		holder.mNameText.setTextColor(Color.parseColor(color));
	}
	
	/////////////////////////////////////// classes ///////////////////////////////////////////

	public static class RingtoneViewHolder {
		/**
		 * The views are looked up once when a row is inflated and reused on every later render of
		 * that row.
		 */
		RelativeLayout mInfoLayout;
		LinearLayout mControlLayout;
		TextView mNameText;
		TextView mInfoText;
		TextView mOrderText;
		ImageView mStateImage;
		Button mMenuBtn;
		Button mDownloadBtn;
		Button mSetRinigtoneBtn;
		ProgressBar bufferProgress;
	}
	
	/**
	 * This is called from the info-area click with the ring at that row's position and the row's
	 * control layout.
	 */
	public interface PlayRingtoneListener {
		public void onPlay(Ringtone ring, View controlLayout);
	}
}
