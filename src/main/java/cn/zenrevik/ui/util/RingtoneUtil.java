/*
 * Builds Ringtone lists from MediaStore. The public getRingList maps a RingtoneManager type to an
 * internal-storage query on the matching IS_ flag. getCustomRingList queries external ringtones,
 * keeps existing files under the custom directory, marks them Custom and sorts them newest first.
 * Both go through the private getRingList, which builds System-typed Ringtones; getCurRing
 * resolves the current default URI on its own.
 */
package cn.zenrevik.ui.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.kwringtone.App;
import cn.zenrevik.util.DirUtils;
import cn.zenrevik.util.log.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RingtoneUtil {
	private static final String TAG = "RingtoneUtil";

	/**
	 * 获取系统的铃声列表
	 * @param type RingtoneManager.TYPE_RINGTONE等
	 */
	public static List<Ringtone> getRingList(int type) {
		List<Ringtone> list=null;
		switch(type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			list= getRingList(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, MediaStore.Audio.Media.IS_RINGTONE);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			list= getRingList(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, MediaStore.Audio.Media.IS_NOTIFICATION);
			break;
		case RingtoneManager.TYPE_ALARM:
			list=getRingList(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, MediaStore.Audio.Media.IS_ALARM);
            break;
		// An unrecognized type returns null, not an empty list.
		default:
			break;
		}
		return list;
	}
	/**
	 * 获取本地自制铃声
	 */
	public static List<Ringtone> getCustomRingList()
	{
		List<Ringtone> customRing=new ArrayList<>();
		List<Ringtone> list= getRingList(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.IS_RINGTONE);
		// Null means the query produced no cursor; the caller gets an empty list instead.
		if(list==null)
		{
			return customRing;
		}
		for (Ringtone ringtone : list) {
			String dir = DirUtils.getDirectory(DirUtils.CUSTOM_RINGTONE);
			// This is a substring match, so any path containing the custom directory qualifies.
			// The entry's type is then rewritten from System to Custom.
			if (ringtone.Url.contains(dir)) {
				// 当文件存在时才列入列表中
				if(new File(ringtone.Url).exists()){
					ringtone.Type=Ringtone.RingType.Custom;
					customRing.add(ringtone);
				}
			}
		}
		// Sorts in descending order of modification time: lt=100 and rt=200 gives 1, placing lhs
		// after rhs, so newer files come first.
		Collections.sort(customRing, new Comparator<Ringtone>() {
			@Override
			public int compare(Ringtone lhs, Ringtone rhs) {
				long lt = new File(lhs.Url).lastModified();
				long rt = new File(rhs.Url).lastModified();
				if (lt < rt) {
					return 1;
				} else if (lt > rt) {
					return -1;
				} else {
					return 0;
				}
			}
		});
		return customRing;
	}
	/**
	 * 获取默认的当前铃声，如果未设置则为静音
	 * 
	 * @param type
	 *            RingtoneManager.TYPE_RINGTONE等
	 * @return Ringtone 铃声
	 */
	public static Ringtone getCurRing(int type) {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(App.getInstance(), type);
		Cursor cursor;
		// The name "静音" (silent) stays if no default URI is set, the cursor is null or empty, or
		// the query throws SQLiteException. Artist and Url then remain unset.
		Ringtone ring = new Ringtone();
		ring.Name = "静音";
		if (uri != null) {
			try {
				ContentResolver cr = App.getInstance().getContentResolver();
				cursor = cr.query(uri, new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA }, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						ring.Name = cursor.getString(0);
						ring.Artist = cursor.getString(1);
						ring.Url = cursor.getString(2);
					}
					cursor.close();
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
		return ring;
	}

	/**
	 * 获取指定条件的铃声
	 * 
	 * @param uri
	 *            MediaStore.Audio.Media.INTERNAL_CONTENT_URI等
	 * @param typeFiled
	 *            MediaStore.Audio.Media.IS_RINGTONE等
	 */
	private static List<Ringtone> getRingList(Uri uri, String typeFiled) {
		ContentResolver cr = App.getInstance().getContentResolver();
		final List<Ringtone> ringList = new ArrayList<Ringtone>();
		final String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATA, };
		Cursor playlistCursor = null;
		try {
			// Selects rows whose flag column equals "1", ordered by ascending _ID.
			playlistCursor = cr.query(uri, projection, typeFiled + " == ?", new String[] { "1" }, MediaStore.Audio.Media._ID + " asc");
			if (null == playlistCursor) {
				AppLog.e(TAG, "Found no playlists.");
				// Null signals that there was no cursor, as distinct from an empty list when no
				// rows match.
				return null;
			}

			int typeID = playlistCursor.getColumnIndex(MediaStore.Audio.Media._ID);
			int typeName = playlistCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
			int typeArtist = playlistCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
			int typeDuration = playlistCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
			int typeSize = playlistCursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
			int typeUrl = playlistCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
			// On an empty cursor, isAfterLast is true right away, so the loop is skipped and an
			// empty list returns.
			playlistCursor.moveToFirst();
			while (!playlistCursor.isAfterLast()) {
				Ringtone ring = new Ringtone();
				ring.Type = Ringtone.RingType.System;
				ring.ID = Integer.parseInt((playlistCursor.getString(typeID)));
				ring.Name = playlistCursor.getString(typeName);
				ring.Artist = playlistCursor.getString(typeArtist);
				// Milliseconds are rounded up to whole seconds: 2500 ms gives 2.5, then 3.
				ring.Duration = (int) Math.ceil(playlistCursor.getInt(typeDuration) / 1000d);
				ring.FileSize = playlistCursor.getLong(typeSize);
				ring.Url = playlistCursor.getString(typeUrl);
				ringList.add(ring);
				playlistCursor.moveToNext();
			}
			return ringList;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed on the normal path and on the exception path.
			if (playlistCursor != null) {
				playlistCursor.close();
			}
		}
		return ringList;
	}

}
