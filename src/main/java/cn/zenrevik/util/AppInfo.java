/*
 * Keeps process-wide application state in static fields: version strings, install source, debug
 * and formal-build flags, system-install status and whether the app is in the foreground. init
 * fills most fields from the package manager and the manifest meta-data, and every one of its
 * lookups goes through App.getInstance(), so the application instance must exist first. Foreground
 * state is recomputed from the running-process list, either on an async runner through
 * updateForgroundState or at once through setForceForground, and app observers are notified only
 * when the value changes. A single wake lock held in a static field backs the screen-on switch.
 */
package cn.zenrevik.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import cn.zenrevik.core.messagemgr.MessageID;
import cn.zenrevik.core.messagemgr.MessageManager;
import cn.zenrevik.core.observers.IAppObserver;
import cn.zenrevik.kwringtone.App;

import java.util.List;

public final class AppInfo {
	public static String CLIENT_IP;
	public static String CLIENT_AREA;
	public static boolean IS_DEBUG;
	public static boolean IS_FORMAL;
	public static String INSTALL_SOURCE;
	public static int INTERNAL_VERSION;
	public static String VERSION_NAME;
	public static String VERSION_CODE;
	public static boolean COVER_INSTALL;
	public static boolean HAS_COPYRIGHT;
	public static boolean IS_FORGROUND;
	public static int START_TIMES;

	public static final String APP_NAME = "KuwoMusic";

	/**
	 * Captured when the class is first loaded, not when init runs.
	 */
	public static long START_TIME = System.currentTimeMillis();

	public static String SVN_INFO = "";
	public static String PACK_TIME = "";

	public static boolean BUILD_IN;

	public static String VERSION_RELEASE;

	public static void init() {
		// These two must be set before readMetaData, which builds INSTALL_SOURCE from
		// VERSION_NAME; e.g. versionName 8.5.2 gives VERSION_NAME kwplayer_ar_8.5.2.
		VERSION_CODE = getVersionCode();
		VERSION_NAME = "kwplayer_ar_" + VERSION_CODE;
		readMetaData();
		BUILD_IN = isBuildIn();
		HAS_COPYRIGHT = true;
		CLIENT_IP = "";
		CLIENT_AREA = "";
		// Starting from foreground means the first recomputation notifies observers only if the
		// app turns out to be in the background.
		IS_FORGROUND = true;
		VERSION_RELEASE = Build.VERSION.RELEASE;
	}

	public static void updateForgroundState() {
		// The process scan runs through the message manager's async runner rather than on the
		// caller's thread.
		MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
			@Override
			public void call() {
				innerUpdateForgroundState();
			}
		});
	}

	private static boolean forceForground;

	/**
	 * Sets the override and recomputes synchronously on the caller's thread; while the flag is
	 * set, the matching process counts as foreground whatever its importance, unless the lock
	 * screen is visible.
	 */
	public static void setForceForground(Activity activity, boolean force) {
		forceForground = force;
		innerUpdateForgroundState();
	}

	@SuppressLint("Wakelock")
	public static void setScreenAlwaysOn(boolean screenOn) {
		if (screenOn) {
			// The wake lock is created on first use and reused; later calls only acquire or
			// release it.
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) App.getInstance().getSystemService(
						Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK
								| PowerManager.ON_AFTER_RELEASE, AppInfo.APP_NAME);
			}
			wakeLock.acquire();
		} else {
			// Only a lock that exists and is held is released, so switching off before ever
			// switching on does nothing.
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	private static PowerManager.WakeLock wakeLock;

	private static void innerUpdateForgroundState() {
		boolean isForground = false;
		Context ctx = App.getInstance().getApplicationContext();
		ActivityManager am = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		String pkgName = ctx.getPackageName();
	
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// Without a process list, the foreground state is left unchanged.
		if (processes == null) {
			KwDebug.classicAssert(false);
			return;
		}
		// Only the process named after the package is considered; if none matches, IS_FORGROUND
		// keeps its old value.
		for (ActivityManager.RunningAppProcessInfo appProcess : processes) {
			if (appProcess.processName.equals(pkgName)) {
				if (forceForground) {
					isForground = true;
				} else {
					if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						isForground = true;
					} 
				}
				// A visible lock screen always counts as background
				if (KwExceptionHandler.lockScreenVisible)
					isForground = false;
				// Observers hear only transitions, so repeated scans with the same outcome send
				// nothing.
				if (IS_FORGROUND != isForground) {
					IS_FORGROUND = isForground;
					if (IS_FORGROUND) {
						MessageManager.getInstance().asyncNotify(
								MessageID.OBSERVER_APP,
								new MessageManager.Caller<IAppObserver>() {
									@Override
									public void call() {
										ob.IAppObserver_OnForground();
									}
								});
					} else {
						MessageManager.getInstance().asyncNotify(
								MessageID.OBSERVER_APP,
								new MessageManager.Caller<IAppObserver>() {
									@Override
									public void call() {
										ob.IAppObserver_OnBackground();
									}
								});
					}
				}
				break;
			}
		}
	}

	private AppInfo() {
	}

	private static String getVersionCode() {
		Context ctx = App.getInstance().getApplicationContext();
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			return pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "0.0.0.0";
		}
	}

	private static boolean isBuildIn() {
		Context ctx = App.getInstance().getApplicationContext();
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			// A preinstalled system app, or one updated over the system image, counts as built in;
			// any lookup failure yields false.
			if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
					|| (pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
				return true;
			else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static void readMetaData() {
		Context ctx = App.getInstance().getApplicationContext();
		ApplicationInfo ai = null;
		try {
			ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			// On failure every meta-data field keeps its prior value.
			KwDebug.classicAssert(false);
			return;
		}
		IS_DEBUG = (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		// A non-debuggable build is still treated as debug when the marker file kwdebug.zhp exists
		// at the external storage root.
		if (!IS_DEBUG) {
			boolean isExist = FileUtils.isExist(DirUtils.getDirectory(DirUtils.DIR_ROOT) + "/kwdebug.zhp");
			if (isExist) {
				IS_DEBUG = true;
			}
		}
		String installSrcSuffix = ai.metaData.getString("src");
		// With VERSION_NAME kwplayer_ar_8.5.2 and src meta-data abc, INSTALL_SOURCE becomes
		// kwplayer_ar_8.5.2_abc.apk; without src it is kwplayer_ar_8.5.2.apk.
		if (!TextUtils.isEmpty(installSrcSuffix)) {
			 INSTALL_SOURCE = VERSION_NAME + "_" + installSrcSuffix;
		 } else {
			 INSTALL_SOURCE = VERSION_NAME;
		 }
		 
		 INSTALL_SOURCE = INSTALL_SOURCE + ".apk";
		 INTERNAL_VERSION = ai.metaData.getInt("internalver");
		 IS_FORMAL = ai.metaData.getBoolean("formalpackage");
		 SVN_INFO = ai.metaData.getString("svninfo");
		 PACK_TIME = ai.metaData.getString("packtime");
	}
}
