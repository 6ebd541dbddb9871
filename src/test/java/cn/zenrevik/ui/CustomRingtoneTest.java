/*
 * Drives the custom-ringtone tab of MainActivity under Robolectric, against the server Host sets
 * up. It covers online search and its blank-word toast, listening and downloading from result
 * rows, download failures, and the local-songs page with its editor. setUp opens the tab by
 * clicking toolbar child 3 and waits for the search box, so every test starts on the online page.
 * page, row and online then find views by the pager fragment's tag and a row's shown name, and
 * Host.waitFor polls until the asynchronous work that a click starts has shown its result.
 */
package cn.zenrevik.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zenrevik.data.bean.Song;
import cn.zenrevik.data.player.RingtonePlayer;
import cn.zenrevik.kwringtone.App;
import cn.zenrevik.kwringtone.Host;
import cn.zenrevik.kwringtone.MainActivity;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.loader.DownloadObservable;
import cn.zenrevik.stubs.StubServer;
import cn.zenrevik.ui.util.RingtoneUtil;
import cn.zenrevik.util.DirUtils;
import cn.zenrevik.util.KwRingtonHelper;

import java.io.File;
import java.net.URLDecoder;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The custom tab's online search, listening and downloads, local songs, editor. */
@RunWith(RobolectricTestRunner.class)
public class CustomRingtoneTest {
	/**
	 * Kept so that a test can recreate the activity and fetch the new instance.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		((ViewGroup) activity.findViewById(R.id.toolbar_layout)).getChildAt(3).performClick();
		// The tab builds its pages after the click, so the test waits until the search box exists
		// before using any view.
		Host.waitFor(() -> activity.findViewById(R.id.search_text) != null);
	}

	/**
	 * Page 0 is the online list and page 1 the local one; FragmentPagerAdapter tags each page
	 * fragment as android:switcher:<pager id>:<position> inside the custom tab's child fragment
	 * manager.
	 */
	private View page(int i) {
		Fragment custom = activity.getSupportFragmentManager().findFragmentByTag(CustomRingtoneFragment.class.getName());
		return custom.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.custom_viewPager + ":" + i).getView();
	}

	/**
	 * Only the list's laid-out children are searched, so a row scrolled out of view comes back
	 * null, just like a missing one.
	 */
	private static View row(View page, String name) {
		ListView list = (ListView) page.findViewById(R.id.custom_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.music_name)).getText().toString())) {
				return row;
			}
		}
		return null;
	}

	private View online(String name, int id) {
		return row(page(0), name).findViewById(id);
	}

	/**
	 * Resource id the background drawable was created from; the download button shows its state
	 * through this image.
	 */
	private static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void onlineSearchListenDownloadCancelAndEdit() throws Exception {
		// Removes earlier downloads of both songs so the existence checks below see only files
		// written by this run.
		for (String id : new String[] { "3001", "3004" }) {
			new File(KwRingtonHelper.getSongSavePath(id, null)).delete();
		}
		EditText text = (EditText) page(0).findViewById(R.id.search_text);
		// A word of only spaces is refused with a toast and starts no search.
		text.setText("  ");
		page(0).findViewById(R.id.search_image).performClick();
		assertEquals("请重新输入！", ShadowToast.getTextOfLatestToast());
		text.setText("林小雨");
		page(0).findViewById(R.id.search_image).performClick();
		assertTrue(Host.waitFor(() -> row(page(0), "城市夜光") != null && row(page(0), "晚风吹过街角") != null));
		assertEquals("林小雨", ((TextView) online("晚风吹过街角", R.id.music_path)).getText().toString());
		// the search query carries the device id that DeviceUtils made
		String url = KwRingtonHelper.getUrl("music", null).toString();
		// The q parameter is URL-decoded and then decrypted with the server's helper; the plain
		// query must begin with a numeric user field.
		String query = StubServer.decrypt(URLDecoder.decode(url.substring(url.indexOf("q=") + 2), "UTF-8"));
		assertTrue(query, query.matches("user=\\d+&.*"));

		// listen: DownloadService type 11 with mIsListen looks up the song's address and plays it
		online("晚风吹过街角", R.id.custom_list_layout).performClick();
		// peekNextStartedService reads the intent the click started without taking it off the
		// queue.
		Intent listen = shadowOf(App.getInstance()).peekNextStartedService();
		assertEquals(11, listen.getIntExtra("type", 0));
		assertTrue(((Song) listen.getSerializableExtra("song")).mIsListen);
		RingtonePlayer player = RingtonePlayer.getInstance();
		assertTrue(Host.waitFor(() -> player.isSongPlaying() && "3001".equals(player.getCurSong().mMusicId)));
		// A second click on the playing row stops playback and puts the row's listen icon back to
		// its play image.
		online("晚风吹过街角", R.id.custom_list_layout).performClick();
		assertTrue(Host.waitFor(() -> !player.isSongPlaying()
				&& online("晚风吹过街角", R.id.music_listen).getVisibility() == View.VISIBLE));
		assertEquals(R.drawable.listener_play_selector,
				shadowOf(((ImageView) online("晚风吹过街角", R.id.music_listen)).getDrawable()).getCreatedFromResId());

		// download one song, queue a second behind it and cancel that one (type 22)
		online("晚风吹过街角", R.id.pbv_song_list_view_progress).performClick();
		online("城市夜光", R.id.pbv_song_list_view_progress).performClick();
		online("城市夜光", R.id.pbv_song_list_view_progress).performClick();
		assertTrue(Host.waitFor(() -> new File(KwRingtonHelper.getSongSavePath("3001", null)).exists()
				&& background(online("晚风吹过街角", R.id.pbv_song_list_view_progress)) == R.drawable.edit_selector));
		// The cancelled song is back to its download image, while the finished one has switched to
		// the edit image.
		assertEquals(R.drawable.download_music_selector, background(online("城市夜光", R.id.pbv_song_list_view_progress)));
		assertFalse(DownloadObservable.getInstance().hasRegisterObserver("3004"));
		assertFalse(new File(KwRingtonHelper.getSongSavePath("3004", null)).exists());

		// the finished download's edit button opens the editor on it
		online("晚风吹过街角", R.id.pbv_song_list_view_progress).performClick();
		// Lets the posted transition to the editor run on the main looper before polling for its
		// views.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(Host.waitFor(() -> activity.findViewById(R.id.song_name) != null));
		assertEquals("晚风吹过街角", ((TextView) activity.findViewById(R.id.song_name)).getText().toString());
	}

	@Test
	public void afterARecreationTheShownOnlineListSearches() {
		// Recreation rebuilds every fragment, so showCustomSearchTab has to reach the new online
		// page, fill its box and run the search.
		controller.recreate();
		activity = controller.get();
		activity.showCustomSearchTab("林小雨");
		assertTrue(Host.waitFor(() -> row(page(0), "城市夜光") != null));
		assertEquals("林小雨", ((TextView) page(0).findViewById(R.id.search_text)).getText().toString());
	}

	@Test
	public void onlineDownloadErrors() throws Exception {
		EditText text = (EditText) page(0).findViewById(R.id.search_text);
		text.setText("春天");
		page(0).findViewById(R.id.search_image).performClick();
		assertTrue(Host.waitFor(() -> row(page(0), "春天里的约定") != null));
		new File(KwRingtonHelper.getSongSavePath("3002", null)).delete();
		ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Expected toasts in order: code 1 no network, code 2 too little space, code 3 an address
		// lookup that fails.
		String[] toasts = { activity.getString(R.string.network_error_retry), activity.getString(R.string.no_space), "文件下载失败！" };
		// The song at position 0 is this row; its id is changed in place for code 3, so the row
		// keeps its shown name.
		Song song = (Song) ((ListView) page(0).findViewById(R.id.custom_list)).getItemAtPosition(0);
		for (int code = 1; code <= 3; code++) {
			// Code 1 removes the active network, and codes 2 and 3 restore the one saved above.
			shadowOf(cm).setActiveNetworkInfo(code == 1 ? null : network);
			// Of 1 << 20 blocks, code 2 leaves only 10 free, while the other codes leave 1 << 19,
			// half the disk.
			int free = code == 2 ? 10 : 1 << 19;
			ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, free, free);
			if (code == 3) {
				song.mMusicId = "9"; // the address server knows no song 9
			}
			// Cleared so that the wait below sees only the toast from this round.
			ShadowToast.reset();
			online("春天里的约定", R.id.pbv_song_list_view_progress).performClick();
			assertTrue(Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
			assertEquals(toasts[code - 1], ShadowToast.getTextOfLatestToast());
			// Every failure leaves the row's button showing the failed image.
			assertEquals(R.drawable.failed_selector, background(online("春天里的约定", R.id.pbv_song_list_view_progress)));
		}
		// a word with no song: the tip, and none of the last rows
		text.setText("没有这首歌");
		page(0).findViewById(R.id.search_image).performClick();
		assertTrue(Host.waitFor(() -> page(0).findViewById(R.id.search_no_data_tip).getVisibility() == View.VISIBLE));
		// The earlier rows are dropped, so the list is empty rather than still showing the
		// previous word's results.
		assertEquals(0, ((ListView) page(0).findViewById(R.id.custom_list)).getCount());
	}

	@Test
	public void localSongsPlayEditAndSave() throws Exception {
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		// The ogg file is stored as music yet must not be listed, and Broken holds five bytes that
		// cannot be read as audio.
		Host.addAudio(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new File(music, "Voice Memo.ogg"), MediaStore.Audio.Media.IS_MUSIC, StubServer.mp3(1000));
		Host.addAudio(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new File(music, "Broken.mp3"), MediaStore.Audio.Media.IS_MUSIC, new byte[] { 1, 2, 3, 4, 5 });
		activity.findViewById(R.id.custom_right_btn).performClick();
		assertTrue(Host.waitFor(() -> row(page(1), "Broken") != null && row(page(1), "Flute") != null));
		assertNull(row(page(1), "Voice Memo"));
		// grouped by folder
		ListView list = (ListView) page(1).findViewById(R.id.custom_list);
		// Folders must come in nondecreasing string order, so each row's parent path is compared
		// with the one before it.
		String last = "";
		for (int i = 0; i < list.getCount(); i++) {
			String folder = new File(((Song) list.getItemAtPosition(i)).mPath).getParent();
			assertTrue(folder + " after " + last, folder.compareTo(last) >= 0);
			last = folder;
		}
		// play, pause
		RingtonePlayer player = RingtonePlayer.getInstance();
		row(page(1), "Night Road").findViewById(R.id.custom_list_layout).performClick();
		assertTrue(player.isSongPlaying());
		assertEquals("Night Road", player.getCurSong().mName);
		row(page(1), "Night Road").findViewById(R.id.custom_list_layout).performClick();
		assertFalse(player.isSongPlaying());

		// an unreadable song is reported, not saved
		row(page(1), "Broken").findViewById(R.id.edit).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(Host.waitFor(() -> activity.findViewById(R.id.save) != null));
		// The editor still opens on an unreadable song and shows the failure in its time field;
		// pressing save only repeats it as a toast.
		assertEquals("无法读取该歌曲！", ((TextView) activity.findViewById(R.id.time_info)).getText().toString());
		activity.findViewById(R.id.save).performClick();
		assertEquals("无法读取该歌曲！", ShadowToast.getTextOfLatestToast());
		activity.onBackPressed();
		assertTrue(Host.waitFor(() -> activity.findViewById(R.id.save) == null && row(page(1), "Summer Rain") != null));

		// cut Summer Rain (4 s of 24 ms frames) from frame 10 to 60, preview, save as a ringtone
		String name = "Cut" + System.nanoTime();
		row(page(1), "Summer Rain").findViewById(R.id.edit).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(Host.waitFor(() -> activity.findViewById(R.id.save) != null));
		assertEquals("Summer Rain", ((TextView) activity.findViewById(R.id.song_name)).getText().toString());
		((SeekBar) activity.findViewById(R.id.startmarker)).setProgress(10);
		((SeekBar) activity.findViewById(R.id.endmarker)).setProgress(60);
		activity.findViewById(R.id.play).performClick();
		assertTrue(player.isSongPlaying());
		((EditText) activity.findViewById(R.id.filename)).setText(name);
		activity.findViewById(R.id.save).performClick();
		assertEquals("铃声保存成功！", ShadowToast.getTextOfLatestToast());
		File saved = new File(DirUtils.getDirectory(DirUtils.CUSTOM_RINGTONE), name + ".mp3");
		// Frames 10 to 59 at 96 bytes each give 50 * 96 = 4800 bytes, so exactly the cut frames
		// are written.
		assertEquals(50 * 96, saved.length());
		assertTrue(Host.waitFor(() -> activity.findViewById(R.id.save) == null && row(page(1), name) != null));
		// The new file must also appear in the custom ringtone list, matched by its path.
		assertTrue(RingtoneUtil.getCustomRingList().stream().anyMatch(r -> saved.getPath().equals(r.Url)));
	}
}
