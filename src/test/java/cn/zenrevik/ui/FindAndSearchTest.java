package cn.zenrevik.ui;

import static cn.zenrevik.ui.RingtoneListsTest.list;
import static cn.zenrevik.ui.RingtoneListsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.RingtoneManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.kwringtone.App;
import cn.zenrevik.kwringtone.Host;
import cn.zenrevik.kwringtone.MainActivity;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.util.RingtoneGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 9: categories, specials, top charts (find tab) and search. */
@RunWith(RobolectricTestRunner.class)
public class FindAndSearchTest {
	private MainActivity activity;
	private View screen;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		screen = activity.getWindow().getDecorView();
	}

	private Fragment page() {
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
	}

	private void openTab(int tab, String title) {
		((ViewGroup) activity.findViewById(R.id.toolbar_layout)).getChildAt(tab).performClick();
		if (title != null) {
			Screens.await(activity, title).performClick();
		}
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof Ringtone) {
				names.add(((Ringtone) list.getItemAtPosition(i)).Name);
			}
		}
		return names;
	}

	@Test
	public void categoryOpensItsHottestAndLatestLists() {
		openTab(1, "分类");
		Screens.tapItem(Screens.await(activity, "DJ舞曲"));
		Fragment category = page();
		assertTrue(category instanceof CategoryFragment);
		assertEquals("DJ舞曲", ((TextView) category.getView().findViewById(R.id.tv_fragment_title)).getText().toString());
		HashSet<String> dj = new HashSet<String>(Arrays.asList("DJ电音节拍", "DJ夜店律动", "DJ重低音", "DJ摇摆舞", "DJ霓虹之夜", "DJ快节奏"));
		for (RequestItem.Type kind : new RequestItem.Type[] { RequestItem.Type.Hottest, RequestItem.Type.Latest }) {
			ListView list = list(Screens.page(category, kind));
			assertTrue(Host.waitFor(() -> list.getCount() == dj.size() + 1));
			assertEquals(dj, new HashSet<String>(names(list)));
		}
		category.getView().findViewById(R.id.iv_left_btn).performClick();
		assertTrue(page() instanceof FindFragment);
	}

	@Test
	public void specialOpensItsDetailWithHeaderAndItsMenuActsOnTheRow() {
		openTab(1, "专题");
		TextView name = Screens.await(activity, "清晨唤醒");
		View item = Screens.cell(name);
		assertNotNull(Screens.find(item, "用轻快的声音开始新的一天"));
		assertNotNull(Screens.find(item, "更新时间：2014-06-10"));
		assertTrue(Host.waitFor(() -> ((android.widget.ImageView) item.findViewById(R.id.iv_image)).getDrawable() != null));
		assertNotNull(Screens.find(screen, "已经是最后一页"));
		Screens.tapItem(name);
		Fragment detail = page();
		assertTrue(detail instanceof SpecialDetailListFragment);
		Screens.await(activity, "专题详情");
		ListView list = list(detail.getView());
		// Header, eight ringtones, footer.
		assertTrue(Host.waitFor(() -> list.getCount() == 8 + 2));
		assertEquals("清晨唤醒", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
		assertEquals("用轻快的声音开始新的一天", ((TextView) list.getChildAt(0).findViewById(R.id.tv_des)).getText().toString());
		Ringtone second = (Ringtone) list.getItemAtPosition(2);
		Screens.longPressMenu(row(list, r -> r == second).findViewById(R.id.info_layout), App.getInstance().getString(R.string.set_alarm));
		assertTrue(Host.waitFor(() -> "闹铃铃声设置成功".equals(ShadowToast.getTextOfLatestToast())));
		RingtoneListsTest.assertMediaRow(RingtoneManager.getActualDefaultRingtoneUri(App.getInstance(), RingtoneManager.TYPE_ALARM),
				second, android.provider.MediaStore.Audio.Media.IS_ALARM);
	}

	@Test
	public void topChartsShowGroupsOfThreeAndOpenTheirWeekLists() {
		openTab(1, "排行");
		Screens.await(activity, "新歌榜");
		List<String> titles = new ArrayList<String>();
		ListView charts = null;
		for (Fragment f : page().getChildFragmentManager().getFragments()) {
			if (f instanceof TopListFragment) {
				charts = (ListView) f.getView().findViewById(R.id.listview_ringtone);
			}
		}
		for (int i = 0; i < charts.getCount(); i++) {
			RingtoneGroup group = (RingtoneGroup) charts.getItemAtPosition(i);
			titles.add(group.mGroupName);
			assertTrue(group.getRingTones().size() <= 3);
		}
		assertEquals(Arrays.asList("周下载排行", "周试听排行", "新歌榜", "游戏动漫榜", "经典榜"), titles);
		// A name plays.
		TextView first = (TextView) charts.getChildAt(2).findViewById(R.id.list_ringtone_name_1);
		Ringtone ring = (Ringtone) first.getTag();
		first.performClick();
		assertTrue(Host.waitFor(() -> ring.State == Ringtone.PlayState.Playing));
		Screens.await(activity, "新歌榜").performClick();
		ListView week = list(page().getView());
		assertTrue(Host.waitFor(() -> week.getCount() == 10 + 1));
		assertEquals("风铃叮当", names(week).get(0));
		page().getView().findViewById(R.id.iv_left_btn).performClick();
		Screens.await(activity, "周下载排行").performClick();
		ListView downloads = list(page().getView());
		assertTrue(Host.waitFor(() -> downloads.getCount() == 50 + 1));
	}

	@Test
	public void searchByHotWordOrTypedWordShowsTheCount() {
		openTab(2, null);
		TextView query = (TextView) activity.findViewById(R.id.ev_search_query);
		activity.findViewById(R.id.iv_right_btn).performClick();
		assertEquals("请输入搜索词", ShadowToast.getTextOfLatestToast());
		Screens.tapItem(Screens.await(activity, "搞笑"));
		Screens.await(activity, "共找到2首铃声");
		ListView results = list(page().getView());
		assertEquals(new HashSet<String>(Arrays.asList("搞笑来电快接电话", "搞笑鸭子嘎嘎")), new HashSet<String>(names(results)));
		// A typed word with no result shows the hot words.
		TextView box = (TextView) page().getView().findViewById(R.id.ev_search_query);
		box.setText("没有这个词");
		page().getView().findViewById(R.id.iv_right_btn).performClick();
		Screens.await(activity, "热门搜索");
		assertEquals(View.VISIBLE, page().getView().findViewById(R.id.no_search_data).getVisibility());
		assertNotNull(Screens.find(page().getView().findViewById(R.id.gridview_hotKeys), "短信"));
		box.setText("  ");
		page().getView().findViewById(R.id.iv_right_btn).performClick();
		assertEquals("请输入搜索词", ShadowToast.getTextOfLatestToast());
		box.setText("晚风");
		page().getView().findViewById(R.id.open_custom_ringtone).performClick();
		assertTrue(page() instanceof CustomRingtoneFragment);
		assertTrue(Host.waitFor(() -> activity.findViewById(R.id.search_text) != null
				&& "晚风".equals(((TextView) activity.findViewById(R.id.search_text)).getText().toString())));
	}
}
