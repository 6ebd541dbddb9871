/*
 * Checks how IDownloadMgr from ModMgr keeps downloaded and listened ringtones, both across a
 * release that gives a new manager and within one manager whose listening cache and download cache
 * share the same files. Each ringtone's file is found through getRingtonePath, so both tests check
 * disk state and cache state together. Host.setUp must run first so that storage is mounted.
 */
package cn.zenrevik.data.download;

import static cn.zenrevik.ui.MineTest.netRing;
import static org.junit.Assert.*;

import cn.zenrevik.core.modulemgr.ModMgr;
import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.kwringtone.Host;
import cn.zenrevik.ui.util.RingtoneUtil;
import cn.zenrevik.util.DirUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The download list across a restart, and the rules of DownloadMgrImpl's caches. */
@RunWith(RobolectricTestRunner.class)
public class DownloadMgrTest {
	private IDownloadMgr mgr;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		mgr = ModMgr.getDownloadMgr();
	}

	/**
	 * Asks the manager for the path, so the checks look at the same file that it wrote or deleted.
	 */
	private File file(Ringtone ring) {
		return new File(mgr.getRingtonePath(ring));
	}

	@Test
	public void downloadsAreListedAgainAfterRestart() throws Exception {
		Ringtone kept = netRing("重启"), gone = netRing("重启丢"), listened = netRing("重启听");
		mgr.updateDownloadedCache(kept);
		mgr.updateDownloadedCache(gone);
		mgr.updateCache(listened);
		// After releaseAll the next getDownloadMgr builds a new instance; the gone ringtone's file
		// is removed only after that, so the assertion below shows that the restarted manager
		// leaves out an entry whose file is missing.
		ModMgr.releaseAll();
		file(gone).delete();
		// A new process starts with DownloadMgrImpl's static lists empty.
		for (String name : new String[] { "mFinishedSet", "mFinishedList", "mDownloadedSet", "mDownloadedList" }) {
			// The fields are static, hence get(null); emptying them makes the new manager rebuild
			// its lists from what was saved, not from memory.
			Field field = DownloadMgrImpl.class.getDeclaredField(name);
			field.setAccessible(true);
			((Collection<?>) field.get(null)).clear();
		}
		IDownloadMgr restarted = ModMgr.getDownloadMgr();
		assertNotSame(mgr, restarted);
		assertTrue(restarted.getDownloadedRingtones().contains(kept));
		assertFalse(restarted.getDownloadedRingtones().contains(gone));
		assertTrue(restarted.getAllRingtones().contains(listened));
	}

	@Test
	public void cachesAndDeletes() throws Exception {
		Ringtone listened = netRing("听"), both = netRing("两"), downloaded = netRing("下");
		Ringtone system = RingtoneUtil.getRingList(1).get(0);
		// With this baseline the check below sees only the growth: listened, cached twice, counts
		// once, and the system ringtone adds nothing, so the total rises by exactly
		// listened.FileSize.
		long size = mgr.countCacheSize();
		mgr.updateCache(listened);
		mgr.updateCache(listened);
		mgr.updateCache(system);
		mgr.updateDownloadedCache(system);
		assertEquals(size + listened.FileSize, mgr.countCacheSize());
		assertTrue(mgr.hasCached(listened));
		assertFalse(mgr.hasDownloadCache(listened));
		assertFalse(mgr.getDownloadedRingtones().contains(system));
		// A system ringtone's path is its own Url rather than a file in the download directory,
		// and the calls above leave it out of the downloaded list.
		assertEquals(system.Url, mgr.getRingtonePath(system));

		mgr.updateCache(both);
		mgr.updateDownloadedCache(both);
		mgr.updateDownloadedCache(both);
		assertEquals(1, Collections.frequency(mgr.getDownloadedRingtones(), both));
		mgr.deleteDownloadCache(both);
		assertFalse(mgr.hasDownloadCache(both));
		// Dropping the download entry keeps the file while the listening cache still holds the
		// ringtone; only deleteCache then removes both.
		assertTrue("the listening cache still holds the file", file(both).exists() && mgr.hasCached(both));
		mgr.deleteCache(both);
		assertFalse(file(both).exists() || mgr.hasCached(both));

		// A ringtone that was only downloaded also counts as cached, and deleting its download
		// removes the file and the cache entry together.
		mgr.updateDownloadedCache(downloaded);
		assertTrue(mgr.hasCached(downloaded));
		mgr.deleteDownloadCache(downloaded);
		assertFalse(file(downloaded).exists() || mgr.hasCached(downloaded));

		// Parent-directory steps are dropped: "../../outside" ends up as "outside.mp3" directly
		// inside the download directory.
		Ringtone outside = new Ringtone(1, "../../outside", 0);
		assertEquals(DirUtils.getDirectory(DirUtils.KWDIR_DOWNLOAD) + "outside.mp3", mgr.getRingtonePath(outside));
	}
}
