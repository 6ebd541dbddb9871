/*
 * Drives the home tab of a fresh MainActivity under Robolectric after Host.setUp. Each test opens
 * the hottest or latest page through home, then uses Host.waitFor to wait for loads, downloads and
 * playback to reach the screen. The Screens helpers find rows by their Ringtone item, and pick
 * takes rows that IDownloadMgr reports as not cached, so a test starts with no file on disk. The
 * connectivity shadow's active network is cleared to make the app offline and set back from the
 * copy saved in setUp. Results are read from row widgets, the latest toast and MediaStore rows.
 */
package cn.zenrevik.ui;

import static cn.zenrevik.ui.Screens.list;
import static cn.zenrevik.ui.Screens.pick;
import static cn.zenrevik.ui.Screens.row;
import static org.junit.Assert.*;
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

import cn.zenrevik.core.modulemgr.ModMgr;
import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.data.download.IDownloadMgr;
import cn.zenrevik.kwringtone.App;
import cn.zenrevik.kwringtone.Host;
import cn.zenrevik.kwringtone.MainActivity;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.util.DirUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The home tab: paged lists, preview, download, set as call, notification, alarm. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneListsTest {
	private ConnectivityManager cm;
	/**
	 * The active network as Host.setUp left it, kept so that a test which clears it with
	 * setActiveNetworkInfo(null) can put it back.
	 */
	private NetworkInfo network;
	private IDownloadMgr downloads;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		network = cm.getActiveNetworkInfo();
		// The one download manager, asked both whether a ring is cached and where its file goes.
		downloads = ModMgr.getDownloadMgr();
	}

	/** The home tab's list of the given kind, on a new MainActivity, chosen by its title. */
	private View home(RequestItem.Type kind) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Latest maps to 最新 and every other kind to 最热, so any kind but Latest opens the hottest
		// page.
		Screens.find(activity.getWindow().getDecorView(), kind == RequestItem.Type.Latest ? "最新" : "最热").performClick();
		// The page is found among the child fragments of the fragment in main_layout by the kind
		// in its request arguments, waiting until that fragment has a view.
		return Screens.page(activity.getSupportFragmentManager().findFragmentById(R.id.main_layout), kind);
	}

	/**
	 * Looks the row up again on every call, because the ListView may recycle or rebuild its
	 * children between polls; true only when the state image is visible and drawn from stateImage.
	 */
	private static boolean shows(ListView list, Ringtone ring, int stateImage) {
		ImageView image = (ImageView) row(list, ring).findViewById(R.id.list_music_playing_state);
		return image.getVisibility() == View.VISIBLE && shadowOf(image.getDrawable()).getCreatedFromResId() == stateImage;
	}

	@Test
	public void homeListsLoadPageByPageAndReloadAfterAnError() {
		// With no active network the first load fails, so the error state must show before any
		// rows exist.
		shadowOf(cm).setActiveNetworkInfo(null);
		View hottest = home(RequestItem.Type.Hottest);
		assertEquals(View.VISIBLE, hottest.findViewById(R.id.state_loading_error).getVisibility());
		shadowOf(cm).setActiveNetworkInfo(network);
		// The network is restored before the reload tap, since that tap starts the next request.
		hottest.findViewById(R.id.btn_reload).performClick();
		ListView list = list(hottest);
		// Fifty rings on the first page plus one further item in the adapter count.
		assertTrue(Host.waitFor(() -> list.getCount() == 50 + 1));
		assertEquals(View.GONE, hottest.findViewById(R.id.state_loading_error).getVisibility());
		Button more = (Button) hottest.findViewById(R.id.add_more_item);
		assertEquals(App.getInstance().getString(R.string.click_for_more), more.getText().toString());
		more.performClick();
		// The second page adds only 10 rows, 60 rings in all, which is less than a full page, so
		// the button must turn to the disabled last-page text.
		assertTrue(Host.waitFor(() -> list.getCount() == 60 + 1));
		assertEquals("已经是最后一页", more.getText().toString());
		assertFalse(more.isEnabled());
	}

	@Test
	public void tappingARowPreviewsItTappingAgainPausesAndResumesOfflineToo() {
		ListView list = list(home(RequestItem.Type.Latest));
		// An uncached ring makes the tap download before it plays, so the Buffering state and the
		// cached file size can both be checked.
		Ringtone ring = pick(list, r -> !downloads.hasCached(r));
		File cached = new File(downloads.getRingtonePath(ring));
		assertFalse(cached.exists());
		row(list, ring).findViewById(R.id.info_layout).performClick();
		// Buffering is set by the tap itself, before any data arrives, so it is checked without
		// waiting.
		assertEquals(Ringtone.PlayState.Buffering, ring.State);
		assertTrue(Host.waitFor(() -> shows(list, ring, R.drawable.listener_pause_selector)));
		// Once the pause icon shows, the whole ring has been written to its cache path, and its
		// length equals the FileSize that the list reported.
		assertEquals(ring.FileSize, cached.length());
		// A second tap on the playing row pauses it, and the icon returns to the play selector.
		row(list, ring).findViewById(R.id.info_layout).performClick();
		assertTrue(Host.waitFor(() -> shows(list, ring, R.drawable.listener_play_selector)));
		// Offline, a ring that is not cached is refused with the network toast; the cached one resumes.
		shadowOf(cm).setActiveNetworkInfo(null);
		// The first ring is cached by now, so this pick returns a different row.
		Ringtone other = pick(list, r -> !downloads.hasCached(r));
		row(list, other).findViewById(R.id.info_layout).performClick();
		assertEquals("当前网络不通，请稍后重试", ShadowToast.getTextOfLatestToast());
		// The refused ring never enters Buffering.
		assertEquals(Ringtone.PlayState.None, other.State);
		// The paused ring is cached, so it resumes with no network.
		row(list, ring).findViewById(R.id.info_layout).performClick();
		assertTrue(Host.waitFor(() -> shows(list, ring, R.drawable.listener_pause_selector)));
	}

	@Test
	public void downloadButtonSavesTheFileAndTheRowShowsDownloaded() {
		ListView list = list(home(RequestItem.Type.Hottest));
		Ringtone ring = pick(list, r -> !downloads.hasCached(r));
		row(list, ring).findViewById(R.id.btn_download).performClick();
		// The start toast shows at once; the completion toast, the ring's name followed by 下载完成,
		// comes only after the transfer.
		assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.waitFor(() -> (ring.Name + "下载完成").equals(ShadowToast.getTextOfLatestToast())));
		File file = new File(downloads.getRingtonePath(ring));
		// The saved file sits under KwRingtone/Ringtone, named after the ring plus .mp3.
		assertTrue(file.getPath().endsWith("/KwRingtone/Ringtone/" + ring.Name + ".mp3"));
		assertEquals(ring.FileSize, file.length());
		// The button text changes only when the row is redrawn, so it is polled.
		assertTrue(Host.waitFor(() -> App.getInstance().getString(R.string.downloaded).equals(
				((Button) row(list, ring).findViewById(R.id.btn_download)).getText().toString())));
	}

	@Test
	public void setButtonAndLongPressMenuSetCallRingtoneAndNotification() {
		ListView list = list(home(RequestItem.Type.Hottest));
		Ringtone ring = pick(list, r -> !downloads.hasCached(r));
		// The ring is not cached, so setting it first downloads it and then sets it.
		row(list, ring).findViewById(R.id.btn_setRingtone).performClick();
		assertTrue(Host.waitFor(() -> "来电铃声设置成功".equals(ShadowToast.getTextOfLatestToast())));
		// The default ringtone URI must point at a media row for this ring that has is_ringtone
		// set.
		Uri call = RingtoneManager.getActualDefaultRingtoneUri(App.getInstance(), RingtoneManager.TYPE_RINGTONE);
		assertMediaRow(call, ring, MediaStore.Audio.Media.IS_RINGTONE);
		// The long-press menu sets it as notification (the specials' test sets an alarm so): the same
		// media row is updated, not inserted again.
		Screens.longPressMenu(row(list, ring).findViewById(R.id.info_layout), App.getInstance().getString(R.string.set_notification));
		assertTrue(Host.waitFor(() -> "通知铃声设置成功".equals(ShadowToast.getTextOfLatestToast())));
		// Equal URIs show that the notification default reuses the call ringtone's row.
		assertEquals(call, RingtoneManager.getActualDefaultRingtoneUri(App.getInstance(), RingtoneManager.TYPE_NOTIFICATION));
		assertMediaRow(call, ring, MediaStore.Audio.Media.IS_NOTIFICATION);
		// A ring whose copy into the ringtone folder fails is downloaded but not set.
		Ringtone blocked = pick(list, r -> !downloads.hasCached(r));
		// A directory named after the ring in the ringtone folder takes the place the copy would
		// use.
		new File(DirUtils.getDirectory(DirUtils.SYSTEM_RINGTONE) + blocked.Name).mkdirs();
		// Cleared so that the last-toast check below sees only toasts from this tap.
		ShadowToast.reset();
		row(list, blocked).findViewById(R.id.btn_setRingtone).performClick();
		// Waits on the download cache rather than on a toast, because a failed set shows no
		// success toast to wait for.
		assertTrue(Host.waitFor(() -> downloads.hasDownloadCache(blocked)));
		// The default ringtone still points at the first ring's row.
		assertEquals(call, RingtoneManager.getActualDefaultRingtoneUri(App.getInstance(), RingtoneManager.TYPE_RINGTONE));
		assertNotEquals("来电铃声设置成功", ShadowToast.getTextOfLatestToast());
	}

	/** The media row is the ring's, its file exists, and it is of the given kind. */
	static void assertMediaRow(Uri uri, Ringtone ring, String kind) {
		// The projection order fixes the indexes read below: 0 the title, 1 the file path, 2 the
		// flag column named by kind.
		Cursor c = App.getInstance().getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATA, kind }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(ring.Name, c.getString(0));
		assertTrue(new File(c.getString(1)).exists());
		// A kind flag that is set reads as 1.
		assertEquals(1, c.getInt(2));
		c.close();
	}
}
