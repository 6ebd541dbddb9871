/*
 * Shows a fixed set of ten ringtone categories in a grid, and tapping one navigates to that
 * category's list by its id and name. The adapter is created in onCreate and bound to the grid in
 * onCreateView, which then fills the list. Because the list lives on the fragment instance, a
 * recreated view reuses the same entries.
 */
package cn.zenrevik.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.zenrevik.data.bean.Category;
import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.util.BaseFragment;
import cn.zenrevik.util.KwRingtonHelper;

import java.util.ArrayList;
import java.util.List;

public class CategoryListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private List<Category> mCategoryList;

    private CategoryListAdapter mAdapter;

    private GridView mGridView;

    public CategoryListFragment() {
        mCategoryList = new ArrayList<Category>();
    }

    public static CategoryListFragment newInstance(RequestItem request) {
        CategoryListFragment fragment = new CategoryListFragment();    
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creating the adapter here rather than in onCreateView keeps it and its data across view
        // recreation; onCreateView only rebinds it to the new grid.
        mAdapter = new CategoryListAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_category_list, container, false);
        mGridView = (GridView) v.findViewById(R.id.gridview_category);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        // Runs after the grid has its adapter, so the setList call inside reaches the adapter the
        // grid is showing.
        initData();
        return v;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        // The grid position maps directly to the adapter's item; a null item is ignored and
        // nothing is navigated.
        Category cat = mAdapter.getItem(index);
        if (cat != null) {
            KwRingtonHelper.navitageToCategoryList(cat.CID, cat.Name);
        }
    }

    private void initData() {
        // The size check fills the list only once per fragment instance, so calling this again on
        // a new view does not duplicate the ten entries.
        if (mCategoryList.size() == 0) {
            // Each entry is id, display name and drawable; the id, 1 to 10 here, is what
            // onItemClick passes as CID.
            mCategoryList.add(new Category(1, "个性搞笑", R.drawable.cat_01));
            mCategoryList.add(new Category(2, "游戏动漫", R.drawable.cat_02));
            mCategoryList.add(new Category(3, "华语流行", R.drawable.cat_03));
            mCategoryList.add(new Category(4, "日韩欧美", R.drawable.cat_04));
            mCategoryList.add(new Category(5, "短信铃声", R.drawable.cat_05));
            mCategoryList.add(new Category(6, "闹钟铃声", R.drawable.cat_06));
            mCategoryList.add(new Category(7, "DJ舞曲", R.drawable.cat_07));
            mCategoryList.add(new Category(8, "影视广告", R.drawable.cat_08));
            mCategoryList.add(new Category(9, "纯音乐", R.drawable.cat_09));
            mCategoryList.add(new Category(10, "其他", R.drawable.cat_10));

            // Handed to the adapter only on the first fill; later views use the adapter, which
            // already holds the list.
            mAdapter.setList(mCategoryList);
        }
    }
}
