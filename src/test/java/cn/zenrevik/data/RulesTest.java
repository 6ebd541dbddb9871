/*
 * Robolectric tests that start MainActivity, open list pages through KwRingtonHelper.navigateTo,
 * feed their onLoadFinished by hand with answers built here, and then check rows and footer text.
 * Other tests call the ringtone, special and hot-word parsers on small JSON strings, bind a chart
 * adapter, and set then revert system ringtones. Host.setUp runs before each test.
 */
package cn.zenrevik.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenrevik.data.bean.JsonReturnData;
import cn.zenrevik.data.bean.JsonSpecialObj;
import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.data.bean.Special;
import cn.zenrevik.kwringtone.App;
import cn.zenrevik.kwringtone.Host;
import cn.zenrevik.kwringtone.MainActivity;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.RingtoneListFragment;
import cn.zenrevik.ui.SpecialListFragment;
import cn.zenrevik.ui.TopRingtoneListAdapter;
import cn.zenrevik.ui.util.HotKeyManager;
import cn.zenrevik.ui.util.RingtoneGroup;
import cn.zenrevik.util.KwRingtonHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** The rules of the lists and the ringtone setting: paging and merge, footers, chart rows, the parsers' error paths, reverting a set ringtone. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	private static String ring(int id) {
		// A full ringtone entry with the given id, named r plus the id; the broken entries in the
		// tests carry only an id and a name.
		return "{\"id\":" + id + ",\"name\":\"r" + id + "\",\"size\":2048,\"playcnt\":7,\"url\":\"u" + id + "\",\"duration\":9}";
	}

	private static List<JsonReturnData> page(int from, int to, int total) {
		JsonReturnData data = new JsonReturnData();
		for (int id = from; id <= to; id++) {
			// Each row goes through the real parser, one single-entry list at a time, so the ids
			// come out as given.
			data.ringList.add(Ringtone.parse("{\"ret\":200,\"list\":[" + ring(id) + "]}", "list").get(0));
		}
		// The footer compares the rows shown with this total: 90 of 120 offers more, while 120 of
		// 120 is the last page.
		data.totalCount = total;
		return Collections.singletonList(data);
	}

	@Test
	public void pagesMergeWithoutDuplicatesUntilTheTotal() {
		// No active network; the answers come only from the onLoadFinished calls below.
		shadowOf((ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(MainActivity.class).setup();
		RingtoneListFragment fragment = RingtoneListFragment.newInstance(new RequestItem(RequestItem.FragmentType.RingtoneList,
				RequestItem.Type.Recommend, RequestItem.Type.Hottest, 1, "热门"));
		KwRingtonHelper.navigateTo(fragment);
		// Runs the navigation now so the fragment has its view.
		App.getInstance().getFragmentManager().executePendingTransactions();
		View view = fragment.getView();
		ListView list = (ListView) view.findViewById(R.id.listview_ringtone);
		Button more = (Button) view.findViewById(R.id.add_more_item);
		// No first answer: the error view instead of the list.
		fragment.onLoadFinished(null, null);
		assertEquals(View.VISIBLE, view.findViewById(R.id.state_loading_error).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		// First page: ids 1 to 50 of 120.
		fragment.onLoadFinished(null, page(1, 50, 120));
		// A page that overlaps the rows shown adds only the new ones, after them.
		fragment.onLoadFinished(null, page(41, 90, 120));
		// Ids 41 to 50 were already shown, so 40 are added: 90 rows plus the footer row.
		assertEquals(90 + 1, list.getCount());
		for (int i = 0; i < 90; i++) {
			// Order is kept: row i holds id i+1.
			assertEquals(i + 1, ((Ringtone) list.getItemAtPosition(i)).ID);
		}
		assertEquals(App.getInstance().getString(R.string.click_for_more), more.getText().toString());
		// No answer to the footer: the rows stay, and the footer tells of the failure.
		fragment.onLoadFinished(null, null);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.state_loading_error).getVisibility());
		assertEquals("加载失败，请重新加载", more.getText().toString());
		// Ids 81 to 90 are already shown, so 30 join and the 120 rows reach the total.
		fragment.onLoadFinished(null, page(81, 120, 120));
		assertEquals(120 + 1, list.getCount());
		assertEquals("已经是最后一页", more.getText().toString());
	}

	private static List<JsonSpecialObj> specials(int to, int total) {
		JsonSpecialObj obj = new JsonSpecialObj();
		for (int id = 1; id <= to; id++) {
			// Specials with ids 1 to the given count; total is the count the answer claims.
			obj.specialList.add(new Special(null, "s" + id, "i" + id, "" + id));
		}
		obj.mTotalCount = total;
		return Collections.singletonList(obj);
	}

	@Test
	public void specialPagesOfferTheNextAndTellFailures() {
		// No disk space for the first page: the error view instead of the spinner.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 0, 0);
		Robolectric.buildActivity(MainActivity.class).setup();
		SpecialListFragment fragment = SpecialListFragment.newInstance(null);
		KwRingtonHelper.navigateTo(fragment);
		App.getInstance().getFragmentManager().executePendingTransactions();
		View view = fragment.getView();
		// Waits until the fragment's own first load shows the error view.
		assertTrue(Host.waitFor(() -> view.findViewById(R.id.state_loading_error).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, view.findViewById(R.id.state_loading).getVisibility());
		Button more = (Button) view.findViewById(R.id.add_more_item);
		fragment.onLoadFinished(null, specials(2, 5));
		// No answer to the footer keeps the rows; the next page offers the one after it.
		fragment.onLoadFinished(null, null);
		assertEquals("加载失败，请重新加载", more.getText().toString());
		assertEquals(View.GONE, view.findViewById(R.id.state_loading_error).getVisibility());
		// Two of five, then four of five: 4 rows plus the footer, and more is still offered.
		fragment.onLoadFinished(null, specials(4, 5));
		assertEquals(4 + 1, ((ListView) view.findViewById(R.id.listview_special)).getCount());
		assertEquals(App.getInstance().getString(R.string.click_for_more), more.getText().toString());
	}

	@Test
	public void chartRowsShowOnlyTheirOwnGroupsRingtones() {
		// Group 4 holds r1 to r3, and group 5 holds only r4.
		List<RingtoneGroup> groups = Ringtone.parse("{\"ret\":200,\"list\":[{\"id\":4,\"name\":\"g4\",\"list\":[" + ring(1) + ","
				+ ring(2) + "," + ring(3) + "]},{\"id\":5,\"name\":\"g5\",\"list\":[" + ring(4) + "]}]}");
		TopRingtoneListAdapter adapter = new TopRingtoneListAdapter(App.getInstance());
		adapter.setData(groups);
		View row = adapter.getView(0, null, null);
		// Row 1 reuses row 0's view, so anything group 4 left in slots two and three must be
		// cleared.
		assertSame(row, adapter.getView(1, row, null));
		TextView first = (TextView) row.findViewById(R.id.list_ringtone_name_1), third = (TextView) row.findViewById(R.id.list_ringtone_name_3);
		// Slot one shows group 5's only ringtone; slot three is blank, with no tag and no playing
		// marker.
		assertEquals("r4", first.getText().toString());
		assertEquals("", third.getText().toString());
		assertNull(third.getTag());
		assertNotEquals(View.VISIBLE, row.findViewById(R.id.list_music_playing_state_3).getVisibility());
	}

	@Test
	public void ringtoneParsersKeepWhatTheyReadAndTellFailuresApart() {
		String broken = "{\"id\":3,\"name\":\"r3\"}";
		JsonReturnData data = Ringtone.parse("{\"ret\":200,\"list\":[" + ring(1) + "," + ring(2) + "," + broken + "],\"totalcount\":9}", "list", "totalcount");
		// The two full entries are kept, but the broken one leaves totalCount at 0 even though the
		// JSON gives 9.
		assertEquals(2, data.ringList.size());
		assertEquals(0, data.totalCount);
		assertEquals(9, Ringtone.parse("{\"ret\":200,\"list\":[" + ring(1) + "],\"totalcount\":9}", "list", "totalcount").totalCount);
		// ret 500 gives an empty result from both overloads, while a broken entry in the list-only
		// overload gives null.
		assertTrue(Ringtone.parse("{\"ret\":500}", "list", "totalcount").ringList.isEmpty());
		assertTrue(Ringtone.parse("{\"ret\":500}", "list").isEmpty());
		assertNull(Ringtone.parse("{\"ret\":200,\"list\":[" + broken + "]}", "list"));
		// Charts: a group without a list ends the parse.
		List<RingtoneGroup> groups = Ringtone.parse("{\"ret\":200,\"list\":[{\"id\":4,\"name\":\"g4\",\"list\":[" + ring(1)
				+ "]},{\"id\":5,\"name\":\"g5\"},{\"id\":6,\"name\":\"g6\",\"list\":[]}]}");
		// Only group 4 is kept: g5 has no list, and g6 after it is dropped even though it has one.
		assertEquals(1, groups.size());
		assertEquals(4, groups.get(0).mId);
		// Weekly counts: the first three of each list, ids 1 and 2; a missing list fails all.
		String four = ring(1) + "," + ring(2) + "," + ring(3) + "," + ring(4);
		groups = Ringtone.parseCount("{\"ret\":200,\"dlist\":[" + four + "],\"llist\":[" + ring(6) + "]}");
		// dlist has four entries, but its group keeps three.
		assertEquals(3, groups.get(0).getRingTones().size());
		assertEquals(Arrays.asList(1, 2), Arrays.asList(groups.get(0).mId, groups.get(1).mId));
		assertEquals(6, groups.get(1).getRingTones().get(0).ID);
		// Without llist the whole result is null.
		assertNull(Ringtone.parseCount("{\"ret\":200,\"dlist\":[" + four + "]}"));
	}

	@Test
	public void specialAndHotWordParsersTellFailuresApart() {
		String special = "{\"id\":\"7\",\"name\":\"s\",\"info\":\"i\",\"pic\":\"p\",\"time\":\"t\"}";
		JsonSpecialObj obj = Special.getSpecialObj("{\"ret\":200,\"list\":[" + special + ",{\"id\":\"8\"}],\"totalcount\":5}");
		// The entry with only an id is dropped and again zeroes the total.
		assertEquals(1, obj.specialList.size());
		assertEquals(0, obj.mTotalCount);
		assertEquals(5, Special.getSpecialObj("{\"ret\":200,\"list\":[" + special + "],\"totalcount\":5}").mTotalCount);
		// Unparseable text gives an object with an empty list, not null; getSpecialList on ret 500
		// gives null.
		assertTrue(Special.getSpecialObj("garbage").specialList.isEmpty());
		assertNull(Special.getSpecialList("{\"ret\":500}"));
		assertEquals(Arrays.asList("a", "b"), HotKeyManager.parseHotKeys("{\"ret\":200,\"list\":[{\"key\":\"a\"},{\"key\":\"b\"}]}", "list"));
		// Hot words: ret 500 gives an empty list, and an item without a key gives null.
		assertTrue(HotKeyManager.parseHotKeys("{\"ret\":500}", "list").isEmpty());
		assertNull(HotKeyManager.parseHotKeys("{\"ret\":200,\"list\":[{\"word\":\"a\"}]}", "list"));
	}

	@Test
	public void revertRestoresTheDefaultThatTheLastSetReplaced() {
		Context context = App.getInstance();
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		Ringtone summer = custom(new File(music, "Summer Rain.mp3")), night = custom(new File(music, "Night Road.mp3"));
		KwRingtoneManager.setRingtone(context, summer, RingtoneManager.TYPE_RINGTONE);
		// The default after the first set, which is summer's.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		KwRingtoneManager.setRingtone(context, night, RingtoneManager.TYPE_RINGTONE);
		assertNotEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
		KwRingtoneManager.revertRingTone(context);
		// Revert restores what the last set replaced, not the system's original.
		assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
		// A notification's revert restores the notification and leaves the call ringtone alone.
		KwRingtoneManager.setRingtone(context, night, RingtoneManager.TYPE_NOTIFICATION);
		Uri notification = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		KwRingtoneManager.setRingtone(context, summer, RingtoneManager.TYPE_NOTIFICATION);
		KwRingtoneManager.revertRingTone(context);
		// Only the last set, a notification, is reverted; the call ringtone still points at
		// summer.
		assertEquals(notification, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}

	private static Ringtone custom(File file) {
		Ringtone ring = new Ringtone();
		// A custom ringtone whose Url is the local file path.
		ring.Type = Ringtone.RingType.Custom;
		ring.Name = file.getName();
		ring.Url = file.getAbsolutePath();
		return ring;
	}
}
