/*
 * Shows ringtone search results inside the list view built by RingtoneListFragment, wrapped in a
 * layout with a query box, back and search buttons, and a button that opens the custom ringtone
 * tab. A query can start from the keyboard's search action, the search button or a tap on a
 * hot-word grid cell, and every route goes through search(). search() checks the network and the
 * query, swaps mRequestParam for a UserSearch request, clears the old rows, resets mPageIndex to 1
 * and reloads through initData. When a result set is empty, showHasNoData hides the list and shows
 * the empty layout, plus a grid of hot words if setHotWord supplied any.
 */
package cn.zenrevik.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenrevik.data.UrlManagerUtils;
import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.data.player.RingtonePlayer;
import cn.zenrevik.kwringtone.MainActivity;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.util.KwRingtonHelper;
import cn.zenrevik.util.ToastUtil;
import cn.zenrevik.util.UMengUtil;

import java.util.List;

/**
 * 搜索结果页
 */
public class SearchResultFragment extends RingtoneListFragment implements TextView.OnEditorActionListener {

	private TextView mSearchResultCount;

	private EditText mEvQuery;

	private ImageView mBackBtn;
	private ImageView mSearchBtn;

	private Button mOpenCustom;

	private InputMethodManager inputMethodManager;

	private GridView mGridView;

	/** 搜索热词的list集合 */
	private List<String> mListHotWords;
	/** LinearLayout */
	private LinearLayout mLayout;

	/**
	 * Only the reference is kept, and it is read only when a search returns nothing, so the
	 * hot-word grid appears only if this was called before that empty result arrives.
	 */
	public void setHotWord(List<String> hotword) {
		mListHotWords = hotword;
	}

	/**
	 * Delegates to newSearchResultInstance, so callers get a SearchResultFragment that does not save
	 * its results to the cache.
	 */
	public static RingtoneListFragment newInstance(RequestItem item) {
		return newSearchResultInstance(item);
	}

	/**
	 * Returns early when the fragment is detached, because getResources on a detached fragment
	 * throws.
	 */
	@Override
	protected void showHasNoData(int size, View v) {
		if (!isAdded())
			return;
		if (size == 0) {
			v.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			v.setVisibility(View.GONE);
			mLayout.setVisibility(View.VISIBLE);
			mSearchResultCount.setText(String.format(getResources().getString(R.string.search_result), size));
			// With hot words available, the grid shows them and the title's formatted zero count
			// is replaced by fixed text; with a null or empty list the zero-count title stays and
			// the grid keeps its state.
			if (mListHotWords != null && mListHotWords.size() > 0) {
				mSearchFragmentAdapter.setList(mListHotWords);
				mSearchFragmentAdapter.notifyDataSetChanged();
				mSearchResultCount.setText("\u70ed\u95e8\u641c\u7d22");
				mGridView.setVisibility(View.VISIBLE);
			}

		} else {
			// For example, 12 results format the search_result string with 12, and the list
			// replaces both the grid and the empty layout.
			String stringFormat = getResources().getString(R.string.search_result);
			String result = String.format(stringFormat, size);
			mSearchResultCount.setText(result);
			mListView.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
			mLayout.setVisibility(View.GONE);

		}
	}

