/*
 * Lists Specials one page at a time using a loader, with a footer button for more pages.
 * onCreateView adds the footer, sets the adapter, then calls initData, which checks the network
 * and calls loadData. loadData works out the next page from the adapter's row count and restarts
 * the loader with that page's URL. onLoadFinished merges new items after the existing rows without
 * duplicates, then sets the footer text by comparing the row count with the server's total.
 * Tapping a row opens that Special's detail page.
 */
package cn.zenrevik.ui;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.zenrevik.data.UrlManagerUtils;
import cn.zenrevik.data.bean.JsonSpecialObj;
import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.data.bean.Special;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.loader.KwSpecialListLoader;
import cn.zenrevik.ui.util.BaseFragment;
import cn.zenrevik.util.Constants;
import cn.zenrevik.util.HttpUtily;
import cn.zenrevik.util.KwRingtonHelper;

import java.util.ArrayList;
import java.util.List;

public class SpecialListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<List<JsonSpecialObj>> {

	private View mLoadingView;
	private View mErrorView;
	private ListView mListView;
	private SpecialListAdapter mAdapter;
	private boolean mIsLoading = false;
	/**
	 * Set after the first successful load; from then on initData starts no loads, and further
	 * pages come only through appendData.
	 */
	private boolean mLoadFinished = false;
	
	/**
	 * Total reported by the first object of the latest response; the merged row count is compared
	 * with it.
	 */
	protected int TotalCount;
	protected int firstVisibleIndex;
	/**
	 * Written by the scroll listener and read by the footer click to tell whether the list is
	 * scrolled to its end.
	 */
	protected int lastVisibleIndex = 0;
	protected Button addMore;
	protected View footerView;
	protected int mPageIndex = 1;

