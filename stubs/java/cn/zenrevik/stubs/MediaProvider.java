/*
 * Stand-in for Android's media provider (authority "media"): the audio tables of
 * MediaStore.Audio.Media for the volumes internal and external, in an SQLite database in memory.
 */
package cn.zenrevik.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaProvider extends ContentProvider {
	private static final int AUDIO = 1;
	private static final int AUDIO_ID = 2;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("media", "*/audio/media", AUDIO);
		MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
	}

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		for (String volume : new String[] { "internal", "external" }) {
			mDb.execSQL("CREATE TABLE audio_" + volume + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
					+ " title TEXT, title_key TEXT, artist TEXT, album TEXT, duration INTEGER, _size INTEGER,"
					+ " mime_type TEXT, is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
					+ " is_alarm INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0)");
		}
		return true;
	}

	/**
	 * A projection item in double quotes is a string literal (KwCustomRingtoneLoader sends the
	 * table's URI so); it is bound as a parameter, ahead of the selection's.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> args = new ArrayList<String>();
		String[] columns = projection == null ? null : projection.clone();
		for (int i = 0; columns != null && i < columns.length; i++) {
			if (columns[i].startsWith("\"")) {
				args.add(columns[i].substring(1, columns[i].length() - 1));
				columns[i] = "?";
			}
		}
		args.addAll(Arrays.asList(args(uri, selectionArgs)));
		return mDb.query(table(uri), columns, where(uri, selection), args.toArray(new String[0]), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDb.insert(table(uri), null, withTitleKey(values));
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDb.update(table(uri), withTitleKey(values), where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDb.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
	}

	/** A row's mime_type (audio/mpeg when it has none); null for a row that does not exist. */
	@Override
	public String getType(Uri uri) {
		if (MATCHER.match(uri) != AUDIO_ID) {
			return "vnd.android.cursor.dir/audio";
		}
		Cursor c = query(uri, new String[] { "mime_type" }, null, null, null);
		try {
			return !c.moveToFirst() ? null : c.isNull(0) ? "audio/mpeg" : c.getString(0);
		} finally {
			c.close();
		}
	}

	/** Opens the row's _data file. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (MATCHER.match(uri) != AUDIO_ID) {
			throw new FileNotFoundException(uri.toString());
		}
		Cursor c = query(uri, new String[] { "_data" }, null, null, null);
		try {
			if (!c.moveToFirst() || c.isNull(0)) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
		} finally {
			c.close();
		}
	}

	/** The table of the URI's volume, internal or external. */
	private static String table(Uri uri) {
		if (MATCHER.match(uri) == UriMatcher.NO_MATCH || !uri.getPathSegments().get(0).matches("internal|external")) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return "audio_" + uri.getPathSegments().get(0);
	}

	/** A row URI adds its _id to the selection. */
	private static String where(Uri uri, String selection) {
		if (MATCHER.match(uri) != AUDIO_ID) {
			return selection;
		}
		return selection == null || selection.isEmpty() ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		if (MATCHER.match(uri) == AUDIO_ID) {
			args.add(uri.getLastPathSegment());
		}
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}
		return args.toArray(new String[0]);
	}

	/** title_key, the column of MediaStore.Audio.Media.DEFAULT_SORT_ORDER, follows title. */
	private static ContentValues withTitleKey(ContentValues values) {
		ContentValues v = new ContentValues(values);
		if (v.containsKey("title")) {
			// On Android the media provider stores a collation key from MediaStore.Audio.keyFor in
			// title_key, not the raw title; this stub copies the title, so sorting by title_key is
			// plain title order.
			v.put("title_key", v.getAsString("title"));
		}
		return v;
	}
}
