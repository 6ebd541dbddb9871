/*
 * Exercises the find tab's categories, specials and charts, and the search tab, against the server
 * Host sets up. Each test builds a fresh MainActivity. openTab clicks a toolbar child and then, if
 * given, a title that Screens.await finds. page() flushes pending transactions and returns
 * whatever fragment fills main_layout, so assertions see the screen a click has just opened. items
 * maps list rows to comparable names, so lists are checked as sets or sequences of strings.
 */
package cn.zenrevik.ui;

import static cn.zenrevik.ui.Screens.list;
import static cn.zenrevik.ui.Screens.row;
import static org.junit.Assert.*;

import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.kwringtone.App;
import cn.zenrevik.kwringtone.Host;
import cn.zenrevik.kwringtone.MainActivity;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.util.BaseSwipeTabFragment;
import cn.zenrevik.ui.util.RingtoneGroup;
import cn.zenrevik.util.DirUtils;
import cn.zenrevik.util.FileUtils;
import cn.zenrevik.util.HttpUtily;
import cn.zenrevik.util.KwRingtonHelper;
import com.loopj.android.http.AsyncHttpClient;

import java.lang.reflect.Field;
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

/** The find tab's categories, specials and top charts, and search. */
@RunWith(RobolectricTestRunner.class)
public class FindAndSearchTest {
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The fragment shown over the tab bar. */
	private Fragment page() {
		// Transactions from clicks are queued, so without this findFragmentById could still return
		// the previous screen.
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
	}

	private void openTab(int tab, String title) {
		((ViewGroup) activity.findViewById(R.id.toolbar_layout)).getChildAt(tab).performClick();
		if (title != null) {
			Screens.await(activity, title).performClick();
		}
	}