	public SearchResultFragment() {
		// Registered as soon as the object exists and removed in onDetach, so each instance holds
		// the player listener only until it detaches.
		RingtonePlayer.getInstance().setListener(mListener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		RingtonePlayer.getInstance().removeListener(mListener);
	}

	/**
	 * search onCreateView
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The superclass view is built first so that mListView exists before the touch listener is
		// set below; it is then nested into sub_replace_holder.
		View superView = super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_search_result, container, false);
		mLayout = (LinearLayout) view.findViewById(R.id.no_search_data);
		mEvQuery = (EditText) view.findViewById(R.id.ev_search_query);
		mEvQuery.setOnEditorActionListener(this);
		// Fills the box with the current request's Name, so the query that opened this page is
		// shown and can be edited.
		mEvQuery.setText(mRequestParam.Name);

		mSearchResultCount = (TextView) view.findViewById(R.id.tv_fragment_title);
		mBackBtn = (ImageView) view.findViewById(R.id.iv_left_btn);
		mBackBtn.setVisibility(View.VISIBLE);
		mBackBtn.setOnClickListener(this);

		mOpenCustom = (Button) view.findViewById(R.id.open_custom_ringtone);
		mOpenCustom.setOnClickListener(this);

		mSearchBtn = (ImageView) view.findViewById(R.id.iv_right_btn);
		mSearchBtn.setOnClickListener(this);

		LinearLayout searchResult = (LinearLayout) view.findViewById(R.id.sub_replace_holder);
		searchResult.addView(superView);
		mListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hides the keyboard when the user drags the list; returning false leaves the
				// list's own scrolling untouched. getCurrentFocus can return null, which is why
				// failures here are caught and ignored.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					try {
						inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

						if (inputMethodManager.isAcceptingText()) {
							inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
					} catch (Exception e) {

					}
				}
				return false;
			}
		});
		initGridView(view);
		return view;
	}

	/**
	 * 初始化gridview
	 * 
	 * @param v
	 */
	private void initGridView(View v) {

		// The adapter is created here, after the list, so showHasNoData can only fill the grid
		// once the view exists.
		mGridView = (GridView) v.findViewById(R.id.gridview_hotKeys);
		mSearchFragmentAdapter = new SearchFragmentAdapter(getActivity());

		mGridView.setAdapter(mSearchFragmentAdapter);
		mGridView.setOnItemClickListener(gvItemClickListener);
	}

	public static SearchResultFragment newSearchResultInstance(RequestItem request) {
		SearchResultFragment ff = new SearchResultFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("request", request);
		ff.setArguments(bundle);
		// mIsSaveCache is set directly on the instance rather than stored in the bundle, so search
		// results are not written to the cache.
		ff.mIsSaveCache = false;
		return ff;
	}

	@Override
	protected String getLoadUrl(int page) {
		// The page comes from mPageIndex, which search() resets to 1 before each new query.
		return UrlManagerUtils.getSearchRequest(mRequestParam.Name, mPageIndex);
	}

	@Override
	protected String getAppendUrl(int page) {
		return UrlManagerUtils.getSearchRequest(mRequestParam.Name, mPageIndex);
	}

	@Override
	public void onClick(View v) {
		// The superclass handles its own ids first; this switch adds the ids owned by the search
		// layout.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.open_custom_ringtone:
			FragmentActivity act = getActivity();
			if (act instanceof MainActivity) {
				MainActivity main = (MainActivity) act;
				// Passes the text currently in the box to the custom search tab, then leaves this
				// page; nothing happens unless the host is MainActivity.
				main.showCustomSearchTab(mEvQuery.getText().toString());
				KwRingtonHelper.goBack();
			}
			break;
		case R.id.iv_left_btn:
			KwRingtonHelper.goBack();
			closeKeyboard();
			break;
		case R.id.iv_right_btn:
			search(mEvQuery.getText().toString());
			break;

		default:
			break;
		}

	}

	/**
	 * 初始化数据
	 */
	@Override
	public void initData() {
		// Old rows are cleared before the superclass reload, so a new query's results do not
		// follow the previous ones.
		if (!mAdapter.isEmpty()) {
			mAdapter.clearAdapter();
		}
		super.initData();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			search(mEvQuery.getText().toString());
		} 
		// Returning false lets the editor's default action handling continue after the search
		// starts.
		return false;
	}

	/**
	 * 搜索
	 * 
	 * @param query
	 */

	private void search(String query) {
		// 监测网络是否可用
		if (!KwRingtonHelper.isNetworkAvaliable()) {
			// Without a network the toast is shown and the keyboard closed before the query is
			// even checked.
			ToastUtil.show("\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5");
			closeKeyboard();
			return;
		}
		// Whitespace counts as empty, so "   " is rejected and the keyboard stays open for typing.
		if (TextUtils.isEmpty(query.trim())) {
			ToastUtil.show("\u8bf7\u8f93\u5165\u641c\u7d22\u8bcd");
			return;
		}
		// The new request carries the query as its Name, which getLoadUrl and getAppendUrl read to
		// build the search URL.
		mRequestParam = new RequestItem(RequestItem.FragmentType.RingtoneList, RequestItem.Type.UserSearch,
				RequestItem.Type.UserSearch, 0, query);

		if (!mAdapter.isEmpty()) {
			mAdapter.clearAdapter();
		}
		// Resetting to page 1 makes the first request of a new query fetch its first page.
		mPageIndex = 1;
		initData();
		UMengUtil.onSearch(0);
		closeKeyboard();

	}

	private void closeKeyboard() {
		// The keyboard is hidden with the query box's window token, and only while the input
		// method is accepting text.
		InputMethodManager imputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imputMethodManager.isAcceptingText()) {
			imputMethodManager.hideSoftInputFromWindow(mEvQuery.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private AdapterView.OnItemClickListener gvItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The network is checked here and again inside search(), so offline taps only show the
			// toast.
			if (KwRingtonHelper.isNetworkAvaliable()) {

				// The tapped word is written into the box first, so the box matches the request
				// that search() builds; onHotKeySearch gets a 1-based position, so the first cell
				// reports 1.
				String query = mSearchFragmentAdapter.getItem(position).toString();
				mEvQuery.setText(query);
				search(query);
				UMengUtil.onHotKeySearch(position + 1);

			} else {
				ToastUtil.show("\u8bf7\u68c0\u67e5\u7f51\u7edc\u8fde\u63a5");
			}
		}
	};

	private SearchFragmentAdapter mSearchFragmentAdapter;

}
