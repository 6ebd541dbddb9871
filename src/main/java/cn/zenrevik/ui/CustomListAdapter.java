/*
 * Backs a list of songs in which each row shows the song's play state and, on the online tab, a
 * progress button for download or edit. The owning fragment supplies the activity and a Handler.
 * Every clickable view in a row carries its Song as a tag, and the single onClick sends each click
 * to one of three places: playback through RingtonePlayer, a download or cancel intent to the
 * download service, or an edit request posted to the Handler. Play and download state live on the
 * Song objects themselves (mState, mIsPause), so getView reads those values and sometimes fills
 * them in.
 */
package cn.zenrevik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zenrevik.data.bean.Song;
import cn.zenrevik.data.bean.Song.PlayState;
import cn.zenrevik.data.player.RingtonePlayer;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.loader.DownloadObservable;
import cn.zenrevik.util.Constants;
import cn.zenrevik.util.KwRingtonHelper;
import cn.zenrevik.util.log.AppLog;

import java.io.File;
import java.util.List;

public class CustomListAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * Message code for an edit request. UIHandle in the fragment switches on this code, and
	 * editRingtone uses hasMessages with it so that only one request is queued at a time.
	 */
	public static final int MSG_EDIT_RINGTONE = 291;
	private CustomListFragment mCustomListFragment;
	private int mFragmentTabIndex;
	private Handler mHandler;
	/**
	 * Null until the first non-empty setData. The first list passed in is kept as is rather than
	 * copied, so clearAdapter later empties that same caller's list.
	 */
	private List<Song> mData;

	public CustomListAdapter(CustomListFragment customListFragment,
			int fragmentTabIndex, Handler handler) {
		mCustomListFragment = customListFragment;
		mFragmentTabIndex = fragmentTabIndex;
		mHandler = handler;
	}

	public void clearAdapter() {
		if (mData != null && !mData.isEmpty()) {
			mData.clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * Null or empty input is ignored, so an empty result never blanks the rows. Otherwise new
	 * songs are merged by equals: existing [A, B] plus incoming [B, C] gives [A, B, C].
	 */
	public void setData(List<Song> data) {
		if (data == null || data.isEmpty()) {
			return;
		}
		if (mData != null && !mData.isEmpty()) {
			for (Song s : data) {
				if (!mData.contains(s)) {
					mData.add(s);
				}
			}
			notifyDataSetChanged();
		} else {
			mData = data;
			notifyDataSetChanged();
		}
	}

	/**
	 * Marks the matching song and resets every other song to None, so only one row shows a play or
	 * download state. No notifyDataSetChanged is called here; callers that need a redraw must
	 * trigger it.
	 */
	public void setSongStatus(Song entity, boolean isPause, PlayState state) {
		if (mData != null) {
			for (Song s : mData) {
				if (s.equals(entity)) {
					s.mIsPause = isPause;
					s.mState = state;
				} else {
					s.mState = PlayState.None;
				}
			}
		}
	}

	// 给那一项去设置标志位，即当歌词的状态是完成/缓冲时，它需要改变的图标
	public void setListenerStatus(Song song, PlayState state) {
		// Always clears mIsPause, unlike the error path, which passes true.
		setSongStatus(song, false, state);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Song getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it does not stay with a song after the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		convertView = View.inflate(mCustomListFragment.getActivity(),
				R.layout.custom_item_layout, null);
		holder.mListenerBtn = (ImageView) convertView
				.findViewById(R.id.music_listen);
		holder.mBuffer = (ProgressBar) convertView
				.findViewById(R.id.music_buffering);
		holder.mEditSong = (ImageButton) convertView.findViewById(R.id.edit);
		holder.mSongInfoLayout = (LinearLayout) convertView
				.findViewById(R.id.custom_list_layout);
		holder.mSongName = (TextView) convertView.findViewById(R.id.music_name);
		holder.mSongPath = (TextView) convertView.findViewById(R.id.music_path);
		// Online rows show the singer and swap the edit button for the progress button. Other tabs
		// show the file path and leave mProgressBtn null, which later code relies on as the online
		// check.
		if (mFragmentTabIndex == Constants.FRAGMENT_TAB_ONLINE) {
			holder.mProgressBtn = (ProgressButtonView) convertView
					.findViewById(R.id.pbv_song_list_view_progress);
			holder.mProgressBtn.setBackgroundResource(R.drawable.download_music_selector);
			holder.mProgressBtn.setVisibility(View.VISIBLE);
			holder.mEditSong.setVisibility(View.GONE);
			holder.mSongPath.setText(getItem(position).mSinger);
		} else {
			holder.mSongPath.setText(getItem(position).mPath);
		}
		Song song = getItem(position);
		// A rebuilt row that has no state takes the player's state when it holds the current song,
		// so a reloaded list still shows that song as playing or paused.
		Song nowSong = RingtonePlayer.getInstance().getCurSong();
		if (song.equals(nowSong)) {
			if (song.mState == PlayState.None) {
				song.mState = nowSong.mState;
			}
		}

		// While buffering, the icon is hidden and the spinner is shown instead. The image is still
		// set so it is ready when the icon becomes visible again.
		if (song.mState == PlayState.Buffer) {
			holder.mListenerBtn.setVisibility(View.GONE);
			holder.mListenerBtn
					.setImageResource(R.drawable.list_item_music_buffering);
			holder.mBuffer.setVisibility(View.VISIBLE);
		} else if (song.mState == PlayState.Playing) {
			holder.mListenerBtn.setVisibility(View.VISIBLE);
			holder.mListenerBtn
					.setImageResource(R.drawable.listener_pause_selector);
			holder.mBuffer.setVisibility(View.GONE);
		} else if (song.mState == PlayState.Pause) {
			holder.mListenerBtn.setVisibility(View.VISIBLE);
			holder.mListenerBtn
					.setImageResource(R.drawable.listener_play_selector);
			holder.mBuffer.setVisibility(View.GONE);
		} else if (song.mState == PlayState.Failed) {
			holder.mListenerBtn.setVisibility(View.VISIBLE);
			holder.mListenerBtn
					.setImageResource(R.drawable.list_item_music_failed);
			holder.mBuffer.setVisibility(View.GONE);
		} else {
			holder.mListenerBtn.setVisibility(View.GONE);
			holder.mBuffer.setVisibility(View.GONE);
		}
		// The tag lets onClick recover the Song without knowing the row position.
		holder.mListenerBtn.setOnClickListener(this);
		holder.mListenerBtn.setTag(song);

		holder.mSongName.setText(getItem(position).mName);
		holder.mSongInfoLayout.setTag(song);
		holder.mSongInfoLayout.setOnClickListener(this);
		holder.mEditSong.setTag(song);
		holder.mEditSong.setOnClickListener(this);
		if (holder.mProgressBtn != null) {
			holder.mProgressBtn.setTag(song);
			holder.mProgressBtn.setOnClickListener(this);

			// 第一次进来前先看这句歌曲的文件是否存在，存在编辑可以用，若没有则表示没有下载，若没下载并且没有正在
			// 的下载，这时按钮应该是处于下载状态，若没下载但是已经有后台任务，则已开始下载，按钮为下载等待状态
			String savePath = getPath(song);
			// mIsPause is set true only by the fragment's error callback. Its rows keep the failed
			// look, and a None state is raised to Failed so that a tap retries the download.
			if (song.mIsPause) {
				holder.mProgressBtn
						.setTextColor(mCustomListFragment.getActivity()
								.getResources()
								.getColor(R.color.bt_song__list_order));
				holder.mProgressBtn.setForeground(mCustomListFragment
						.getActivity().getResources()
						.getDrawable(R.drawable.order_song_normal));
				holder.mProgressBtn
						.setBackgroundResource(R.drawable.failed_selector);
				song.mState = song.mState == PlayState.None ? PlayState.Failed
						: song.mState;
			} else {
				// If the file has already been saved, the button becomes an edit button. None is
				// raised to Finish so that onCheckDownload treats a tap as an edit.
				if (savePath != null && new File(savePath).exists()) {
					holder.mProgressBtn.setText(null);
					holder.mProgressBtn
							.setBackgroundResource(R.drawable.edit_selector);
					holder.mProgressBtn
							.setForeground(mCustomListFragment
									.getActivity()
									.getResources()
									.getDrawable(R.drawable.ringtone_edit_normal));
					song.mState = song.mState == PlayState.None ? PlayState.Finish
							: song.mState;
				} else {
					// A registered observer means a download is running, so None becomes Download
					// and the next tap cancels it. With no file and no observer, the button keeps
					// the download look set above.
					if (DownloadObservable.getInstance().hasRegisterObserver(
							song.mMusicId)) {
						holder.mProgressBtn
								.setBackgroundResource(R.drawable.buffer_selector);
						song.mState = song.mState == PlayState.None ? PlayState.Download
								: song.mState;
					}
				}
			}
		}
		// Hands this freshly inflated button to the observer already registered for the song's
		// running download.
		if (mFragmentTabIndex == Constants.FRAGMENT_TAB_ONLINE) {
			if (DownloadObservable.getInstance().hasRegisterObserver(
					song.mMusicId)) {
				DownloadObservable.getInstance().registerObserver(
						song.mMusicId, holder.mProgressBtn);
			}
		}
		return convertView;
	}

	/**
	 * 检查文件是否存在，若存在播放歌曲，否则去下载
	 * 
	 * @param song
	 */
	private void onCheckPlay(Song song) {
		// A song with no music id is treated as local and uses its stored path. Others use the
		// helper's save path built from the id.
		String path = TextUtils.isEmpty(song.mMusicId) ? song.mPath
				: KwRingtonHelper.getSongSavePath(song.mMusicId, null);
		if (path != null && new File(path).exists()) {
			// Tapping the current song toggles between pause and resume. Any other song starts
			// fresh through the local or online play method.
			if (song.equals(RingtonePlayer.getInstance().getCurSong())) {
				if (RingtonePlayer.getInstance().isSongPlaying()) {
					RingtonePlayer.getInstance().pauseSong();
					setListenerStatus(song, PlayState.Pause);
				} else {
					RingtonePlayer.getInstance().start();
					setListenerStatus(song, PlayState.Playing);
				}
			} else {
				if (song.mIsLocalSong) {
					RingtonePlayer.getInstance().playLocalSong(song, path);
				} else {
					RingtonePlayer.getInstance().playOnlineSong(song, path);
				}
				setListenerStatus(song, PlayState.Playing);
			}
		} else {
			// The file is missing, so the song is queued for download with mIsListen set. The
			// download button's path clears this flag instead.
			song.mIsListen = true;
			Intent download = new Intent("cn.zenrevik.loader.downloadSong")
					.setPackage(mCustomListFragment.getActivity().getPackageName());
			download.putExtra("song", song);
			download.putExtra("type", Constants.START_SERVICE_DOWNLOAD);
			mCustomListFragment.getActivity().startService(download);
		}
	}

	/**
	 * 下载或者点击编辑按钮
	 * 
	 * @param song
	 * @param view
	 */
	private void onCheckDownload(Song song, ProgressButtonView view) {
		// The song is edited when its state is Finish or its file exists. Otherwise the state
		// picks the action: None, Failed, Playing or Pause start a download; Download or Buffer
		// cancel it; any other state does nothing.
		if (song.mState == PlayState.Finish
				|| new File(KwRingtonHelper.getSongSavePath(song.mMusicId,
						null)).exists()) {
			if (mCustomListFragment != null) {
				mCustomListFragment.hideInputMethod();
			}
			editRingtone(getPath(song), song, false);
		} else {
			if (song.mState == PlayState.None || song.mState == PlayState.Failed
					|| song.mState == PlayState.Playing
					|| song.mState == PlayState.Pause) {
				// 当状态为为初始状态时，进行下载并且开始注册一个监听器观察者，让ui界面按钮去消费这写事件
				song.mState = PlayState.Buffer;
				song.mIsListen = false;
				Intent download = new Intent("cn.zenrevik.loader.downloadSong")
						.setPackage(mCustomListFragment.getActivity().getPackageName());
				download.putExtra("song", song);
				download.putExtra("type", Constants.START_SERVICE_DOWNLOAD);
				mCustomListFragment.getActivity().startService(download);
				DownloadObservable.getInstance().registerObserver(
						song.mMusicId, view);
				// Shows the waiting look at once, before the first progress update arrives.
				view.setBackgroundResource(R.drawable.buffer_selector);
			} else if (song.mState == PlayState.Download
					|| song.mState == PlayState.Buffer) {
				// The state is reset before the cancel request is sent. The button's look is reset
				// later, in the listener's cancelDownload.
				song.mState = PlayState.None;
				Intent cancel = new Intent("cn.zenrevik.loader.downloadSong")
						.setPackage(mCustomListFragment.getActivity().getPackageName());
				cancel.putExtra("song", song);
				cancel.putExtra("type", Constants.START_SERVICE_CANCEL);
				mCustomListFragment.getActivity().startService(cancel);
			}
		}
	}

	/**
	 * 编辑铃声
	 * 
	 * @param filePath
	 * @param song
	 * @param isLocal
	 */
	private void editRingtone(String filePath, Song song, boolean isLocal) {
		// A request still in the queue blocks another one, so repeated taps within the 250 ms
		// delay open one editor. msg.obj carries isLocal as a Boolean, which UIHandle casts back.
		if (mHandler != null && !mHandler.hasMessages(MSG_EDIT_RINGTONE)) {
			Message msg = mHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("name", song.mName);
			bundle.putString("path", filePath);
			msg.setData(bundle);
			msg.obj = isLocal;
			msg.what = MSG_EDIT_RINGTONE;
			mHandler.sendMessageDelayed(msg, 250);
			// 此时停止播放器
			Song entity = RingtonePlayer.getInstance().getCurSong();
			// Only a song that is actually playing is ended through the download observer.
			if (entity != null && entity.mState == PlayState.Playing) {
				DownloadObservable.getInstance().end(entity);
			}
		} else {
			AppLog.d("kwRingtone", "EditRingtoneFragment already exist");
		}
	}

	/**
	 * 获取歌曲的路径
	 * 
	 * @param song
	 * @return
	 */
	private String getPath(Song song) {
		// Decides by tab, whereas onCheckPlay decides by whether the music id is empty.
		return mFragmentTabIndex == Constants.FRAGMENT_TAB_ONLINE ? KwRingtonHelper.getSongSavePath(
				song.mMusicId, null) : song.mPath;
	}

	@Override
	public void onClick(View v) {
		// The cast relies on getView tagging every clickable view with a Song.
		Song song = (Song) v.getTag();
		switch (v.getId()) {
		case R.id.music_listen:
		case R.id.custom_list_layout:
			onCheckPlay(song);
			break;
		case R.id.pbv_song_list_view_progress:
			ProgressButtonView view = (ProgressButtonView) v;
			onCheckDownload(song, view);
			break;
		case R.id.edit:
			// The edit button is visible only off the online tab and passes isLocal as true. The
			// progress-button path passes false.
			editRingtone(getPath(song), song, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Built fresh in each getView and never stored on the row, so it only groups lookups within
	 * one call.
	 */
	private static class ViewHolder {
		private TextView mSongName, mSongPath;
		private ProgressButtonView mProgressBtn;
		private LinearLayout mSongInfoLayout;
		private ImageButton mEditSong;
		private ImageView mListenerBtn;
		private ProgressBar mBuffer;
	}
}
