/*
 * Builds a swipe-tab page from an arguments bundle that holds a title, a serialized array of tab
 * items and a selected index. The factory methods are the only shown way to attach that bundle,
 * and getTitle reads it back. The left icon is made visible, and tapping it goes back through
 * KwRingtonHelper.
 */
package cn.zenrevik.ui;

import android.os.Bundle;
import android.view.View;

import cn.zenrevik.ui.util.BaseSwipeTabFragment;
import cn.zenrevik.util.KwRingtonHelper;

/**
 * 显示各个分类
 * 
 */
public class CategoryFragment extends BaseSwipeTabFragment {
    private static final String PARAM_KEY_INDEX = "selIndex";

    private static final String PARAM_KEY_TITLE = "title";

    private static final String PARAM_KEY_ITEMS = "items";

    /**
     * Delegates to newCategoryInstance and widens the result to the base type, so callers that
     * only need a BaseSwipeTabFragment get the same instance.
     */
    public static BaseSwipeTabFragment newInstance(String title, TabItem[] items, int selIndex) {
        return newCategoryInstance(title, items, selIndex);
    }

    public static CategoryFragment newCategoryInstance(String title, TabItem[] items, int selIndex) {
        CategoryFragment fragment = new CategoryFragment();
        fragment.mUseConstruced = false;
        // getTitle later reads these arguments, so a fragment created without this call would have
        // no arguments to read its title from.
        fragment.setArguments(createBundle(title, items, selIndex));
        return fragment;
    }

    protected static Bundle createBundle(String title, TabItem[] items, int selIndex) {
        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_KEY_INDEX, selIndex);
        bundle.putString(PARAM_KEY_TITLE, title);
        // The array is stored as a Serializable, so its TabItem elements must be serializable when
        // the bundle is saved.
        bundle.putSerializable(PARAM_KEY_ITEMS, items);
        return bundle;
    }

    @Override
    protected void initLeftBtn(View v) {
        mIvLeftIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public String getTitle() {
        // The title comes from the arguments set by createBundle, so it survives fragment
        // recreation.
        return getArguments().getString(PARAM_KEY_TITLE);
    }

    @Override
    protected void onLeftBtnClick() {
        KwRingtonHelper.goBack();
    }
}
