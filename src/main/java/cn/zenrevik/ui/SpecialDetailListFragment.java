/*
 * Shows the detail page of one Special. newInstance stores a fixed page title and the Special in
 * the arguments, and onCreate reads both back into mTitle and mSpecial. onCreateView inflates the
 * page, sets up the header, then places a SubSpecialDetailListFragment into sub_replace_holder to
 * list the Special's ringtones. The header's left button goes back.
 */
package cn.zenrevik.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.data.bean.Special;
import cn.zenrevik.kwringtone.App;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.util.BasePageFragment;
import cn.zenrevik.ui.util.SubSpecialDetailListFragment;
import cn.zenrevik.util.KwRingtonHelper;

public class SpecialDetailListFragment extends BasePageFragment {

	private Special mSpecial;

	public static SpecialDetailListFragment newInstance(Special special) {

		SpecialDetailListFragment ff = new SpecialDetailListFragment();

		Bundle bundle = new Bundle();
		bundle.putString("pageTitle", "\u4e13\u9898\u8be6\u60c5");
		bundle.putSerializable("special", special);
		ff.setArguments(bundle);

		return ff;
	}

	@Override
	protected void onLeftBtnClick() {
		KwRingtonHelper.goBack();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();

		// Assumes creation through newInstance; getArguments is read without a null check.
		mTitle = bundle.getString("pageTitle");
		mSpecial = (Special) bundle.getSerializable("special");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_special_detail_list,
				container, false);

		initHeader(v);
		initList();

		return v;
	}

	private void initList() {
		// Uses the application's fragment manager, and skips the transaction when it is null; the
		// sub-list gets a Specialdetail request with an empty name plus the Special.
		FragmentManager fm = App.getInstance().getFragmentManager();
		if (fm != null) {
			RequestItem ri = new RequestItem(RequestItem.FragmentType.RingtoneList,
					RequestItem.Type.Specialdetail, RequestItem.Type.Specialdetail, 0, "");
			SubSpecialDetailListFragment ff = SubSpecialDetailListFragment
					.newInstance(ri, mSpecial);
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.sub_replace_holder, ff);
			ft.commit();
		}

	}
}
