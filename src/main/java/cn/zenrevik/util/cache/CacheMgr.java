/*
 * cache writes the value to category/key and moves the file's modified time into the future.
 * isOutOfTime compares that time with now. read and readBytes return the bytes whatever the time.
 */
package cn.zenrevik.util.cache;

import cn.zenrevik.util.DirUtils;
import cn.zenrevik.util.log.AppLog;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Entries are files under the cache directory, one folder per category. An entry lives
 * (seconds x count) seconds from when it was cached; its file's modified time holds that end.
 */
public class CacheMgr {
	private static final CacheMgr instance = new CacheMgr();

	public static CacheMgr getInstance() {
		return instance;
	}

	public void cache(String category, int seconds, int count, String key, String value) {
		try {
			// Text is stored as UTF-8, matching what read decodes.
			cache(category, seconds, count, key, value.getBytes("UTF-8"));
		} catch (IOException e) {
			AppLog.printStackTrace(e);
		}
	}

	public void cache(String category, int seconds, int count, String key, byte[] value) {
		File file = getFile(category, key);
		try {
			FileUtils.writeByteArrayToFile(file, value);
			// For example, seconds 3600 and count 24 set it 86,400,000 ms ahead; the long cast
			// keeps that product from overflowing int.
			file.setLastModified(System.currentTimeMillis() + (long) seconds * count * 1000);
		} catch (IOException e) {
			AppLog.printStackTrace(e);
		}
	}

	public boolean isOutOfTime(String category, String key) {
		File file = getFile(category, key);
		// A missing file counts as out of time.
		return !file.exists() || file.lastModified() < System.currentTimeMillis();
	}

	public String read(String category, String key) {
		byte[] data = readBytes(category, key);
		try {
			return data == null ? null : new String(data, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public byte[] readBytes(String category, String key) {
		File file = getFile(category, key);
		try {
			return file.exists() ? FileUtils.readFileToByteArray(file) : null;
		} catch (IOException e) {
			AppLog.printStackTrace(e);
			return null;
		}
	}

	private File getFile(String category, String key) {
		// The category is appended straight to the cache directory string.
		return new File(DirUtils.getDirectory(DirUtils.KWDIR_CACHE) + category, key);
	}
}