	/**
	 * Ringtones map to their Name and groups to their group name, and any other item is kept as it
	 * is, including null; that is why several expected sets below hold a null.
	 */
	private static List<Object> items(ListView list) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			items.add(item instanceof Ringtone ? ((Ringtone) item).Name : item instanceof RingtoneGroup ? ((RingtoneGroup) item).mGroupName : item);
		}
		return items;
	}

	@Test
	public void categoryOpensItsHottestAndLatestLists() {
		openTab(1, "分类");
		Screens.tapItem(Screens.await(activity, "DJ舞曲"));
		Fragment category = page();
		assertEquals("DJ舞曲", ((TextView) category.getView().findViewById(R.id.tv_fragment_title)).getText().toString());
		// Six names plus null, so each list must hold seven rows.
		HashSet<Object> dj = new HashSet<Object>(Arrays.asList("DJ电音节拍", "DJ夜店律动", "DJ重低音", "DJ摇摆舞", "DJ霓虹之夜", "DJ快节奏", null));
		// The hottest and latest tabs of the category must show the same set.
		for (RequestItem.Type kind : new RequestItem.Type[] { RequestItem.Type.Hottest, RequestItem.Type.Latest }) {
			ListView list = list(Screens.page(category, kind));
			assertTrue(Host.waitFor(() -> list.getCount() == dj.size()));
			assertEquals(dj, new HashSet<Object>(items(list)));
		}
		category.getView().findViewById(R.id.iv_left_btn).performClick();
		assertTrue(page() instanceof FindFragment);
		// The base class's factory makes the same two tabs.
		KwRingtonHelper.navigateTo(BaseSwipeTabFragment.newInstance("DJ舞曲", (TabItem[]) category.getArguments().getSerializable("items"), 1));
		// Only the latest tab of the factory-built fragment is checked, using the tab items the
		// category fragment received as its arguments.
		assertEquals(dj, new HashSet<Object>(items(list(Screens.page(page(), RequestItem.Type.Latest)))));
	}

	@Test
	public void specialOpensItsDetailWithHeaderAndItsMenuActsOnTheRow() {
		openTab(1, "专题");
		TextView name = Screens.await(activity, "清晨唤醒");
		View item = Screens.cell(name);
		assertNotNull(Screens.find(item, "用轻快的声音开始新的一天"));
		assertNotNull(Screens.find(item, "更新时间：2014-06-10"));
		// The image loads asynchronously, so it is polled for rather than read at once.
		assertTrue(Host.waitFor(() -> ((ImageView) item.findViewById(R.id.iv_image)).getDrawable() != null));
		Screens.await(activity, "已经是最后一页");
		Screens.tapItem(name);
		assertTrue(page() instanceof SpecialDetailListFragment);
		Screens.await(activity, "专题详情");
		ListView list = list(page().getView());
		// One header row, eight ringtones and one footer row.
		assertTrue(Host.waitFor(() -> list.getCount() == 1 + 8 + 1));
		assertEquals("清晨唤醒", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
		assertEquals("用轻快的声音开始新的一天", ((TextView) list.getChildAt(0).findViewById(R.id.tv_des)).getText().toString());
		// Position 2 holds the second ringtone because position 0 is the header.
		Ringtone second = (Ringtone) list.getItemAtPosition(2);
		// Choosing the alarm entry from the row's long-press menu must toast success and point the
		// system default alarm at a media row for this ringtone.
		Screens.longPressMenu(row(list, second).findViewById(R.id.info_layout), App.getInstance().getString(R.string.set_alarm));
		assertTrue(Host.waitFor(() -> "闹铃铃声设置成功".equals(ShadowToast.getTextOfLatestToast())));
		RingtoneListsTest.assertMediaRow(RingtoneManager.getActualDefaultRingtoneUri(App.getInstance(), RingtoneManager.TYPE_ALARM),
				second, MediaStore.Audio.Media.IS_ALARM);
	}

	@Test
	public void topChartsShowGroupsOfThreeAndOpenTheirWeekLists() throws Exception {
		openTab(1, "排行");
		// The chart list is found as the parent of the cell that shows a chart title.
		ListView charts = (ListView) Screens.cell(Screens.await(activity, "新歌榜")).getParent();
		assertEquals(Arrays.asList("周下载排行", "周试听排行", "新歌榜", "游戏动漫榜", "经典榜"), items(charts));
		// Child 2 is the third group; the ringtone behind its first name is kept as the view's
		// tag, and tapping the name must set it playing.
		TextView first = (TextView) charts.getChildAt(2).findViewById(R.id.list_ringtone_name_1);
		Ringtone ring = (Ringtone) first.getTag();
		first.performClick();
		assertTrue(Host.waitFor(() -> ring.State == Ringtone.PlayState.Playing));
		Screens.await(activity, "新歌榜").performClick();
		ListView week = list(page().getView());
		// Ten ringtones plus one footer row.
		assertTrue(Host.waitFor(() -> week.getCount() == 10 + 1));
		assertEquals("风铃叮当", items(week).get(0));
		page().getView().findViewById(R.id.iv_left_btn).performClick();
		Screens.await(activity, "周下载排行").performClick();
		ListView downloads = list(page().getView());
		assertTrue(Host.waitFor(() -> downloads.getCount() == 50 + 1));
		// The add-more footer loads ten more, so 50 + 10 = 60 rows plus the footer.
		page().getView().findViewById(R.id.add_more_item).performClick();
		assertTrue(Host.waitFor(() -> downloads.getCount() == 60 + 1));
		// Rebuilt while the server can't be reached and nothing is cached, the charts stay shown.
		page().getView().findViewById(R.id.iv_left_btn).performClick();
		// The cache folder is emptied first so the charts cannot come from a cached copy.
		FileUtils.deleteFile(DirUtils.getDirectory(DirUtils.KWDIR_CACHE));
		Field client = HttpUtily.class.getDeclaredField("mTextClient");
		client.setAccessible(true);
		Object reachable = client.get(null);
		AsyncHttpClient unreachable = new AsyncHttpClient();
		unreachable.setMaxRetriesAndTimeout(0, 0);
		unreachable.setProxy("127.0.0.1", 9);
		client.set(null, unreachable);
		try {
			openTab(0, null);
			openTab(1, "排行");
			ListView rebuilt = (ListView) Screens.cell(Screens.await(activity, "新歌榜")).getParent();
			// A new list instance shows the tab was rebuilt, and its loading view must be hidden
			// while the chart titles stay shown.
			assertNotSame(charts, rebuilt);
			assertEquals(View.GONE, ((View) rebuilt.getParent()).findViewById(R.id.state_loading).getVisibility());
		} finally {
			client.set(null, reachable);
		}
	}

	@Test
	public void searchByHotWordOrTypedWordShowsTheCount() {
		openTab(2, null);
		// Searching with an empty box only shows a toast asking for a word.
		activity.findViewById(R.id.iv_right_btn).performClick();
		assertEquals("请输入搜索词", ShadowToast.getTextOfLatestToast());
		Screens.tapItem(Screens.await(activity, "搞笑"));
		Screens.await(activity, "共找到2首铃声");
		View result = page().getView();
		// Two results plus the null item of the extra row.
		assertEquals(new HashSet<Object>(Arrays.asList("搞笑来电快接电话", "搞笑鸭子嘎嘎", null)), new HashSet<Object>(items(list(result))));
		// A typed word with no result shows the hot words.
		TextView box = (TextView) result.findViewById(R.id.ev_search_query);
		box.setText("没有这个词");
		result.findViewById(R.id.iv_right_btn).performClick();
		Screens.await(activity, "热门搜索");
		// With no results, the empty-state view and the hot-word grid come back.
		assertEquals(View.VISIBLE, result.findViewById(R.id.no_search_data).getVisibility());
		assertNotNull(Screens.find(result.findViewById(R.id.gridview_hotKeys), "短信"));
		box.setText("  ");
		result.findViewById(R.id.iv_right_btn).performClick();
		assertEquals("请输入搜索词", ShadowToast.getTextOfLatestToast());
		box.setText("晚风");
		// The custom-ringtone link carries the typed word over: it opens CustomRingtoneFragment,
		// selects toolbar child 3 and runs the online search there.
		result.findViewById(R.id.open_custom_ringtone).performClick();
		assertTrue(page() instanceof CustomRingtoneFragment);
		assertTrue(((ViewGroup) activity.findViewById(R.id.toolbar_layout)).getChildAt(3).isSelected());
		assertTrue(Host.waitFor(() -> activity.findViewById(R.id.search_text) != null
				&& "晚风".equals(((TextView) activity.findViewById(R.id.search_text)).getText().toString())));
		Screens.await(activity, "晚风吹过街角");
	}
}
