/*
 * Lists the downloaded, custom and system ringtones of one ringtone type in three groups that stay
 * expanded, and marks the one currently set for that type. The arguments carry the type and title;
 * onCreate reads them and creates the adapter, and onCreateView builds the header and list before
 * initData loads the groups and items and finds the current ringtone. Tapping a real ringtone
 * selects it, previews it on this page's own MediaPlayer, sets it for the type, and tells the
 * registered change listener. The player is stopped on pause and released on destroy, and the
 * shared RingtonePlayer is stopped whenever this page becomes visible.
 */
package cn.zenrevik.ui;

import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.core.modulemgr.ModMgr;
import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.data.player.RingtonePlayer;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.util.BasePageFragment;
import cn.zenrevik.ui.util.RingtoneAction;
import cn.zenrevik.ui.util.RingtoneGroup;
import cn.zenrevik.ui.util.RingtoneUtil;
import cn.zenrevik.util.KwRingtonHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CurRingtoneDetailFragment extends BasePageFragment implements ExpandableListView.OnChildClickListener,
        View.OnClickListener {
    /**
     * Despite the key name, it holds the ringtone type passed to newInstance.
     */
    private static final String PARAM_KEY_TYPE = "selIndex";

    private static final String PARAM_KEY_TITLE = "title";

    /**
     * Group ids 1 to 3 key mItemList; they are not the adapter's group positions 0 to 2, which
     * mCurGroup uses.
     */
    private static final int GROUP_DOWNLOAD = 1;

    private static final int GROUP_CUSTOM = 2;

    public static final int GROUP_SYSTEM = 3;

    /**
     * A RingtoneManager type constant, or 0 when the arguments carry none; it picks the system
     * list, the current ringtone and the download group's icon.
     */
    private int mCurType = 0;

    private CurRingtoneDetailAdapter mAdapter;

    /**
     * The ringtone last given to play(), so tapping it again while it is playing stops it instead
     * of restarting it.
     */
    private Ringtone mCurRing = null;

    private List<RingtoneGroup> mGroupList = null;

    private SparseArray<List<Ringtone>> mItemList = null;

    private ExpandableListView mListView;

    private MediaPlayer mPlayer;

    public CurRingtoneDetailFragment() {
        super();
    }

    public static CurRingtoneDetailFragment newInstance(String title, int ringType) {
        CurRingtoneDetailFragment fragment = new CurRingtoneDetailFragment();
        fragment.setArguments(createBundle(title, ringType));
        return fragment;
    }

    protected static Bundle createBundle(String title, int ringType) {
        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_KEY_TYPE, ringType);
        bundle.putString(PARAM_KEY_TITLE, title);
        return bundle;
    }

    private void initConstitutor() {
        mCurType = getArguments().getInt(PARAM_KEY_TYPE, 0);
        mTitle = getArguments().getString(PARAM_KEY_TITLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, since initHeader shows mTitle and initGroup and initItems
        // read mCurType.
        initConstitutor();
        mAdapter = new CurRingtoneDetailAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_curring_detail, container, false);
        initHeader(v);

        mListView = (ExpandableListView) v.findViewById(R.id.listview_ringtone);
        mListView.setAdapter(mAdapter);

        registerForContextMenu(mListView);
        mListView.setOnChildClickListener(this);
        // Returning true consumes every group click, so groups cannot be collapsed and all
        // children stay visible after initData expands them.
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        // The null indicator removes the expand arrow, since groups cannot be toggled anyway.
        mListView.setGroupIndicator(null);
        initData();
        return v;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Only a playing player is stopped; the player itself is kept until onDestroy.
    	if(mPlayer != null && mPlayer.isPlaying()){
    		mPlayer.stop();
    	}
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Released with the page; play() makes a new one if the page is shown again.
    	if (mPlayer != null) {
    		mPlayer.release();
    		mPlayer = null;
    	}
    }

    @Override
    protected void onFragmentVisiable(boolean isVisibleToUser) {
    	// Stops the shared RingtonePlayer so it does not play over this page's own previews.
    	if (isVisibleToUser) {
    		RingtonePlayer.getInstance().stop();
    	}
    }

    @Override
    protected void onLeftBtnClick() {
        KwRingtonHelper.goBack();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        Ringtone ring = mAdapter.getChild(groupPosition, childPosition);
        // Placeholder rows consume the click and leave selection and playback unchanged.
        if (ring.Type == Ringtone.RingType.Empty) {
            return true;
        }
        // Selection is stored before the adapter is notified, so the redraw moves the menu button
        // to the tapped row.
        mAdapter.mCurGroup = groupPosition;
        mAdapter.mCurChild = childPosition;
        this.play(ring);
        // The ringtone is set for this page's type, not only previewed, with a fixed label string.
        RingtoneAction.setRing(ring, mCurType, "当前铃声");
        mAdapter.notifyDataChanged();
        // mChange is null-checked because a page may be opened without a change listener.
        if (mChange != null) {
            mChange.onRingtoneChange();
        }
        return false;
    }

    private void play(Ringtone ring) {
        // The player is created lazily on first tap and reused afterwards.
        if (mPlayer == null)
            mPlayer = new MediaPlayer();
        try {
            // The same ringtone tapped again while playing is stopped; any other case, including
            // the same one after it has stopped, restarts playback.
            if (ring.equals(mCurRing) && mPlayer.isPlaying()) {
                mPlayer.stop();
            } else {
                mCurRing = ring;
                String path = ModMgr.getDownloadMgr().getRingtonePath(ring);
                // reset() returns the player to its idle state, which setDataSource requires after
                // an earlier playback.
                mPlayer.reset();
                mPlayer.setDataSource(path);
                // prepare() is synchronous, so start() follows on a ready player; any of the
                // caught failures is printed and leaves that ringtone unplayed.
                mPlayer.prepare();
                mPlayer.start();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
	public void onClick(View v) {
        // Only the left header button is handled; the title's click listener is cleared in
        // initHeader.
        switch (v.getId()) {
        case R.id.iv_left_btn:
            onLeftBtnClick();
            break;

        default:
            break;
        }
	}
    
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
    protected void initHeader(View v) {
        // Sets the header's title text, clears any click handler on the title, and sends left-icon
        // taps to onClick before letting initLeftBtn set up the icon.
        mTvTitle = (TextView) v.findViewById(R.id.tv_fragment_title);
        mTvTitle.setText(mTitle);
        mTvTitle.setOnClickListener(null);
        
        mIvLeftIcon = (ImageView) v.findViewById(R.id.iv_left_btn);
        mIvLeftIcon.setOnClickListener(this);
        initLeftBtn();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Groups and items must exist before setList, and expandGroup runs after it so the list
        // has groups to expand.
        initGroup();
        initItems();
        mAdapter.setList(mGroupList, mItemList);

        for (int i = 0; i < mGroupList.size(); i++) {
            mListView.expandGroup(i);
        }
    }

    private void initGroup() {
        mGroupList = new ArrayList<RingtoneGroup>();
        RingtoneGroup downloaded = new RingtoneGroup(GROUP_DOWNLOAD, getString(R.string.str_downloadring));
        // Only the download group's icon depends on the type; any type other than ringtone or
        // notification, including the default 0, gets the alarm icon.
        if (mCurType == RingtoneManager.TYPE_RINGTONE) {
            downloaded.setIconRid(R.drawable.cur_ringtone);
        } else if (mCurType == RingtoneManager.TYPE_NOTIFICATION) {
            downloaded.setIconRid(R.drawable.cur_notification);
        } else {
            downloaded.setIconRid(R.drawable.cur_alarm);
        }
        mGroupList.add(downloaded);

        RingtoneGroup custom = new RingtoneGroup(GROUP_CUSTOM, getString(R.string.str_custom));
        custom.setIconRid(R.drawable.custom_ringtone);
        mGroupList.add(custom);

        RingtoneGroup system = new RingtoneGroup(GROUP_SYSTEM, getString(R.string.str_systemring));
        system.setIconRid(R.drawable.systen_ringtone);
        mGroupList.add(system);
    }

    // 找出当前在哪个分组中被选中了
    private void initItems() {
        // Searches the download, custom and system lists in that order and stops at the first
        // match, so a later group is searched only while index is still -1. For example, a current
        // ringtone at position 4 of the custom list gives mCurGroup 1 and mCurChild 4, and the
        // system list is not searched.
        mItemList = new SparseArray<List<Ringtone>>();
        // A null current ringtone makes every findRing call return -1, leaving nothing selected.
        Ringtone curRing = RingtoneUtil.getCurRing(mCurType);

        List<Ringtone> downloadList = ModMgr.getDownloadMgr().getDownloadedRingtones();
        mItemList.put(GROUP_DOWNLOAD, downloadList);
        int index = this.findRing(downloadList, curRing);
        if (index != -1) {
            // Group positions 0, 1 and 2 are used here, matching the order in which initGroup adds
            // the groups.
            mAdapter.mCurGroup = 0;
            mAdapter.mCurChild = index;
        }

        List<Ringtone> customList = RingtoneUtil.getCustomRingList();
        mItemList.put(GROUP_CUSTOM, customList);
        if (index == -1) {
            index = findRing(customList, curRing);
            if (index != -1) {
                mAdapter.mCurGroup = 1;
                mAdapter.mCurChild = index;
            }
        }

        List<Ringtone> systemList = RingtoneUtil.getRingList(mCurType);
        mItemList.put(GROUP_SYSTEM, systemList);
        if (index == -1) {
            index = findRing(systemList, curRing);
            if (index != -1) {
                mAdapter.mCurGroup = 2;
                mAdapter.mCurChild = index;
            }
        }
    }

    /**
     * Matches by Name only, skipping entries with a null name, and returns the first match; a null
     * list or ringtone gives -1.
     */
    private int findRing(List<Ringtone> ringList, Ringtone ring) {
        if (ringList == null || ring == null) {
            return -1;
        }
        for (int i = 0; i < ringList.size(); i++) {
            String name = ringList.get(i).Name;
            if (name != null && name.equals(ring.Name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Callback the page calls after a ringtone is set, so the opener can refresh what it shows.
     */
    public interface NotifyRingtonChange {
        public void onRingtoneChange();
    }
}
