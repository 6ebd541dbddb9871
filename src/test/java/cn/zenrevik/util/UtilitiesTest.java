/*
 * Calls app utilities directly rather than through screens: AppInfo's version, debug flag,
 * foreground notices and wake lock; HttpUtily's byte cache; CacheMgr's expiry; FileUtils' naming,
 * moving and deleting; and RingtoneUtil's queries of the media provider. Each test runs after
 * Host.setUp and adds nanoTime to the names of files, cache keys and URLs, so leftovers from other
 * runs do not collide. The app observer is attached to MessageManager only for the calls it must
 * hear, and the wake lock is read through reflection.
 */
package cn.zenrevik.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;

import cn.zenrevik.core.messagemgr.MessageID;
import cn.zenrevik.core.messagemgr.MessageManager;
import cn.zenrevik.core.observers.IAppObserver;
import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.kwringtone.App;
import cn.zenrevik.kwringtone.Host;
import cn.zenrevik.ui.MineTest;
import cn.zenrevik.ui.util.RingtoneUtil;
import cn.zenrevik.util.cache.CacheMgr;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Public utilities nothing in the app calls, and the rules of RingtoneUtil and CacheMgr. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/**
	 * Ring names in list order, compared against the expected lists.
	 */
	private static List<String> names(List<Ringtone> rings) {
		List<String> names = new ArrayList<String>();
		for (Ringtone ring : rings) {
			names.add(ring.Name);
		}
		return names;
	}

	@Test
	public void appInfo() throws Exception {
		// init fills static fields, so it is called again after the marker file appears for
		// IS_DEBUG to change.
		AppInfo.init();
		assertEquals("kwplayer_ar_1.0", AppInfo.VERSION_NAME);
		assertEquals("kwplayer_ar_1.0.apk", AppInfo.INSTALL_SOURCE);
		assertFalse(AppInfo.IS_DEBUG);
		// the marker file at the storage root turns debug on
		Host.writeFile(new File(DirUtils.getDirectory(DirUtils.DIR_ROOT), "kwdebug.zhp"), new byte[0]);
		AppInfo.init();
		assertTrue(AppInfo.IS_DEBUG);
		final List<String> heard = new ArrayList<String>();
		// The observer records callbacks in order, so the final list also shows that no repeats
		// were sent.
		IAppObserver observer = new IAppObserver() {
			public void IAppObserver_OnForground() { heard.add("fore"); }
			public void IAppObserver_OnBackground() { heard.add("back"); }
		};
		MessageManager.getInstance().attachMessage(MessageID.OBSERVER_APP, observer);
		// While lockScreenVisible is set, the state update is reported as background, the first
		// entry heard.
		KwExceptionHandler.lockScreenVisible = true;
		AppInfo.updateForgroundState();
		shadowOf(Looper.getMainLooper()).idle();
		KwExceptionHandler.lockScreenVisible = false;
		// Forcing foreground twice gives a single fore, so an unchanged state sends no second
		// notice.
		AppInfo.setForceForground(null, true);
		AppInfo.setForceForground(null, true);
		shadowOf(Looper.getMainLooper()).idle();
		// Detached before foreground is forced off, so that change is not heard.
		MessageManager.getInstance().detachMessage(MessageID.OBSERVER_APP, observer);
		AppInfo.setForceForground(null, false);
		assertEquals(Arrays.asList("back", "fore"), heard);

		// wakeLock is private; reflection reads it so that isHeld can be checked after each call.
		Field lock = AppInfo.class.getDeclaredField("wakeLock");
		lock.setAccessible(true);
		AppInfo.setScreenAlwaysOn(true);
		assertTrue(((PowerManager.WakeLock) lock.get(null)).isHeld());
		AppInfo.setScreenAlwaysOn(false);
		assertFalse(((PowerManager.WakeLock) lock.get(null)).isHeld());
	}

	@Test
	public void byteGetAnswersFromCacheElseFromServer() {
		// Success is recorded as status:length and failure as the Throwable, in one list.
		final List<Object> answers = new ArrayList<Object>();
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
			public void onSuccess(int status, Header[] headers, byte[] body) { answers.add(status + ":" + body.length); }
			public void onFailure(int status, Header[] headers, byte[] body, Throwable error) { answers.add(error); }
		};
		String cached = "http://bell.zenrevik.cn/bell/pic/cached" + System.nanoTime() + ".png";
		// The cache key is the decimal hashCode of the URL, so byteGet finds these 3 bytes without
		// the network.
		HttpUtily.cacheByte(Integer.toString(cached.hashCode()), new byte[] { 1, 2, 3 });
		HttpUtily.byteGet(cached, handler);
		// A cache hit answers at once with status 230, which sets it apart from a server's 200.
		assertEquals(Arrays.asList("230:3"), answers);
		// The query suffix makes the URL uncached, so this answer comes from the server
		// asynchronously.
		HttpUtily.byteGet("http://bell.zenrevik.cn/bell/pic/503.png?" + System.nanoTime(), handler);
		assertTrue(Host.waitFor(() -> answers.size() == 2));
		assertTrue(answers.get(1).toString().startsWith("200:"));
	}

	@Test
	public void cacheEntryLivesSecondsTimesCount() throws Exception {
		CacheMgr cache = CacheMgr.getInstance();
		String key = "k" + System.nanoTime();
		// An unknown key counts as out of time and reads as null.
		assertTrue(cache.isOutOfTime("TEST", key));
		assertNull(cache.read("TEST", key));
		// The lifetime is the product of the two numbers: 1 × 3600 = 3600 s, so the entry is still
		// fresh.
		cache.cache("TEST", 1, 3600, key, "值");
		assertFalse(cache.isOutOfTime("TEST", key));
		assertEquals("值", cache.read("TEST", key));
		// Writing the same key again with 3600 × 0 = 0 s replaces its lifetime; the 10 ms sleep
		// moves the clock past the write, so it is expired.
		cache.cache("TEST", 3600, 0, key, "旧");
		Thread.sleep(10);
		assertTrue(cache.isOutOfTime("TEST", key));
	}

	@Test
	public void fileUtils() throws Exception {
		File dir = new File(DirUtils.getDirectory(DirUtils.KWDIR_HOME), "files" + System.nanoTime());
		File a = MineTest.writeMp3(new File(dir, "a.mp3")), a1 = MineTest.writeMp3(new File(dir, "a(1).mp3"));
		// a.mp3 and a(1).mp3 both exist, so the first free name is a(2).mp3.
		assertEquals("a(2).mp3", FileUtils.getValidFileName(dir, "a", ".mp3"));
		String name = "dl" + System.nanoTime();
		MineTest.writeMp3(new File(DirUtils.getDirectory(DirUtils.KWDIR_DOWNLOAD) + name + ".tmp"));
		// name.tmp already exists in the download directory, so the number goes before the
		// extension.
		assertEquals(name + "(1).tmp", FileUtils.getDownFileName(name));
		assertEquals("song", FileUtils.getFileNameByPath("/sdcard/a/song.mp3"));
		// The extension is what follows the last dot; a name with no dot gives null.
		assertEquals("mp3", FileUtils.getFileExtension("a.b.mp3"));
		assertNull(FileUtils.getFileExtension("noext"));
		// Moving onto an existing file fails unless the last argument allows overwriting; a
		// successful move removes the source.
		assertFalse(FileUtils.fileMove(a.getPath(), a1.getPath(), false));
		assertTrue(FileUtils.fileMove(a.getPath(), a1.getPath(), true));
		assertFalse(a.exists());
		// deleteFile removes a directory that still holds files.
		assertTrue(FileUtils.deleteFile(dir.getPath()));
		assertFalse(dir.exists());
		// Text made of GBK bytes misread as ISO-8859-1 comes back as the right characters.
		assertEquals("中文", FileUtils.changeEncode(new String("中文".getBytes("gbk"), "iso-8859-1")));
	}

	@Test
	public void ringtoneQueriesOnTheMediaProvider() throws Exception {
		// Only one ringtone exists before any insert; a type that is not known gives null, not an
		// empty list.
		assertEquals(Arrays.asList("Flute"), names(RingtoneUtil.getRingList(RingtoneManager.TYPE_RINGTONE)));
		assertNull(RingtoneUtil.getRingList(99));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, "Beep");
		// 1500 ms is read back as a Duration of 2 seconds.
		values.put(MediaStore.Audio.Media.DURATION, 1500);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		// A row in the internal volume is read as a System ring.
		Uri beep = App.getInstance().getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
		List<Ringtone> alarms = RingtoneUtil.getRingList(RingtoneManager.TYPE_ALARM);
		// Bells was already present, and the new row follows it.
		assertEquals(Arrays.asList("Bells", "Beep"), names(alarms));
		assertEquals(2, alarms.get(1).Duration);
		assertEquals(Ringtone.RingType.System, alarms.get(1).Type);

		String custom = DirUtils.getDirectory(DirUtils.CUSTOM_RINGTONE) + "/";
		// Three external ringtone rows: a file in the custom folder, a custom-folder path with no
		// file, and an existing file in the song folder.
		String[][] rows = { { "在内", custom + "在内" + System.nanoTime() + ".mp3" }, { "文件没了", custom + "没了.mp3" },
				{ "在外", MineTest.writeMp3(new File(DirUtils.getDirectory(DirUtils.KWDIR_SONG), "在外.mp3")).getPath() } };
		// Only the first row's file is written, so the second row's path never exists.
		MineTest.writeMp3(new File(rows[0][1]));
		for (String[] row : rows) {
			values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, row[0]);
			values.put(MediaStore.MediaColumns.DATA, row[1]);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			App.getInstance().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		// Only rows whose file exists inside the custom folder count, typed Custom.
		List<Ringtone> customs = RingtoneUtil.getCustomRingList();
		assertTrue(names(customs).contains("在内"));
		assertFalse(names(customs).contains("文件没了") || names(customs).contains("在外"));
		assertEquals(Ringtone.RingType.Custom, customs.get(names(customs).indexOf("在内")).Type);

		// With no default alarm set, the current ring is an entry named 静音 rather than null.
		assertEquals("静音", RingtoneUtil.getCurRing(RingtoneManager.TYPE_ALARM).Name);
		RingtoneManager.setActualDefaultRingtoneUri(App.getInstance(), RingtoneManager.TYPE_ALARM, beep);
		assertEquals("Beep", RingtoneUtil.getCurRing(RingtoneManager.TYPE_ALARM).Name);
		// Deleting the row the default points at gives the same 静音 entry again.
		App.getInstance().getContentResolver().delete(beep, null, null);
		assertEquals("静音", RingtoneUtil.getCurRing(RingtoneManager.TYPE_ALARM).Name);
	}
}
