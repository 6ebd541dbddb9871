/*
 * Tests the Mine tab of MainActivity: the current call, notification and alarm names, the detail
 * page that sets and previews a ringtone, the downloaded and custom lists, cache clearing and the
 * feedback page. setUp opens the tab as toolbar child 4, and settle steps the main looper so that
 * lists get laid out. row scrolls each position into view before reading it, because only laid-out
 * children exist. netRing and writeMp3 create the files the lists read, and mediaRow checks
 * MediaStore afterwards.
 */
package cn.zenrevik.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenrevik.core.modulemgr.ModMgr;
import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.kwringtone.App;
import cn.zenrevik.kwringtone.Host;
import cn.zenrevik.kwringtone.MainActivity;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.stubs.StubServer;
import cn.zenrevik.ui.util.RingtoneUtil;
import cn.zenrevik.util.DirUtils;
import cn.zenrevik.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The Mine tab, its detail page, downloaded and custom lists, clear cache, feedback. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewGroup) activity.findViewById(R.id.toolbar_layout)).getChildAt(4).performClick();
		settle();
	}

	/** Runs the main looper over a few frames, so that lists are laid out. */
	public static void settle() {
		// Five steps of 20 ms, 100 ms in all; each step lets posted layout and adapter work run.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** A file of a few seconds of mp3 audio. */
	public static File writeMp3(File file) throws IOException {
		return Host.writeFile(file, StubServer.mp3(2000));
	}

	/** A ringtone from the server, its file in the download folder. */
	public static Ringtone netRing(String name) throws IOException {
		// The id is 9000 plus the name's length, and a nanoTime suffix gives every call a fresh
		// name.
		Ringtone ring = new Ringtone(9000 + name.length(), name + System.nanoTime(), 10);
		ring.Url = "http://bell.zenrevik.cn/ring/" + ring.ID + ".mp3";
		ring.FileSize = 2000;
		// The file is written at the path the download manager gives this ringtone, so it counts
		// as already fetched.
		writeMp3(new File(ModMgr.getDownloadMgr().getRingtonePath(ring)));
		return ring;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Returns null for a missing or hidden view, so a row matches only on text it actually shows.
	 */
	private static String text(View row, int id) {
		TextView view = (TextView) row.findViewById(id);
		return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** The row of the list showing the given name (scrolled into view), or null. */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			// Selecting position i scrolls it onto the screen; its child index is the position
			// minus the first visible position.
			list.setSelection(i);
			settle();
			View row = list.getChildAt(i - list.getFirstVisiblePosition());
			// A row matches either by its ringtone name or by the empty-group placeholder text.
			if (row != null && (name.equals(text(row, R.id.list_ringtone_name)) || name.equals(text(row, R.id.no_ringtone)))) {
				return row;
			}
		}
		return null;
	}

	private static void click(ListView list, View row) {
		// Goes through performItemClick with the row's position and id, the same path a tap on the
		// list item takes.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		settle();
	}

	@Test
	public void currentNamesOpenDetailWhereTappingSetsAndPreviews() throws Exception {
		// An empty custom folder leaves the custom group without songs, so its placeholder row
		// appears.
		FileUtils.deleteFile(DirUtils.getDirectory(DirUtils.CUSTOM_RINGTONE));
		// With nothing set, all three current names read as the mute text.
		assertEquals("静音", text(R.id.call_ringtone_info));
		assertEquals("静音", text(R.id.notify_ringtone_info));
		assertEquals("静音", text(R.id.alarm_ringtone_info));

		activity.findViewById(R.id.notify_layout).performClick();
		settle();
		assertEquals("通知铃声", text(R.id.tv_fragment_title));
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.listview_ringtone);
		assertNotNull("the empty custom group shows its placeholder", row(list, "暂无自制铃声"));
		View chime = row(list, "Chime");
		// The option button stays hidden until the row becomes the current ringtone.
		assertEquals(View.GONE, chime.findViewById(R.id.btn_opt_menu).getVisibility());
		click(list, chime);

		assertEquals("通知铃声设置成功", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, row(list, "Chime").findViewById(R.id.btn_opt_menu).getVisibility());
		// The detail fragment's private mPlayer is read by reflection to check that the tap also
		// started a preview.
		Field player = CurRingtoneDetailFragment.class.getDeclaredField("mPlayer");
		player.setAccessible(true);
		MediaPlayer preview = (MediaPlayer) player.get(activity.getSupportFragmentManager().findFragmentById(R.id.main_layout));
		assertTrue(preview.isPlaying());

		activity.findViewById(R.id.iv_left_btn).performClick();
		settle();
		// Leaving the page releases the preview player, whose shadow is then in the END state; the
		// Mine tab shows the new notification name while the call name is unchanged.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
		assertEquals("Chime", text(R.id.notify_ringtone_info));
		assertEquals("静音", text(R.id.call_ringtone_info));
	}

	@Test
	public void downloadedListPlaysAndDeletesAfterConfirm() throws Exception {
		Ringtone ring = netRing("已下载");
		// Marking the ringtone as downloaded is what puts it on the downloaded page.
		ModMgr.getDownloadMgr().updateDownloadedCache(ring);
		File file = new File(ModMgr.getDownloadMgr().getRingtonePath(ring));

		activity.findViewById(R.id.download_layout).performClick();
		settle();
		ListView list = (ListView) activity.findViewById(R.id.listview_ringtone);
		View row = row(list, ring.Name);
		row.findViewById(R.id.info_layout).performClick();
		settle();
		assertEquals(Ringtone.PlayState.Playing, ring.State);
		// The row is looked up again because the list may have rebuilt its views once playback
		// began.
		row = row(list, ring.Name);
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_music_playing_state).getVisibility());

		// On a downloaded row this button asks to delete; confirming must remove the file, the
		// manager's entry and the row.
		row.findViewById(R.id.btn_download).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定删除该铃声吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(ring.Name + "删除成功", ShadowToast.getTextOfLatestToast());
		assertFalse(file.exists());
		assertFalse(ModMgr.getDownloadMgr().getDownloadedRingtones().contains(ring));
		assertNull(row(list, ring.Name));
	}

	@Test
	public void customListNewestFirstPlaysSetsDeletesAndDropsMissingFile() throws Exception {
		String dir = DirUtils.getDirectory(DirUtils.CUSTOM_RINGTONE) + "/";
		String older = "自制旧" + System.nanoTime(), newer = "自制新" + System.nanoTime();
		// The older file's modification time is set one minute back, so the two files differ in
		// age.
		writeMp3(new File(dir + older + ".mp3")).setLastModified(System.currentTimeMillis() - 60000);
		writeMp3(new File(dir + newer + ".mp3"));
		// Each file also gets a MediaStore row flagged as a ringtone, and the delete below must
		// remove that row as well.
		for (String name : new String[] { older, newer }) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, dir + name + ".mp3");
			values.put(MediaStore.MediaColumns.TITLE, name);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			App.getInstance().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}

		activity.findViewById(R.id.custom_layout).performClick();
		settle();
		ListView list = (ListView) activity.findViewById(R.id.listview_ringtone);
		assertTrue(list.getPositionForView(row(list, newer)) < list.getPositionForView(row(list, older)));
		View row = row(list, older);
		row.findViewById(R.id.info_layout).performClick();
		settle();
		row = row(list, older);
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_music_playing_state).getVisibility());
		row.findViewById(R.id.btn_setRingtone).performClick();
		assertEquals("来电铃声设置成功", ShadowToast.getTextOfLatestToast());
		// getCurRing(1) reads back the call ringtone that was just set.
		assertEquals(older, RingtoneUtil.getCurRing(1).Name);

		row(list, older).findViewById(R.id.btn_download).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(older + "删除成功", ShadowToast.getTextOfLatestToast());
		assertNull(row(list, older));
		assertFalse(new File(dir + older + ".mp3").exists() || mediaRow(dir + older + ".mp3"));

		// The file is deleted without the list knowing; tapping the row must then toast that it is
		// missing and drop its media row.
		new File(dir + newer + ".mp3").delete();
		row(list, newer).findViewById(R.id.info_layout).performClick();
		assertEquals("文件不存在！", ShadowToast.getTextOfLatestToast());
		assertFalse(mediaRow(dir + newer + ".mp3"));
	}

	/**
	 * True when MediaStore has a row whose DATA column equals path; the cursor is closed before
	 * the result is returned.
	 */
	private static boolean mediaRow(String path) {
		Cursor cursor = App.getInstance().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DATA + " = ?", new String[] { path }, null);
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}

	@Test
	public void clearCacheDropsCachedFilesKeepsDownloads() throws Exception {
		Ringtone cached = netRing("试听");
		Ringtone downloaded = netRing("下载");
		// Both ringtones are in the listening cache but only the second is also marked downloaded,
		// so only its file must survive clearing.
		ModMgr.getDownloadMgr().updateCache(cached);
		ModMgr.getDownloadMgr().updateCache(downloaded);
		ModMgr.getDownloadMgr().updateDownloadedCache(downloaded);

		activity.findViewById(R.id.clear_cache).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定清除试听缓存吗？", shadowOf(dialog).getMessage().toString());
		// Counted before confirming, because clearing shows two toasts, and the last of them is
		// the cleared message.
		int toasts = ShadowToast.shownToastCount();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(ModMgr.getDownloadMgr().getRingtonePath(cached)).exists());
		assertTrue(new File(ModMgr.getDownloadMgr().getRingtonePath(downloaded)).exists());

		// A second clear finds nothing and only toasts that there is no cache.
		activity.findViewById(R.id.clear_cache).performClick();
		assertEquals("没有缓存", ShadowToast.getTextOfLatestToast());
	}

	/** Taps 意见反馈 and returns the feedback page that opens. */
	private Activity feedback() {
		// Reset so that the wait sees only the activity this tap starts.
		Host.startedActivity = null;
		activity.findViewById(R.id.feedback_layout).performClick();
		assertTrue(Host.waitFor(() -> Host.startedActivity != null));
		return Host.startedActivity;
	}

	@Test
	public void feedbackRefillsPhoneAndQqOfTheLastSubmit() {
		Activity page = feedback();
		assertEquals(View.VISIBLE, page.findViewById(R.id.umeng_fb_goback_btn).getVisibility());
		assertEquals("", text(page.getWindow().getDecorView(), R.id.feedback_phone));
		((EditText) page.findViewById(R.id.umeng_fb_content)).setText("铃声很好听");
		((EditText) page.findViewById(R.id.feedback_phone)).setText("13800138000");
		((EditText) page.findViewById(R.id.feedback_qq)).setText("10086");
		// Submitting finishes the page; opening it again must refill phone and QQ from this submit
		// while the content box starts empty.
		page.findViewById(R.id.umeng_fb_submit).performClick();
		assertTrue(page.isFinishing());

		page = feedback();
		assertEquals("13800138000", text(page.getWindow().getDecorView(), R.id.feedback_phone));
		assertEquals("10086", text(page.getWindow().getDecorView(), R.id.feedback_qq));
		assertEquals("", text(page.getWindow().getDecorView(), R.id.umeng_fb_content));
	}
}
