/*
 * Maps directory IDs to absolute paths, mostly fixed folders under the external storage root
 * captured at class load, and creates such a folder when it does not exist yet. The external SD
 * card path is instead read once from the system vold.fstab file and cached, and the playlist ID
 * resolves to the app's database path.
 */
package cn.zenrevik.util;

import android.content.Context;
import android.os.Environment;

import cn.zenrevik.kwringtone.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class DirUtils {
	public static final int DIR_ROOT = 0;
	public static final int KWDIR_HOME = 1;
	public static final int KWDIR_DOWNLOAD = 2;
	public static final int KWDIR_CACHE = 3;
	public static final int KWDIR_LYRIC = 4;
	public static final int KWDIR_PLAYLISTS = 5;
	public static final int SYSTEM_RINGTONE = 6;
	public static final int KWDIR_PLAYCACHE = 7;
	public static final int KWDIR_CRASH = 8;
	public static final int EXTERNAL_SD_PATH = 9;
	public static final int CUSTOM_RINGTONE = 10;
	public static final int KWDIR_SONG = 11;
	
	
	
	private static String HOME_PATH = "/KwRingtone/";	
	private static String AUDIO_PATH = "/Audio/";
	private static String BasePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	private static String SdPath = null;
	private static File VOLD_FSTAB = new File(Environment.getRootDirectory()
			.getAbsoluteFile() + File.separator + "etc"+File.separator+"vold.fstab");
	private static ArrayList<String> cache = new ArrayList<String>();

	/*
	 * Collects the "dev_mount" lines of the system vold.fstab file.
	 */
	private static void initVoldFstabToCache() throws IOException {
		// Cleared first so a repeated read does not duplicate entries.
		cache.clear();
		BufferedReader br = new BufferedReader(new FileReader(
				VOLD_FSTAB));
		String tmp;
		while ((tmp = br.readLine()) != null) {
			if (tmp.startsWith("dev_mount"))
				cache.add(tmp);
		}
		br.close();
		cache.trimToSize();
	}

	public static String getDirectory(int dirID) {
		// An unknown ID leaves this empty, and an empty string is returned.
		String dirPath = "";
		switch(dirID)
		{
		case DIR_ROOT:
			dirPath = BasePath;
			break;
		case KWDIR_HOME:
			dirPath = BasePath + HOME_PATH;
			break;
		case KWDIR_DOWNLOAD:
			dirPath = BasePath + HOME_PATH + "Ringtone/";
			break;
		case KWDIR_CACHE:
			dirPath = BasePath + HOME_PATH + "Cache/";
			break;
		case KWDIR_LYRIC:
			dirPath = BasePath + HOME_PATH + "Lyrics/";
			break;
		case KWDIR_PLAYLISTS:
			Context context = App.getInstance().getApplicationContext();
			File dbf = context.getDatabasePath("playlist");
			dirPath = dbf.getPath();
			break;
		case SYSTEM_RINGTONE:
			dirPath = BasePath + AUDIO_PATH + "Ringtone/";
			break;
		case KWDIR_PLAYCACHE:
			dirPath = BasePath + HOME_PATH + "playcache/";
			break;
		case KWDIR_SONG:
			dirPath = BasePath + HOME_PATH + "Song/";
			break;
		case KWDIR_CRASH:
			dirPath = BasePath + HOME_PATH + "crash/";
			break;
		case CUSTOM_RINGTONE:
			dirPath = BasePath + HOME_PATH + "Custom";
			break;
		case EXTERNAL_SD_PATH:
			if (SdPath == null) {
				// Set to empty before reading, so a failed or unmatched read is cached too and the
				// file is not read again.
				SdPath = "";
				try {
					initVoldFstabToCache();
				} catch (IOException e) {
					e.printStackTrace();
					return SdPath;
				}
				// The mount point of the second dev_mount entry is taken as the external SD card
				if (cache.size() > 1) {
					String sdinfo = cache.get(1);
					// Fields are tab separated and index 2 is the mount point, e.g. dev_mount,
					// sdcard, /mnt/sdcard gives /mnt/sdcard; fewer than three fields leave the
					// path empty.
					String[] sinfo = sdinfo.split("\t");
					if (sinfo.length > 2) {
						SdPath = sinfo[2];
					}
				}
			}
			// Returns before the mkdirs step below, so this path is never created here.
			return SdPath;
		}
		File dir = new File(dirPath);
		// mkdirs also creates missing parents; its result is not checked, so the path is returned
		// even if creation fails.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dirPath;
	}
}
