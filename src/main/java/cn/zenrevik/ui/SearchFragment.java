/*
 * Search screen with a query box and a grid of hot search words. The hot words are fetched once
 * over HTTP when the view is built; if the request fails or the reply cannot be parsed,
 * HotKeyManager's built-in words are used instead. Tapping a word or submitting a non-blank query
 * builds a RequestItem and navigates to a SearchResultFragment, which also receives the hot word
 * list.
 */
package cn.zenrevik.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.core.messagemgr.MessageManager;
import cn.zenrevik.data.UrlManagerUtils;
import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.util.BaseFragment;
import cn.zenrevik.ui.util.HotKeyManager;
import cn.zenrevik.util.HttpUtily;
import cn.zenrevik.util.KwRingtonHelper;
import cn.zenrevik.util.ToastUtil;
import cn.zenrevik.util.UMengUtil;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class SearchFragment extends BaseFragment implements View.OnClickListener {
    private GridView mGridView; // 热词gridView
    private SearchFragmentAdapter adapter; // grdiView填充数据的adapter
    private InputMethodManager imputMethodManager;
    private View mLoadingView;

    private EditText mEvQuery;
    private List<String> mListHotWords = new ArrayList<String>();

    /**
     * getActivity is already available here, so the adapter and the input method service are set
     * up before the base class's onCreate runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        adapter = new SearchFragmentAdapter(getActivity());
        imputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        super.onCreate(savedInstanceState);
    }

    /**
     * mLoadingView is looked up before initGridView, because initGridView calls initData, which
     * shows that view at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, container, false);
        mLoadingView = v.findViewById(R.id.state_loading);
        initHeader(v);
        initGridView(v);
        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initGridView(View v) {
        TextView gridTitle = (TextView) v.findViewById(R.id.tv_fragment_title);
        gridTitle.setVisibility(View.VISIBLE);
        mGridView = (GridView) v.findViewById(R.id.gridview_hotKeys);
        mGridView.setVisibility(View.VISIBLE);
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(gvItemClickListener);
        initData(); // 获取数据
    }

    private void initHeader(View v) {
        mEvQuery = (EditText) v.findViewById(R.id.ev_search_query);
        mEvQuery.setOnEditorActionListener(enterClick);
        ImageView search = (ImageView) v.findViewById(R.id.iv_right_btn);
        search.setOnClickListener(this);
    }

    private AdapterView.OnItemClickListener gvItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // position + 1 turns the grid index into a 1-based rank for the statistics call.
            if (KwRingtonHelper.isNetworkAvaliable()) {
                String text = adapter.getItem(position).toString();
                searchWithParameters(text, RequestItem.Type.HotSearch);
                // 友盟热词统计
                UMengUtil.onHotKeySearch(position + 1);
            } else {
                ToastUtil.show("请检查网络连接");
            }
        }
    };

    private TextView.OnEditorActionListener enterClick = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning false even after searching leaves the editor's default action handling in
            // place.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
            }
            return false;
        }
    };

    /**
     * The chosen type is passed twice to RequestItem along with a 0. The hot word list goes to the
     * result fragment before navigating, and the keyboard is closed afterwards.
     */
    private void searchWithParameters(String para, RequestItem.Type type) {
        RequestItem ri = new RequestItem(RequestItem.FragmentType.RingtoneList, type,
                type, 0, para);
        SearchResultFragment frag = SearchResultFragment.newSearchResultInstance(ri);
        frag.setHotWord(mListHotWords);
        KwRingtonHelper.navigateTo(frag);
        closeKeyboard();
    }

    /**
     * 用输入框中的搜索词进行搜索
     */
    private void search() {
        if (!KwRingtonHelper.isNetworkAvaliable()) {
            ToastUtil.show("请检查网络连接");
        } else {
            String query = mEvQuery.getText().toString(); // 获取editText的text
            // A query of only spaces is rejected, but a valid query is sent untrimmed. The box is
            // then cleared and its hint reset for the next search.
            if (!TextUtils.isEmpty(query.trim())) {
                searchWithParameters(query, RequestItem.Type.UserSearch);
                // 更新友盟监测，用户搜索
                UMengUtil.onSearch(0);
                mEvQuery.setText(""); // 为下一次搜索清空editText
                mEvQuery.setHint(getString(R.string.text_search_hint));
            } else {
                ToastUtil.show("请输入搜索词");
            }
        }
    }

    // 获取热搜词数据
    private void initData() {
        // Words loaded earlier stay in this fragment field, so rebuilding the view reuses them
        // without a new request.
        if (mListHotWords.size() == 0) {
            mLoadingView.setVisibility(View.VISIBLE);
            final String url =  UrlManagerUtils.getHotSearchKey();
            HttpUtily.textGet(url, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers,
                        String responseString, Throwable throwable) {
                    // On failure the built-in hot words fill the grid, so it is never left empty.
                    mListHotWords = HotKeyManager.addHotKeys();
                    adapter.setList(mListHotWords);
                    mLoadingView.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                        String responseString) {
                    // A null result from parsing the "list" key sends the code to the built-in
                    // words in the else branch.
                    mListHotWords = HotKeyManager.parseHotKeys(responseString,
                            "list"); // list是后台传过来的key
                    if (mListHotWords != null) { // 联网成功
                        // Any status other than 230 caches the raw reply under the URL's hash code
                        // as a string.
                        if (statusCode != 230) {
                            HttpUtily.cacheText(
                                    Integer.toString(url.hashCode()),
                                    responseString);
                        }
                        // On this path the grid update runs through MessageManager.syncRun; the
                        // fallback paths update the grid directly.
                        MessageManager.getInstance().syncRun(new MessageManager.Runner() {
                            @Override
                            public void call() {
                                adapter.setList(mListHotWords);
                                mLoadingView.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        mListHotWords = HotKeyManager.addHotKeys();
                        adapter.setList(mListHotWords);
                        mLoadingView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Hiding is skipped when the input method is not taking text.
     */
    private void closeKeyboard() {
        if (imputMethodManager.isAcceptingText()) {
            imputMethodManager.hideSoftInputFromWindow(
                    mEvQuery.getApplicationWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_right_btn:
            search();
            break;
        default:
            break;
        }
    }
}