	public static SpecialListFragment newInstance(RequestItem request) {

		SpecialListFragment ff = new SpecialListFragment();
		return ff;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is made in onCreate rather than with the view, so rows already loaded are
		// kept when the view is recreated.
		mAdapter = new SpecialListAdapter(getActivity());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_special_list, container,
				false);
		mLoadingView = v.findViewById(R.id.state_loading);
		mErrorView = v.findViewById(R.id.state_loading_error);
		Button btn = (Button) v.findViewById(R.id.btn_reload);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				initData();
			}
		});

		mListView = (ListView) v.findViewById(R.id.listview_special);
		// The footer is added before setAdapter, which older Android versions require for footer
		// views.
		showAddMore();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(new LVScrollListener());

		initData();

		return v;
	}

	private void loadData() {
		Bundle b = new Bundle();
		int page=1;
		if(mAdapter.getCount()>0){
			// For example, with exactly 2*PAGE_LENGTH rows the next page is 3; a partly filled
			// last page rounds down, so that page is requested again and its repeats are filtered
			// out on merge.
			page =(mAdapter.getCount()/Constants.PAGE_LENGTH)+1;
		}
		b.putString("url", UrlManagerUtils.getSpecialList(page));
		// restartLoader drops any earlier loader with this id and starts a new one with this URL;
		// its result comes back through onLoadFinished(Loader, List).
		getLoaderManager().restartLoader(Constants.LOADER_ID_SPECIAL, b, this);
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int index,
			long id) {
		Special spe = mAdapter.getItem(index);

		if (spe != null) {
			SpecialDetailListFragment ff = SpecialDetailListFragment
					.newInstance(spe);
			KwRingtonHelper.navigateTo(ff);
		}
	}

	private void initData() {
		// Offline, the error view is shown whatever the flags are, and the reload button can call
		// initData again.
		if (!HttpUtily.isNetworkAvaliable()) {
			mLoadingView.setVisibility(View.GONE);
			mErrorView.setVisibility(View.VISIBLE);
			mIsLoading = false;
		} else if (!mIsLoading && !mLoadFinished) {
			mLoadingView.setVisibility(View.VISIBLE);
			mErrorView.setVisibility(View.GONE);
			loadData();

		}
	}
	/**
	 * Skips the network and flag checks of initData and only shows the footer's loading text
	 * before loading.
	 */
	private void appendData() {
		showLoading();
		loadData();
	}
	protected void onLoadFinished(List<Special> specialList) {
		// Replaces the adapter's whole list, so callers pass the merged list and not just the new
		// page.
		mAdapter.setList(specialList);
		mPageIndex++;
	}
	protected void showAddMore() {
		// A footer still held by the list of an earlier view is made anew for this one.
		if (addMore == null || footerView.getParent() != null) {
			// Inflating with the list as parent but without attaching gives the footer the list's
			// layout params.
			footerView = getActivity().getLayoutInflater().inflate(R.layout.footer_of_listview, mListView,false);
			 addMore = (Button) footerView.findViewById(R.id.add_more_item);
			addMore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With 10 rows plus the footer, total 11, first 5 and 6 visible gives 11,
					// clamped to 10, which equals the row count, so the next page loads; earlier
					// in the list the click does nothing.
					if (lastVisibleIndex == mAdapter.getCount()) {
						appendData();
					}

				}
			});
		}
		mListView.addFooterView(footerView);
	}

	protected void showHasLoadAll() {
		addMore.setText("\u5df2\u7ecf\u662f\u6700\u540e\u4e00\u9875");
		// Disabling the button stops further footer clicks once every item is loaded.
		addMore.setEnabled(false);
	}

	protected void showLoading() {
		addMore.setText("\u6b63\u5728\u52a0\u8f7d");
	}

	protected void showLoadMore() {
		addMore.setText(R.string.click_for_more);
	}

	protected void showLoadFailed() {
		addMore.setText("\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u52a0\u8f7d");
	}
	@Override
	public Loader<List<JsonSpecialObj>> onCreateLoader(int id, Bundle args) {
		return new KwSpecialListLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<List<JsonSpecialObj>> loader,
			List<JsonSpecialObj> data) {

		// A null or empty result shows the error view, or the footer's failure text under rows
		// already shown.
		if (data == null || data.size() == 0) {
			// Rows already shown stay, with the footer's failure text under them; with no rows the
			// full error view replaces the loading view.
			mLoadingView.setVisibility(View.GONE);
			if (mAdapter.getCount() > 0) {
				showLoadFailed();
			} else {
				mErrorView.setVisibility(View.VISIBLE);
			}
			mIsLoading = false;
			return;
		}
		// Only the first object of the result is read, for both the total and the items.
		JsonSpecialObj jsonSpecialObj = data.get(0);
		TotalCount = jsonSpecialObj.mTotalCount;
		if (jsonSpecialObj.specialList.size() > 0) {
			mLoadingView.setVisibility(View.GONE);
			mErrorView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			List<Special> list = new ArrayList<Special>();
			if (mAdapter.getCount() > 0) {
				// Existing rows come first, then each new Special that list.contains, and so
				// Special's equals, does not find, so a repeated page adds nothing twice.
				list.addAll(mAdapter.getList());
				int size = jsonSpecialObj.specialList.size();
				for (int i = 0; i < size; i++) {
					Special special =jsonSpecialObj.specialList.get(i);
					if(!list.contains(special)){
						list.add(special);
					}
				}
			} else {
				list.addAll(jsonSpecialObj.specialList);
			}
			onLoadFinished(list);
			// Once the merged size reaches the server's total, the footer is disabled; before that
			// it offers the next page.
			if (list.size() >=TotalCount) {
				// For example, a total of 25 with 25 merged rows disables the footer, while 20
				// rows offer the next page.
				showHasLoadAll();
			} else {
				showLoadMore();
			}

			mLoadFinished = true;

		} else {
			mLoadingView.setVisibility(View.GONE);
			// A response with no items shows the error view even though data was returned.
			mErrorView.setVisibility(View.VISIBLE);
		}

		mIsLoading = false;
	
	}

	/**
	 * Nothing from the loader is held here, so there is nothing to release.
	 */
	@Override
	public void onLoaderReset(Loader<List<JsonSpecialObj>> loader) {

	}
	/**
	 * listView滚动事件
	 */
	private class LVScrollListener implements AbsListView.OnScrollListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android
		 * .widget.AbsListView, int)
		 */
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			firstVisibleIndex = firstVisibleItem;
			lastVisibleIndex = (firstVisibleItem + (visibleItemCount));
			// Clamping keeps the index inside the list, including the footer; when the footer is
			// visible at the end, the index equals the adapter's row count, which is what the
			// footer click checks.
			if (lastVisibleIndex >= totalItemCount)
				lastVisibleIndex = totalItemCount - 1;
		}
	}

}
