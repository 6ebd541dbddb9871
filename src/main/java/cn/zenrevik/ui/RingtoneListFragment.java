/*
 * A list screen for ringtones fetched from a URL chosen by the RequestItem that arrives through
 * the fragment arguments. Loaded pages go into a RingtoneListAdapter, whose row buttons and play
 * actions call back into this fragment as its click and play listener. Row actions and the
 * long-press context menu hand the chosen Ringtone and the request's source key to RingtoneAction
 * to set, download, delete or play it. Changes in the shared RingtonePlayer's state reach the
 * adapter through a listener that is registered when the page becomes visible and removed on
 * detach.
 */
package cn.zenrevik.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import cn.zenrevik.core.modulemgr.ModMgr;
import cn.zenrevik.data.UrlManagerUtils;
import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.data.player.RingtonePlayer;
import cn.zenrevik.kwringtone.App;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.util.LoadableFragment;
import cn.zenrevik.ui.util.RingtoneAction;

import java.io.File;
import java.util.List;

public class RingtoneListFragment extends LoadableFragment implements
        View.OnClickListener, RingtoneListAdapter.PlayRingtoneListener {
    protected static final String PARAM_KEY_REQUEST = "request";

    /**
     * The only path that fills the arguments, so onCreate depends on the fragment being built
     * here; a fragment made any other way has no arguments and fails in onCreate.
     */
    public static RingtoneListFragment newInstance(RequestItem request) {
        RingtoneListFragment fragment = new RingtoneListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(PARAM_KEY_REQUEST, request);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The adapter and the request are made here, not in the view callbacks, so they exist before
     * onMyCreateView binds the adapter to the list. Any ringtone still playing from an earlier
     * screen is stopped so the new list starts silent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRequestParam = (RequestItem) getArguments().getSerializable(
                PARAM_KEY_REQUEST);
        mAdapter = new RingtoneListAdapter(getActivity());
        mAdapter.setOnClickListener(this);
        mAdapter.setPlayRingtoneListener(this);
        RingtonePlayer.getInstance().stopRingtonePlaying();
    }

    @Override
    protected void onMyCreateView(View view) {
        // Returning false leaves the long press unconsumed, so the context menu registered below
        // still opens for the row.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                return false;
            }
        });
        mListView.setAdapter(mAdapter);
        registerForContextMenu(mListView);
    }

    /**
     * The player listener is set each time the page comes back into view, and only onDetach
     * removes it.
     */
    @Override
    protected void onFragmentVisiable(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            // 切换回本页时重新注册播放状态监听，并刷新界面
            RingtonePlayer.getInstance().setListener(mListener);
            // A pager shows its first page before onCreate has made the adapter.
            if (mAdapter != null) {
                mAdapter.notifyDataChanged();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        RingtonePlayer.getInstance().removeListener(mListener);
    }

    /**
     * Only the notification and alarm entries are offered here. The title is the pressed
     * ringtone's name, and a negative position (no row) gets no menu at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (info.position >= 0) {
            Ringtone ring = mAdapter.getItem(info.position);
            menu.setHeaderTitle(ring.Name);
            menu.add(0, CMD_SETNOTIFY, 0, getString(R.string.set_notification));
            menu.add(0, CMD_SETALARM, 0, getString(R.string.set_alarm));
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    private void notifyRingtoneChange() {
        if (mChange != null) {
            mChange.onRingtoneChange();
        }
    }

    /**
     * Context menu selections are dispatched to every fragment in the activity, so the visibility
     * check keeps off-screen list pages from acting. The count check guards against the list
     * having shrunk since the menu opened. Returning false lets other fragments handle the item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (getUserVisibleHint() && isVisible()) {
            AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            if (mAdapter.getCount() > itemInfo.position) {
                Ringtone ring = mAdapter.getItem(itemInfo.position);
                switch (item.getItemId()) {
                case CMD_SETRING: // 2 设置为铃声
                    RingtoneAction.setRingtone(ring, mRequestParam.getSrcKey());
                    notifyRingtoneChange();
                    break;
                case CMD_SETALARM:
                    RingtoneAction.setAlarm(ring, mRequestParam.getSrcKey());
                    notifyRingtoneChange();
                    break;
                case CMD_SETNOTIFY:// 4 设置为通知铃声
                    RingtoneAction.setNotification(ring,
                            mRequestParam.getSrcKey());
                    notifyRingtoneChange();
                    break;
                case CMD_DELETE: // 删除
                    showDeleteDialog(ring);
                    break;
                }
                return super.onContextItemSelected(item);
            }
        }
        return false;
    }

    /**
     * Empty hook that subclasses may override; nothing in this class calls it.
     */
    protected void onListChanged() {
    }

    @Override
    protected String getLoadUrl(int page) {
        return getUrl(page, false);
    }

    @Override
    protected String getAppendUrl(int page) {
        return getUrl(page, true);
    }

    /**
     * The endpoint depends on ListType: Recommend uses SubType only, Category uses the old list with
     * ID, and any other type uses the current list. A load and an append for the same page give
     * the same URL.
     */
    private String getUrl(int index, boolean isAppendUrl) {
        return mRequestParam.ListType == RequestItem.Type.Recommend ? UrlManagerUtils
                .getRecommondList(mRequestParam.SubType, index) : mRequestParam.ListType == RequestItem.Type.Category ? UrlManagerUtils
                .getOldRingtoneList(mRequestParam.ID, mRequestParam.SubType,
                        index) : UrlManagerUtils.getRingtoneList(mRequestParam.ID,
                mRequestParam.SubType, index);
    }

    /**
     * Each finished load replaces the adapter's list and advances the inherited page index by one.
     */
    @Override
    protected void onLoadFinished(List<Ringtone> ringList) {
        mAdapter.setList(ringList);
        mPageIndex++;
    }

    /**
     * A load starts only while the adapter is empty, so coming back to a page that already has
     * rows does not fetch again.
     */
    @Override
    public void initData() {
        if (mAdapter.isEmpty()) {
            super.initData();
        }
    }

    @Override
    protected int getCount() {
        return mAdapter.getCount();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_ringtone_list;
    }

    /**
     * Row buttons carry their Ringtone in the view tag, which every case reads back.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // A button without a tag opens no menu.
        case R.id.btn_opt_menu: // 显示menu
            if (v.getTag() != null) {
                v.showContextMenu();
            }
            break;
        case R.id.btn_download:
            // While the adapter is in its deleted mode, the download button acts as a delete
            // button.
            if (mAdapter.isDeleted()) {
                Ringtone deletedRing = (Ringtone) v.getTag();
                showDeleteDialog(deletedRing);
            } else {
                final Ringtone downloadRing = (Ringtone) v.getTag();
                List<Ringtone> ringList = ModMgr.getDownloadMgr()
                        .getDownloadedRingtones();
                //只有下载，下载按钮才变灰
                if (!ringList.contains(downloadRing)) {
                    RingtoneAction.downloadRingtone(downloadRing,
                            mRequestParam.getSrcKey(), new DownloadSuccess() {
                                @Override
                                public void onUpdateDownloadState() {
                                    // The download callback may run off the main thread, so the
                                    // button update is posted to the fragment's Handler.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The fragment may have been detached before the
                                            // download finished; getResources needs it attached.
                                            if (isAdded()) {
                                                Button downloadBtn = (Button) v;
                                                Drawable drawable = getResources()
                                                        .getDrawable(
                                                                R.drawable.download_press);
                                                downloadBtn
                                                        .setCompoundDrawablesWithIntrinsicBounds(
                                                                null, drawable,
                                                                null, null);
                                                downloadBtn
                                                        .setText(getResources()
                                                                .getString(
                                                                        R.string.downloaded));
                                                downloadBtn
                                                        .setTextColor(getResources()
                                                                .getColor(
                                                                        R.color.tab_unselect_color));
                                            }
                                        }
                                    });
                                }
                            });
                }
            }
            break;
        case R.id.btn_setRingtone: // set_ringtone
            Ringtone setRing = (Ringtone) v.getTag();
            RingtoneAction.setRingtone(setRing, mRequestParam.getSrcKey());
            notifyRingtoneChange();
            break;
        }
    }

    /**
     * Called by RingtoneAction.downloadRingtone once the download has finished, to restyle the
     * pressed button as downloaded.
     */
    public interface DownloadSuccess {
        void onUpdateDownloadState();
    }

    /**
     * On confirm, a Custom ringtone is also removed from the adapter's own list so its row
     * disappears at once; other types stay in the list and only refresh after deletion.
     */
    protected void showDeleteDialog(final Ringtone ring) {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.delete_sure))
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (ring.Type == Ringtone.RingType.Custom) {
                                    List<Ringtone> list = mAdapter.getList();
                                    if (list != null) {
                                        list.remove(ring);
                                    }
                                }
                                RingtoneAction.deleteRingtone(ring);
                                mAdapter.notifyDataChanged();
                            }
                        })
                .setNegativeButton(getString(android.R.string.cancel), null)
                .show();
    }

    /**
     * Subclasses whose list shows a header row return true, which shifts the scroll target in
     * onPlay by one.
     */
    public boolean hasHeader() {
        return false;
    }

    /**
     * The indicator view shown for the ringtone played last; onPlay hides it when a different row
     * starts playing.
     */
    private View mLastView;
    /**
     * Created with the fragment, so it posts to the thread that built the fragment, normally the
     * main thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Shows this row's indicator and hides the previous one's, then plays the ringtone. A Custom
     * ringtone whose file is missing is not played.
     */
    @Override
    public void onPlay(Ringtone ring, View view) {
        if (mLastView == null) {
            view.setVisibility(View.VISIBLE);
        } else {
            if (mLastView.equals(view)) {
                view.setVisibility(View.VISIBLE);
            } else {
                mLastView.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
        }
        mLastView = view;
        String path = ModMgr.getDownloadMgr().getRingtonePath(ring);
        // A missing Custom file gets a toast, and its MediaStore audio entry whose DATA column
        // equals the ringtone's Url is deleted, so it is not listed again.
        if ((ring.Type == Ringtone.RingType.Custom) && (!new File(path).exists())) {
            Toast.makeText(getActivity(), "文件不存在！", Toast.LENGTH_LONG).show();
            String where = MediaStore.MediaColumns.DATA + " = ?";
            App.getInstance()
                    .getContentResolver()
                    .delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            where, new String[] { ring.Url });
        } else {
            // Example without a header: adapter position 5 gives 6. If the last visible position
            // is 6 or lower, the list scrolls down to 6. Otherwise, with first visible 4, 6 − 4 =
            // 2 scrolls to 4; with first visible 5, 6 − 5 = 1 drops first to 4 and scrolls there.
            int currentPositon = mAdapter.getPosition(ring) + 1;
            if (hasHeader()) {
                currentPositon++;
            }
            int last = mListView.getLastVisiblePosition();
            int frist = mListView.getFirstVisiblePosition();
            if (last <= currentPositon) {
                // smoothScrollToPosition exists from API level 8 (FROYO); older systems jump with
                // setSelection.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    mListView.smoothScrollToPosition(currentPositon);
                } else {
                    mListView.setSelection(currentPositon);
                }
            } else if (currentPositon - frist <= 2) {
                if (currentPositon - frist <= 1 && frist > 0) {
                    frist--;
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    mListView.smoothScrollToPosition(frist);
                } else {
                    mListView.setSelection(frist);
                }
            }
            // SubType is turned into a string here and passed along with the source key.
            RingtoneAction.playRingtone(ring, mRequestParam.getSrcKey(),
                    mRequestParam.SubType.toString());
        }
    }

    // 播放状态改变时刷新界面
    protected RingtonePlayer.PlayStateChangedListener mListener = new RingtonePlayer.PlayStateChangedListener() {
        // Player callbacks may come from any thread, so the refresh is posted to the Handler. The
        // null check covers a callback that arrives before onCreate has made the adapter.
        @Override
        public void onStateChanged() {
            if (mAdapter != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataChanged();
                    }
                });
            }
        }
    };
}
