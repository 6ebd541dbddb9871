/*
 * List fragment that pages ringtones from a URL through a loader and merges each page into its
 * adapter. onCreateView inflates the subclass layout, attaches a footer button, runs the
 * onMyCreateView hook, then initData starts the first load if the network is available. The footer
 * and the reload button start further loads. loadData works out the page number from the adapter's
 * row count and restarts the loader, and onLoadFinished merges the rows, hands them to a subclass
 * hook and sets the footer text. mIsLoading keeps loads from overlapping.
 */
package cn.zenrevik.ui.util;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import cn.zenrevik.data.bean.JsonReturnData;
import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.loader.KwRingtoneListLoader;
import cn.zenrevik.ui.RingtoneListAdapter;
import cn.zenrevik.util.Constants;
import cn.zenrevik.util.HttpUtily;
import cn.zenrevik.util.UMengUtil;

import java.util.ArrayList;
import java.util.List;

public class LoadableFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<List<JsonReturnData>> {
    protected ListView mListView;
    protected Button addMore;
    protected RingtoneListAdapter mAdapter;
    protected View mLoadingView;
    protected View mErrorView;
    protected View footerView;
    protected RequestItem mRequestParam;
    /**
     * Total reported by the latest successful response; it decides when the footer shows the last
     * page and whether a footer tap loads more.
     */
    protected int TotalCount;
    /**
     * Set when a load starts and cleared on every result path, so a second request is dropped
     * while one is running.
     */
    private boolean mIsLoading = false;
    protected int mPageIndex = 1;
    protected boolean mIsSaveCache = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutResId(), container, false);
        mLoadingView = v.findViewById(R.id.state_loading);
        mErrorView = v.findViewById(R.id.state_loading_error);
        Button btn = (Button) v.findViewById(R.id.btn_reload);
        btn.setOnClickListener(mClickListener);

        mListView = (ListView) v.findViewById(R.id.listview_ringtone);
        showAddMore();
        // If a load is still running when the view is rebuilt, the spinner shows in place of the
        // list.
        if (mIsLoading) {
            mListView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
        }
        // Runs before initData, so subclasses can create mAdapter here; loadData reads its count
        // and needs it to be non-null.
        onMyCreateView(v);
        initData();
        return v;
    }

    private void loadData() {
        Bundle b = new Bundle();
        int page = 1;
        // The next page follows from the rows already held; for example, if PAGE_LENGTH were 20
        // and 40 rows were shown, page 3 would be requested.
        if (mAdapter.getCount() > 0) {
            page = mAdapter.getCount() / Constants.PAGE_LENGTH + 1;
        }
        b.putString("url", getLoadUrl(page));
        b.putString("key", "list");
        b.putString("total", "totalcount");
        // restartLoader drops any earlier loader with this id and starts a new one with this
        // bundle, so every call fetches fresh data.
        getLoaderManager().restartLoader(Constants.LOADER_ID_RINGTONE, b, this);
    }

    protected void onMyCreateView(View v) {

    }

    /**
     * Used by the footer button; unlike initData, it does not check the network first.
     */
    public void appendData() {
        if (!mIsLoading) {
            showLoading();
            mIsLoading = true;
            loadData();
        }
    }

    public void initData() {
        // When offline, the error view replaces the spinner and no load starts.
        if (!HttpUtily.isNetworkAvaliable()) {
            mLoadingView.setVisibility(View.GONE);
            mErrorView.setVisibility(View.VISIBLE);
            mIsLoading = false;
            return;
        }
        if (!mIsLoading) {
            mIsLoading = true;
        } else {
            return;
        }
        mLoadingView.setVisibility(View.VISIBLE);
        mErrorView.setVisibility(View.GONE);
        loadData();
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btn_reload:
                initData();
                break;
            default:
                break;
            }
        };
    };

    protected String getLoadUrl(int pageIndex) {
        return null;
    }

    protected String getAppendUrl(int pageindex) {
        return null;
    }

    protected void onLoadFinished(List<Ringtone> list) {
    }

    protected int getCount() {
        return 0;
    }

    @Override
    public Loader<List<JsonReturnData>> onCreateLoader(int arg0, Bundle arg1) {
        // The flag is also set here, so a loader started without initData or appendData still
        // blocks overlapping requests.
        mIsLoading = true;
        return new KwRingtoneListLoader(getActivity(), arg1);
    }

    @Override
    public void onLoadFinished(Loader<List<JsonReturnData>> loader, List<JsonReturnData> data) {
        // Null or empty data shows the error view and hides the list, or, under rows already shown,
        // the footer's failure text.
        if ((data == null || data.isEmpty())) {
            mLoadingView.setVisibility(View.GONE);
            mIsLoading = false;
            if (mAdapter.getCount() > 0) {
                showLoadFailed();
            } else {
                mErrorView.setVisibility(View.VISIBLE);
                showHasNoData(0, mErrorView);
                mListView.setVisibility(View.GONE);
            }
            UMengUtil.onPageViewLoadEvent(false, mRequestParam.Name);
        } else {
            // Only the first element of the result is read.
            JsonReturnData returnData = data.get(0);

            TotalCount = returnData.totalCount;
            if (returnData.ringList.size() > 0) {
                mLoadingView.setVisibility(View.GONE);
                mErrorView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                List<Ringtone> list = new ArrayList<Ringtone>();
                // Existing rows keep their order, and new rows are added only if no equal row is
                // already there; for example, held [a, b] plus page [b, c] gives [a, b, c].
                if (mAdapter.getCount() > 0) {
                    list.addAll(mAdapter.getList());
                    for (Ringtone ring : returnData.ringList) {
                        if (!list.contains(ring)) {
                            list.add(ring);
                        }
                    }
                } else {
                    list.addAll(returnData.ringList);
                }
                // The subclass hook must put the list into the adapter, since loadData counts
                // adapter rows to choose the next page.
                onLoadFinished(list);
                // For example, 60 rows with a total of 60 disables the footer with its last-page
                // text; 40 of 60 keeps it active.
                if (list.size() >= TotalCount) {
                    showHasLoadAll();
                } else {
                    showLoadMore();
                }
                if (TotalCount == 0 && returnData.ringList.size() == 0) {
                    mListView.setVisibility(View.GONE);
                }
                UMengUtil.onPageViewLoadEvent(true, mRequestParam.Name);
            } else {
                mLoadingView.setVisibility(View.GONE);
                mErrorView.setVisibility(View.VISIBLE);
                UMengUtil.onPageViewLoadEvent(false, mRequestParam.Name);
            }
            // Called on both branches with the reported total, so subclasses can show their empty
            // state when the total is 0.
            showHasNoData(TotalCount, mErrorView);
            mIsLoading = false;
        }

        // Also clears the flag on the failure branch, which already reset it above.
        mIsLoading = false;
    }

    @Override
    public void onLoaderReset(Loader<List<JsonReturnData>> arg0) {

    }

    protected int getLayoutResId() {
        return 0;
    }

    protected void showAddMore() {
        // A footer still held by the list of an earlier view is made anew for this one.
        if (addMore == null || footerView.getParent() != null) {
            footerView = getActivity().getLayoutInflater().inflate(R.layout.footer_of_listview,
                    mListView, false);
            addMore = (Button) footerView.findViewById(R.id.add_more_item);
            addMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap loads only while fewer rows are held than the reported total.
                    if (mAdapter.getCount() < TotalCount) {
                        appendData();
                    }
                }
            });
        }
        mListView.addFooterView(footerView);
    }

    protected void showHasLoadAll() {
        addMore.setText("已经是最后一页");
        addMore.setEnabled(false);
    }

    protected void showLoading() {
        addMore.setText("正在努力加载...");
    }

    protected void showLoadMore() {
        addMore.setText(R.string.click_for_more);
        addMore.setEnabled(true);
    }

    protected void showLoadFailed() {
        addMore.setText("加载失败，请重新加载");
    }

    /**
     * Hook that receives the total count, or 0 when a load fails with no rows shown, along with
     * the error view.
     */
    protected void showHasNoData(int count, View emptyView) {

    }
}
