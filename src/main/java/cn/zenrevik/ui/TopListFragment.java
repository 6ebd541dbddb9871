/*
 * Shows the ranking screen. On view creation it fires two text GET requests, one parsed as the
 * download-count ranking and one as the download ranking, and both results merge into one
 * TopRingtoneListAdapter. The loading, error and list views are switched so that the error view
 * appears only while the adapter is still empty, and a reload button repeats both requests. Once
 * the page has become visible it listens to the shared RingtonePlayer and redraws rows on
 * play-state changes. It also remembers the first visible row, so a rebuilt view scrolls back to
 * it.
 */
package cn.zenrevik.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import cn.zenrevik.core.messagemgr.MessageManager;
import cn.zenrevik.data.UrlManagerUtils;
import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.data.player.RingtonePlayer;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.util.BaseFragment;
import cn.zenrevik.ui.util.RingtoneGroup;
import cn.zenrevik.util.HttpUtily;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;

public class TopListFragment extends BaseFragment implements View.OnClickListener {

    protected ListView mListView;
    protected TopRingtoneListAdapter mAdapter;
    protected View mLoadingView;
    protected View mErrorView;
    /**
     * Built with the fragment, so it posts to the looper of the thread that constructs the
     * fragment; adapter refreshes triggered by the player run there rather than inside the player
     * callback.
     */
    private Handler mHandler = new Handler();
    /**
     * Index of the first visible row, updated on every scroll and applied in onCreateView, so it
     * survives the view being destroyed while the fragment instance lives.
     */
    private int mBackPostion = 0;

    public static TopListFragment newInstance(RequestItem request) {
        TopListFragment fragment = new TopListFragment();
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is made once per fragment instance, not per view, so groups already loaded
        // stay when the view is rebuilt, and the empty-adapter checks in initData see them.
        mAdapter = new TopRingtoneListAdapter(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_top_list, container, false);
        mLoadingView = v.findViewById(R.id.state_loading);
        mErrorView = v.findViewById(R.id.state_loading_error);
        Button btn = (Button) v.findViewById(R.id.btn_reload);
        btn.setOnClickListener(this);
        mListView = (ListView) v.findViewById(R.id.listview_ringtone);
        mListView.setAdapter(mAdapter);
        // Restores the position saved by mListViewScroll; on the first creation it is 0.
        mListView.setSelection(mBackPostion);
        mListView.setOnScrollListener(mListViewScroll);
        // Runs on every view creation, so returning to the page fetches both lists again, and the
        // adapter merges the new groups into those it already holds.
        loadData();

        return v;
    }

    private void loadData() {
        // The two requests are independent and may finish in either order; a later success hides
        // an error view shown by an earlier failure.
        initData(UrlManagerUtils.getDownLoadCountList(), true);
        initData(UrlManagerUtils.getDownLoadList(), false);
    }

    protected void onFragmentVisiable(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            // The listener is set when the page becomes visible and removed only in onDetach.
            RingtonePlayer.getInstance().setListener(mListener);
        }
    }

    public void onDetach() {
        super.onDetach();
        RingtonePlayer.getInstance().removeListener(mListener);
    }

    /**
     * @param isCount 为 true 时按下载量列表解析返回数据
     */
    private void initData(final String url, final boolean isCount) {
        // The list is hidden while loading only when the adapter holds no data from an earlier
        // load, since a failure then leaves the screen as it is.
        if (mAdapter.getCount() == 0) {
            mListView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
        }
        HttpUtily.textGet(url, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure while data is already shown changes nothing, so the last successful
                // list stays on screen.
                if (mAdapter.getCount() == 0) {
                    mListView.setVisibility(View.GONE);
                    mLoadingView.setVisibility(View.GONE);
                    mErrorView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                final List<RingtoneGroup> ringtoneGroups;
                if (isCount) {
                    ringtoneGroups = Ringtone.parseCount(responseString);
                } else {
                    ringtoneGroups = Ringtone.parse(responseString);
                }
                // A null or empty parse result is handled like a failure.
                if (ringtoneGroups != null && ringtoneGroups.size() > 0) {
                    if (statusCode != 230) {
                        // Only responses that parsed to at least one group are cached, keyed by
                        // the decimal string of the URL's hash code; a response with status 230 is
                        // not written back.
                        HttpUtily.cacheText(Integer.toString(url.hashCode()), responseString);
                    }
                    // The adapter update and view switches go through MessageManager.syncRun
                    // rather than running directly in the HTTP callback.
                    MessageManager.getInstance().syncRun(new MessageManager.Runner() {
                        @Override
                        public void call() {
                            mAdapter.setData(ringtoneGroups);
                            mListView.setVisibility(View.VISIBLE);
                            mLoadingView.setVisibility(View.GONE);
                            mErrorView.setVisibility(View.GONE);
                        }

                    });
                } else if (mAdapter.getCount() == 0) {
                    mListView.setVisibility(View.GONE);
                    mLoadingView.setVisibility(View.GONE);
                    mErrorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Each play-state change refreshes all rows, and getView then reads every ringtone's state
     * from the player again.
     */
    protected RingtonePlayer.PlayStateChangedListener mListener = new RingtonePlayer.PlayStateChangedListener() {
        public void onStateChanged() {
            if (mAdapter != null) {
                mHandler.post(new Runnable() {
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };

    private AbsListView.OnScrollListener mListViewScroll = new AbsListView.OnScrollListener() {

        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            mBackPostion = firstVisibleItem;
        }

    };

    public void onClick(View v) {
        switch (v.getId()) {
        // The menu opens only for a view that carries a tag.
        case R.id.btn_opt_menu:
            if (v.getTag() != null) {
                v.showContextMenu();
            }
            break;

        case R.id.btn_reload:
            // Repeats both requests; the loading view shows again only while the adapter is still
            // empty.
            loadData();
            break;
        default:
            break;
        }
    }
}
