/*
 * Hosts the weekly ranking of one group. newInstance stores the group's title and id in the
 * fragment arguments, and onCreate reads them back. onCreateView then inflates the page, sets up
 * the inherited header and puts a SubWeekTopListFragment for the same id and title into the
 * sub_replace_holder container. The left header button goes back through KwRingtonHelper.
 */
package cn.zenrevik.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.zenrevik.kwringtone.App;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.util.BasePageFragment;
import cn.zenrevik.ui.util.SubWeekTopListFragment;
import cn.zenrevik.util.KwRingtonHelper;

public class WeekTopListFragment extends BasePageFragment {

    public static WeekTopListFragment newInstance(String name, int groupId) {
        WeekTopListFragment frag = new WeekTopListFragment();
        Bundle b = new Bundle();
        // These keys must match the ones read in onCreate; the framework restores arguments when
        // it recreates the fragment.
        b.putString("Title", name);
        b.putInt("id", groupId);
        frag.setArguments(b);
        return frag;
    }

    private int mId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bd = getArguments();
        // mTitle is a field of the base class.
        mTitle = bd.getString("Title");
        mId = bd.getInt("id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_week_top_list, container,
                false);
        initHeader(v);
        initFragment();
        return v;
    }

    protected void onLeftBtnClick() {
        KwRingtonHelper.goBack();
    }

    private void initFragment() {
        // The replace runs on the fragment manager held by App, not on a child manager of this
        // fragment, and is skipped when that manager is null; each onCreateView commits a fresh
        // replace.
        FragmentManager fm = App.getInstance().getFragmentManager();
        if (fm != null) {
            SubWeekTopListFragment frag = SubWeekTopListFragment.newInstance(
                    mId, mTitle);
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.sub_replace_holder, frag);
            ft.commit();
        }
    }

}
