/*
 * Shows one tab of custom ringtones, chosen by the "custom_frg_tab" argument. It loads songs
 * through a loader into CustomListAdapter and swaps the loading, no-data and error views to match
 * the result. The online tab shows a search bar and loads only on a query; other tabs load as soon
 * as the view is created. Download and playback callbacks are posted to mHandler before they touch
 * views or song states. Edit requests from the adapter arrive at UIHandle, which opens
 * EditRingtoneFragment, and a finished save on the local tab reloads the list.
 */
package cn.zenrevik.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenrevik.data.bean.SearchReturnData;
import cn.zenrevik.data.bean.Song;
import cn.zenrevik.data.bean.Song.PlayState;
import cn.zenrevik.data.player.RingtonePlayer;
import cn.zenrevik.kwringtone.App;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.loader.DownloadObservable;
import cn.zenrevik.loader.KwCustomRingtoneLoader;
import cn.zenrevik.ui.util.EditRingtoneFragment;
import cn.zenrevik.util.Constants;
import cn.zenrevik.util.KwRingtonHelper;
import cn.zenrevik.util.UMengUtil;
import cn.zenrevik.util.log.AppLog;

import java.util.List;

public class CustomListFragment extends Fragment implements View.OnClickListener,
		TextView.OnEditorActionListener, LoaderManager.LoaderCallbacks<List<SearchReturnData>>,
		EditRingtoneFragment.EditRingtoneListener, DownloadObservable.DownloadProgressListener {
	private static final String TAG = "CustomListFragment";
	private int mFragmentTabIndex;
	private boolean mIsDefault;
	private ImageView mSearchBg;
	private CustomListAdapter mCustomListAdapter;
	private EditText mEditText;
	private InputMethodManager mInputMethodManager;
	private SearchReturnData mOnlineSearchReturnData;
	private Button mReload;
	/**
	 * Built at field initialization, so it runs posted work on the looper of the thread that
	 * constructs the fragment.
	 */
	private Handler mHandler = new Handler();
	private View mLoadingView;
	private View mNoDataView;
	private View mErrorView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An arguments bundle must be set before onCreate. Without one, getArguments returns null
		// and this call throws.
		mFragmentTabIndex = getArguments().getInt("custom_frg_tab");
		mInputMethodManager = (InputMethodManager) App.getInstance()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_custom_detail, null);
		initView(view);
		// Each new view starts in default mode, so its first load fetches the default list and not
		// the last query.
		mIsDefault = true;
		if (mFragmentTabIndex != Constants.FRAGMENT_TAB_ONLINE && mCustomListAdapter.isEmpty()) {
			loadData(1, mFragmentTabIndex, mIsDefault, null);
		}
		return view;
	}

	/**
	 * 重新加载数据
	 */
	public void reLoadData() {
		// The online tab reloads only through search.
		if (mFragmentTabIndex != Constants.FRAGMENT_TAB_ONLINE) {
			loadData(1, mFragmentTabIndex, mIsDefault, null);
		}
	}

	private void initView(View view) {
		ListView listview = (ListView) view.findViewById(R.id.custom_list);
		mLoadingView = view.findViewById(R.id.state_loading);
		mNoDataView = view.findViewById(R.id.search_no_data_tip);
		mErrorView = view.findViewById(R.id.state_loading_error);
		mReload = (Button) view.findViewById(R.id.btn_reload);
		mReload.setOnClickListener(this);
		mCustomListAdapter = new CustomListAdapter(this, mFragmentTabIndex,
				new UIHandle());
		listview.setAdapter(mCustomListAdapter);
		if (mFragmentTabIndex == Constants.FRAGMENT_TAB_ONLINE) {
			LinearLayout layout = (LinearLayout) view
					.findViewById(R.id.search_layout);
			ImageView search = (ImageView) view
					.findViewById(R.id.search_image);
			search.setOnClickListener(this);
			mEditText = (EditText) view.findViewById(R.id.search_text);
			mEditText.setOnEditorActionListener(this);
			layout.setVisibility(View.VISIBLE);
			mSearchBg = (ImageView) view.findViewById(R.id.search_bg);
			// mOnlineSearchReturnData lives on the fragment instance, so a recreated view gets
			// back the last online result. Before any search, only the search background is shown.
			initOnlineData();
			// The online tab listens for download progress, and the other tabs listen for local
			// play events.
			DownloadObservable.getInstance().setDownloadProgressListener(this);
		} else {
			DownloadObservable.getInstance().setLocalPlayListener(this);
		}
	}

	/**
	 * 初始化在线取数数据
	 */
	private void initOnlineData() {
		if (mOnlineSearchReturnData == null) {
			mSearchBg.setVisibility(View.VISIBLE);
		} else {
			if (!mOnlineSearchReturnData.ringList.isEmpty()) {
				mCustomListAdapter.clearAdapter();
				mCustomListAdapter.setData(mOnlineSearchReturnData.ringList);
				mErrorView.setVisibility(View.GONE);
				mNoDataView.setVisibility(View.GONE);
			} else {
				if (mOnlineSearchReturnData.isNetError) {
					mErrorView.setVisibility(View.VISIBLE);
				} else {
					mNoDataView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void loadData(int page, int mode, boolean isDefault,
			String searchName) {
		// Keys read by KwCustomRingtoneLoader. Only the online tab adds "url", plus "name" when
		// searching.
		Bundle b = new Bundle();
		b.putInt("page", page);
		b.putInt("custom_frg_tab", mode);
		if (mFragmentTabIndex == Constants.FRAGMENT_TAB_ONLINE) {
			if (isDefault) {
				b.putString("url", "");
			} else {
				b.putString("url",
						"http://www.mobi.ringtone.example/mobi.s?usert=&prod=&source=&type=music&all=");
				b.putString("name", searchName);
			}
		}
		// restartLoader replaces any load already running under this id, so only the results of
		// the latest request arrive.
		getLoaderManager().restartLoader(Constants.LOADER_ID_CUSTOM, b, this);
	}

	@Override
	public void onClick(View v) {
		// Only the online tab has a search field; the other tabs' reload button loads their list.
		if (mEditText == null) {
			reLoadData();
			return;
		}
		// On the online tab, both the search icon and the reload button land here, so reload
		// repeats the search with the current text.
		search(mEditText.getText().toString());
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		search(mEditText.getText().toString());
		// Returning false leaves the editor's default action handling in place.
		return false;
	}

	/**
	 * 搜索自定义在线铃声
	 * 
	 * @param searchName
	 */
	private void search(String searchName) {
		// Leaves default mode even when the query is blank and then rejected.
		mIsDefault = false;
		if (searchName != null && searchName.trim().length() > 0) {
			loadData(1, mFragmentTabIndex, mIsDefault, searchName);
		} else {
			Toast.makeText(getActivity(), "请重新输入！", Toast.LENGTH_LONG).show();
		}
		// The keyboard closes whether or not a search started.
		KwRingtonHelper.closeKeyboard(mEditText.getWindowToken());
	}

	@Override
	public Loader<List<SearchReturnData>> onCreateLoader(int arg0, Bundle arg1) {
		// Runs for each restartLoader, so each request clears the stale hints and shows the
		// spinner.
		mLoadingView.setVisibility(View.VISIBLE);
		if (mSearchBg != null) {
			mSearchBg.setVisibility(View.GONE);
		}
		if (mNoDataView.getVisibility() == View.VISIBLE) {
			mNoDataView.setVisibility(View.GONE);
		}
		return new KwCustomRingtoneLoader(getActivity(), arg1);
	}

	@Override
	public void onLoadFinished(Loader<List<SearchReturnData>> arg0,
			List<SearchReturnData> arg1) {
		mLoadingView.setVisibility(View.GONE);
		// Old rows are cleared first so that an error or empty result leaves no stale songs.
		mCustomListAdapter.clearAdapter();
		if (arg1 != null && !arg1.isEmpty()) {
			// Only the first element of the result list is used.
			SearchReturnData data = arg1.get(0);
			if (mFragmentTabIndex == Constants.FRAGMENT_TAB_ONLINE) {
				// Cached only for the online tab, so initOnlineData can restore it later.
				mOnlineSearchReturnData = data;
			}
			List<Song> ringList = data.ringList;
			if (ringList != null && !ringList.isEmpty()) {
				mCustomListAdapter.setData(ringList);
				mErrorView.setVisibility(View.GONE);
				mNoDataView.setVisibility(View.GONE);
			} else {
				if (data.isNetError) {
					mErrorView.setVisibility(View.VISIBLE);
				} else {
					mNoDataView.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// A null or empty result shows the no-data view, never the error view.
			mNoDataView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<SearchReturnData>> arg0) {

	}

	@Override
	public void saveRingtoneFinish() {
		// Only the local tab reloads after a save.
		if (mFragmentTabIndex == Constants.FRAGMENT_TAB_LOCAL) {
			loadData(1, mFragmentTabIndex, mIsDefault, null);
		}
	}

	/**
	 * Passed to the adapter in initView. It opens the editor unless a fragment under TAG is
	 * already shown, pauses playback, and reports whether the edit came from the local edit button
	 * (true) or the online button (false).
	 */
	public class UIHandle extends Handler {

		@Override
		public void handleMessage(Message msg) {
			EditRingtoneFragment editRinghone;
			switch (msg.what) {
			case CustomListAdapter.MSG_EDIT_RINGTONE:
				editRinghone = (EditRingtoneFragment) KwRingtonHelper
						.findFragmentByTag(TAG);
				if (editRinghone == null) {
					editRinghone = new EditRingtoneFragment();
					Bundle bundle = msg.getData();
					editRinghone.setArguments(bundle);
					editRinghone.setEditRingtoneListener(CustomListFragment.this);
					KwRingtonHelper.navigateTo(editRinghone, TAG);
					RingtonePlayer.getInstance().pauseSong();
					UMengUtil.onMusicEditEvent((Boolean) (msg.obj));
				} else {
					AppLog.d("kwRingtone", "EditRingtoneFragment already exist");
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 
	 * 隐藏键盘
	 * 
	 */
	public void hideInputMethod() {
		// mEditText exists only on the online tab, so this does nothing elsewhere.
		if (mInputMethodManager != null && mEditText != null) {
			mInputMethodManager.hideSoftInputFromWindow(
					mEditText.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Playback stops whenever the fragment leaves its activity.
		RingtonePlayer.getInstance().stopRingtonePlaying();
	}

	@Override
	public void updateProgress(final Song song, final ProgressButtonView view,
			final int progress) {
		// The button is updated directly, which is why setSongStatus without a redraw is enough
		// here. For example, progress 42 shows "42%" with percent 42 and the normal background,
		// and the song becomes Download.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				view.setText(new StringBuilder().append(progress).append("%")
						.toString());
				view.setTextColor(getResources().getColor(
						R.color.bt_song_list_progress));
				view.setPercent(progress);
				view.setForeground(getResources().getDrawable(
						R.drawable.order_song_pressed));
				// At 100 the song becomes Finish and the button turns into the edit button,
				// matching how getView treats a saved file.
				if (progress == 100) {
					song.mState = PlayState.Finish;
					view.setText(null);
					view.setForeground(getResources().getDrawable(
							R.drawable.ringtone_edit_normal));
					view.setBackgroundResource(R.drawable.edit_selector);
					mCustomListAdapter.setSongStatus(song, false,
							PlayState.Finish);
				} else {
					view.setBackgroundResource(R.drawable.order_song_normal);
					mCustomListAdapter.setSongStatus(song, false,
							PlayState.Download);
				}
			}
		});
	}

	@Override
	public void cancelDownload(final Song song, final ProgressButtonView view) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Restores the download look that getView gives an online row with no file and no
				// running download.
				view.setText(" ");
				view.setForeground(getResources().getDrawable(
						R.drawable.download_music_normal));
				view.setBackgroundResource(R.drawable.download_music_selector);
				mCustomListAdapter
						.setSongStatus(song, false, PlayState.None);
			}
		});
	}

	@Override
	public void error(final Song song, final ProgressButtonView view,
			final int type) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// An unrecognized type shows no toast, but the steps below still mark the song as
				// failed.
				switch (type) {
				case Constants.ERROR_TYPE_NET:
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.network_error_retry),
							Toast.LENGTH_LONG).show();
					break;
				case Constants.ERROR_TYPE_SPACE:
					Toast.makeText(getActivity(),
							getResources().getString(R.string.no_space),
							Toast.LENGTH_LONG).show();
					break;
				case Constants.ERROR_TYPE_UNKOWN:
					Toast.makeText(getActivity(), "文件下载失败！", Toast.LENGTH_LONG)
							.show();
					break;
				}
				view.setText("");
				view.setForeground(getResources().getDrawable(
						R.drawable.order_song_normal));
				view.setBackgroundResource(R.drawable.failed_selector);
				// Passing true sets mIsPause, so getView keeps the failed look after the row is
				// rebuilt.
				mCustomListAdapter.setSongStatus(song, true,
						PlayState.Failed);
			}
		});
	}

	@Override
	public void listenerStop(final Song song) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Playback events map to row states: stop to None, start to Playing, buffer to
				// Buffer, failure to Failed, end to Pause.
				mCustomListAdapter.setListenerStatus(song, PlayState.None);
			}
		});
	}

	@Override
	public void listenerStart(final Song entity) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mCustomListAdapter.setListenerStatus(entity, PlayState.Playing);
			}
		});
	}

	@Override
	public void listenerBuffer(final Song song) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mCustomListAdapter.setListenerStatus(song, PlayState.Buffer);
			}
		});
	}

	@Override
	public void listenerFailed(final Song song) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mCustomListAdapter.setListenerStatus(song, PlayState.Failed);
			}
		});
		// Runs on the caller's thread, before the posted state change.
		RingtonePlayer.getInstance().stopRingtonePlaying();
	}

	@Override
	public void listenerEnd(final Song song) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mCustomListAdapter.setListenerStatus(song, PlayState.Pause);
			}
		});
	}

	/**
	 * 进行自定义铃声的在线搜索,如果在切换到自定义界面之前进入音乐搜索界面,从音乐搜索界面获取
	 * 到选中歌曲的名称传过来并进行搜索,可能出现的问题是此时onCreateView还没有执行完,此时需要
	 * 进行延迟操作
	 * @param searchName
	 */
	public void openMusicSearch(final String searchName) {
		if (mEditText == null) {
			// Re-posts itself every 50 ms until initView has created the search field.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					openMusicSearch(searchName);
				}
			}, 50);
		} else {
			// The query is written into the field so that the online tab shows what was searched.
			mEditText.setText(searchName);
			search(searchName);
		}
	}
}
