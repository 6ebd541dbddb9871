package cn.zenrevik.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenrevik.core.modulemgr.ModMgr;
import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.data.download.IDownloadMgr;
import cn.zenrevik.kwringtone.App;
import cn.zenrevik.kwringtone.Host;
import cn.zenrevik.kwringtone.MainActivity;
import cn.zenrevik.kwringtone.R;

import java.io.File;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 5 on the home tab: paged lists, preview, download, set as call, notification, alarm. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneListsTest {
	private ConnectivityManager cm;
	private NetworkInfo network;
	private IDownloadMgr downloads;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		network = cm.getActiveNetworkInfo();
		downloads = ModMgr.getDownloadMgr();
	}

	/** The view of the home tab's list of the given kind, on a new MainActivity, chosen by its title. */
	private View home(RequestItem.Type kind) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.find(activity.getWindow().getDecorView(), kind == RequestItem.Type.Latest ? "最新" : "最热").performClick();
		return Screens.page(activity.getSupportFragmentManager().findFragmentById(R.id.main_layout), kind);
	}

	static ListView list(View page) {
		ListView list = (ListView) page.findViewById(R.id.listview_ringtone);
		assertTrue(Host.waitFor(() -> list.getChildCount() > 1));
		return list;
	}

	/** The shown row whose ringtone matches. */
	static View row(ListView list, Predicate<Ringtone> match) {
		for (int i = 0; i < list.getChildCount(); i++) {
			Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			if (item instanceof Ringtone && match.test((Ringtone) item)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no such row");
	}

	static Ringtone ring(ListView list, View row) {
		return (Ringtone) list.getItemAtPosition(list.getPositionForView(row));
	}

	static boolean shows(ListView list, Ringtone ring, int stateImage) {
		ImageView image = (ImageView) row(list, r -> r == ring).findViewById(R.id.list_music_playing_state);
		return image.getVisibility() == View.VISIBLE && shadowOf(image.getDrawable()).getCreatedFromResId() == stateImage;
	}

	@Test
	public void homeListsLoadPageByPageAndReloadAfterAnError() {
		shadowOf(cm).setActiveNetworkInfo(null);
		View hottest = home(RequestItem.Type.Hottest);
		assertEquals(View.VISIBLE, hottest.findViewById(R.id.state_loading_error).getVisibility());
		shadowOf(cm).setActiveNetworkInfo(network);
		hottest.findViewById(R.id.btn_reload).performClick();
		ListView list = list(hottest);
		assertTrue(Host.waitFor(() -> list.getCount() == 50 + 1));
		assertEquals(View.GONE, hottest.findViewById(R.id.state_loading_error).getVisibility());
		Button more = (Button) hottest.findViewById(R.id.add_more_item);
		assertEquals(App.getInstance().getString(R.string.click_for_more), more.getText().toString());
		more.performClick();
		assertTrue(Host.waitFor(() -> list.getCount() == 60 + 1));
		assertEquals("已经是最后一页", more.getText().toString());
		assertFalse(more.isEnabled());
	}

	@Test
	public void tappingARowPreviewsItAndTappingAgainPausesAndResumes() {
		ListView list = list(home(RequestItem.Type.Latest));
		Ringtone ring = ring(list, row(list, r -> !downloads.hasCached(r)));
		File cached = new File(downloads.getRingtonePath(ring));
		assertFalse(cached.exists());
		row(list, r -> r == ring).findViewById(R.id.info_layout).performClick();
		assertEquals(Ringtone.PlayState.Buffering, ring.State);
		assertTrue(Host.waitFor(() -> shows(list, ring, R.drawable.listener_pause_selector)));
		assertEquals(ring.FileSize, cached.length());
		row(list, r -> r == ring).findViewById(R.id.info_layout).performClick();
		assertTrue(Host.waitFor(() -> shows(list, ring, R.drawable.listener_play_selector)));
		row(list, r -> r == ring).findViewById(R.id.info_layout).performClick();
		assertTrue(Host.waitFor(() -> shows(list, ring, R.drawable.listener_pause_selector)));
		// Offline, a ring that is not cached is refused with the network toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		Ringtone other = ring(list, row(list, r -> !downloads.hasCached(r)));
		row(list, r -> r == other).findViewById(R.id.info_layout).performClick();
		assertEquals("当前网络不通，请稍后重试", ShadowToast.getTextOfLatestToast());
		assertEquals(Ringtone.PlayState.None, other.State);
	}

	@Test
	public void downloadButtonSavesTheFileAndTheRowShowsDownloaded() {
		ListView list = list(home(RequestItem.Type.Hottest));
		Ringtone ring = ring(list, row(list, r -> !downloads.hasCached(r)));
		Button button = (Button) row(list, r -> r == ring).findViewById(R.id.btn_download);
		button.performClick();
		assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.waitFor(() -> (ring.Name + "下载完成").equals(ShadowToast.getTextOfLatestToast())));
		File file = new File(downloads.getRingtonePath(ring));
		assertTrue(file.getPath().endsWith("/KwRingtone/Ringtone/" + ring.Name + ".mp3"));
		assertEquals(ring.FileSize, file.length());
		assertTrue(Host.waitFor(() -> App.getInstance().getString(R.string.downloaded).equals(
				((Button) row(list, r -> r == ring).findViewById(R.id.btn_download)).getText().toString())));
		assertTrue(downloads.getDownloadedRingtones().contains(ring));
	}

	@Test
	public void setButtonAndLongPressMenuSetCallNotificationAndAlarm() {
		ListView list = list(home(RequestItem.Type.Hottest));
		Ringtone ring = ring(list, row(list, r -> !downloads.hasCached(r)));
		row(list, r -> r == ring).findViewById(R.id.btn_setRingtone).performClick();
		assertTrue(Host.waitFor(() -> "来电铃声设置成功".equals(ShadowToast.getTextOfLatestToast())));
		Uri call = RingtoneManager.getActualDefaultRingtoneUri(App.getInstance(), RingtoneManager.TYPE_RINGTONE);
		assertMediaRow(call, ring, MediaStore.Audio.Media.IS_RINGTONE);
		String[] menu = { App.getInstance().getString(R.string.set_notification), App.getInstance().getString(R.string.set_alarm) };
		String[] toasts = { "通知铃声设置成功", "闹铃铃声设置成功" };
		int[] types = { RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] columns = { MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
		for (int i = 0; i < 2; i++) {
			Screens.longPressMenu(row(list, r -> r == ring).findViewById(R.id.info_layout), menu[i]);
			final String toast = toasts[i];
			assertTrue(Host.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(App.getInstance(), types[i]);
			// The ring's media row is updated, not inserted again.
			assertEquals(call, uri);
			assertMediaRow(uri, ring, columns[i]);
		}
	}

	static void assertMediaRow(Uri uri, Ringtone ring, String kind) {
		Cursor c = App.getInstance().getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATA, kind }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(ring.Name, c.getString(0));
		assertTrue(new File(c.getString(1)).exists());
		assertEquals(1, c.getInt(2));
		c.close();
	}
}
