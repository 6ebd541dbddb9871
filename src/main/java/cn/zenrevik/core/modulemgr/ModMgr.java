/*
 * Keeps one lazily made download module that is initialised before it is first handed out.
 * releaseAll releases and drops it, so the next get makes a fresh one.
 */
package cn.zenrevik.core.modulemgr;

import cn.zenrevik.data.download.DownloadMgrImpl;
import cn.zenrevik.data.download.IDownloadMgr;

/**
 * Holds the app's modules. Each is created and initialised on first use; releaseAll releases
 * those that were created.
 */
public class ModMgr {
	private static IDownloadMgr downloadMgr;

	public static synchronized IDownloadMgr getDownloadMgr() {
		if (downloadMgr == null) {
			downloadMgr = new DownloadMgrImpl();
			downloadMgr.init();
		}
		return downloadMgr;
	}

	public static synchronized void releaseAll() {
		if (downloadMgr != null) {
			downloadMgr.release();
			downloadMgr = null;
		}
	}
}
