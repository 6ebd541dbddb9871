/*
 * Sets a local or downloaded audio file as the system default ringtone, notification or alarm
 * sound, downloading it first when it is missing. The public setRingtone passes to
 * setLocalRingtone, which gets the file path from the download manager; if the file is absent,
 * downLoadRingtone fetches it asynchronously and continues in setRingAfterDownload on success.
 * setRingAfterDownload copies the file into the system ringtone directory, and the private
 * setRingtone adds or updates its MediaStore audio row and points RingtoneManager and
 * Settings.System at that row's URI. Static fields keep the previous default URI and the last type
 * so revertRingTone can restore it once after a set.
 */
package cn.zenrevik.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;

import cn.zenrevik.core.modulemgr.ModMgr;
import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.util.DirUtils;
import cn.zenrevik.util.FileUtils;
import cn.zenrevik.util.KwRingtonHelper;
import cn.zenrevik.util.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import org.apache.http.Header;

/**
 * 铃声管理者
 */
public class KwRingtoneManager
{

    // 上一次的通知铃声
    private static Uri last_notification;
    // 上一次的来电铃声
    private static Uri last_ringtone;
    // 上一次铃声类型
    private static int last_ring_type = -1;
    // 是否允许恢复到原始状态
    public static boolean is_restorable = false;

    /**
     * 设置指定铃声
     * 
     * @param mContext
     * @param music
     * @param ring_type
     *            {@link RingtoneManager#TYPE_RINGTONE}等
     * @return
     */
    public static int setRingtone(Context mContext, Ringtone music,
	    int ring_type)
    {
	// A null ringtone returns -1 without touching any saved state.
	if (music == null)
	{
	    return -1;
	}
	// The result is 0 when the ringtone was set or a download was started, and -1 otherwise.
	return setLocalRingtone(mContext, music, ring_type);

    }

    /**
     * 恢复铃声
     * 
     * @param mContext
     * @return
     */
    public static int revertRingTone(Context mContext)
    {
	// Acts only after setRingAfterDownload has set is_restorable; otherwise nothing changes and 0
	// is returned.
	if (is_restorable)
	{
	    if (last_ringtone != null)
	    {
		// The saved URI is written back under last_ring_type, the type used by the most recent
		// set.
		RingtoneManager.setActualDefaultRingtoneUri(mContext,
			last_ring_type, last_ringtone);
	    }
	    if (last_notification != null)
	    {
		RingtoneManager.setActualDefaultRingtoneUri(mContext,
			last_ring_type, last_notification);
		Settings.System.putString(mContext.getContentResolver(),
			Settings.System.NOTIFICATION_SOUND,
			last_notification.toString());
	    }
	    // Clearing the flag makes a second revert without a new set do nothing.
	    is_restorable = false;
	}
	// Returns 0 whether or not anything was restored.
	return 0;
    }

    /**
     * 下载铃声文件
     * 
     * @param mContext
     * @param filePath
     * @param music
     * @param ring_type
     */
    private static void downLoadRingtone(final Context mContext,
	    final String filePath, final Ringtone music, final int ring_type)
    {

	// When offline, only a toast is shown and nothing is set, although setLocalRingtone has
	// already returned 0.
	if (KwRingtonHelper.isNetworkAvaliable())
	{
	    ToastUtil.show(music.Name + "开始下载");
	    AsyncHttpClient mCurTask = new AsyncHttpClient();
	    // The handler saves the response body to filePath; the callbacks run later, so
	    // setRingAfterDownload's return value is dropped here.
	    mCurTask.get(music.Url, new FileAsyncHttpResponseHandler(new File(
		    filePath))
	    {
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable,
			File file)
		{
		    ToastUtil.show("铃声下载失败，您的铃声设置未能生效");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, File file)
		{
		    // On success, the ringtone is recorded in the download manager's cache before it is
		    // set.
		    ModMgr.getDownloadMgr().updateDownloadedCache(music);
		    // A fresh File for the same path, so its length reflects the downloaded content.
		    File dsFile = new File(filePath);
		    setRingAfterDownload(mContext, filePath, music, dsFile,
			    ring_type);

		}
	    });

	}
	else
	{
	    ToastUtil.show("当前网络不通，请稍后重试");
	}

    }

    /**
     * 下载铃声后，设置铃声
     * 
     * @param mContext
     * @param filePath
     * @param music
     * @param dsFile
     * @param ring_type
     */
    private static int setRingAfterDownload(Context mContext, String filePath,
	    Ringtone music, File dsFile, int ring_type)
    {
	// flag stays false unless both the copy and the MediaStore registration succeed.
	boolean flag = false;
	// The bare file name is appended to the system ringtone directory, so the copy keeps the
	// source file's name.
	String filename = FileUtils.getFileNameByPath(filePath);
	// 6 为铃声目录
	String ringpath = DirUtils.getDirectory(DirUtils.SYSTEM_RINGTONE) + filename;
	// A copy failure writes no media row and changes no default.
	if (!FileUtils.fileCopy(filePath, ringpath))
	{
	    ToastUtil.showDebug("铃声文件拷贝失败");
	}
	else
	{
	    // The row points at the copied file, but its size comes from the source dsFile; format is
	    // fixed, giving MIME type "audio/mp3".
	    flag = setRingtone(mContext, "mp3", ringpath, music.Name,
		    dsFile.length(), music.Artist, ring_type);
	}
	// These run on failure too, so any attempt that gets this far arms revertRingTone.
	last_ring_type = ring_type;
	is_restorable = true;
	showSettingState(ring_type, flag);
	// Maps the boolean onto the 0 / -1 convention of the public methods.
	return flag ? 0 : -1;
    }

    /**
     * 设置本地铃声
     * 
     * @param mContext
     * @param music
     * @param ring_type
     * @return 0)表示文件不存在而下载或设置成功 -1)失败
     */
    public static int setLocalRingtone(final Context mContext, Ringtone music,
	    int ring_type)
    {
	// A null or empty path returns -1 before any saved URI is cleared.
	String filePath = ModMgr.getDownloadMgr().getRingtonePath(music);
	if (TextUtils.isEmpty(filePath))
	{
	    return -1;
	}
	// Clears the saved URIs so a revert cannot restore values from an earlier call; last_ringtone
	// is captured again in the private setRingtone.
	last_notification = null;
	last_ringtone = null;
	File dsFile = new File(filePath);
	if (!dsFile.exists())
	{
	    // The download runs asynchronously, so 0 is returned at once, before it is known whether
	    // setting will succeed.
	    downLoadRingtone(mContext, filePath, music, ring_type);

	    return 0;
	}

	// A file that already exists and is not a Custom ringtone is recorded in the download cache;
	// Custom ones are skipped.
	if (music.Type != Ringtone.RingType.Custom)
	{
	    ModMgr.getDownloadMgr().updateDownloadedCache(music);
	}

	return setRingAfterDownload(mContext, filePath, music, dsFile, ring_type);
    }

    /**
     * 设置铃声
     * 
     * @param format
     * @param filePath
     * @param ringName
     * @param fileSize
     * @param artist
     * @param ringType
     * @return
     */
    private static boolean setRingtone(Context mContext, String format,
	    String filePath, String ringName, long fileSize, String artist,
	    int ringType)
    {
	// The row gets MIME type, path, title, size, artist and IS_MUSIC, plus the flag for ringType;
	// TYPE_ALL sets all three flags and unknown types set none.
	ContentValues values = new ContentValues();
	String mimeType = "audio/" + format;
	values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
	values.put(MediaStore.MediaColumns.DATA, filePath);
	values.put(MediaStore.MediaColumns.TITLE, ringName);
	values.put(MediaStore.MediaColumns.SIZE, fileSize);
	values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
	values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);
	switch (ringType)
	{
	case RingtoneManager.TYPE_RINGTONE:
	    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
		    true);
	    break;
	case RingtoneManager.TYPE_NOTIFICATION:
	    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
		    true);
	    break;
	case RingtoneManager.TYPE_ALARM:
	    values.put(MediaStore.Audio.AudioColumns.IS_ALARM,
		    true);
	    break;
	case RingtoneManager.TYPE_ALL:
	    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
		    true);
	    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
		    true);
	    values.put(MediaStore.Audio.AudioColumns.IS_ALARM,
		    true);
	    break;
	default:
	    break;
	}
	Uri newUri = null;
	// Chooses the internal or external audio table from the path; a null result means no row can
	// be written, so false is returned.
	Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(filePath);
	if (contentUri == null)
	{
	    return false;
	}
	try
	{
	    ContentResolver mResolver = mContext.getContentResolver();
	    String selArgs[] =
	    { filePath };
	    // Looks for an existing row with the same path so it is updated in place rather than
	    // duplicated.
	    Cursor datcursor = mResolver.query(contentUri, null,
		    MediaStore.MediaColumns.DATA + "=?", selArgs, null);
	    try
	    {
		if ((datcursor != null) && datcursor.moveToFirst()
			&& datcursor.getCount() > 0)
		{
		    // The query uses a full projection, and column 0 is read as the row id; for example,
		    // id "42" gives contentUri with "/42" appended.
		    String id = datcursor.getString(0);
		    mResolver.update(contentUri, values,
			    MediaStore.MediaColumns.DATA + "=?", selArgs);
		    newUri = ContentUris.withAppendedId(contentUri,
			    Long.valueOf(id));
		}
		else
		{
		    // When no row matched, any row with this path is deleted before the insert, and the
		    // URI returned by insert becomes the new default.
		    mResolver.delete(contentUri, MediaStore.MediaColumns.DATA
			    + "=?", selArgs);
		    newUri = mResolver.insert(contentUri, values);
		}
	    }
	    finally
	    {
		// The finally block closes the cursor even when the update or insert throws.
		if (datcursor != null)
		{
		    datcursor.close();
		}
	    }
	    // A null URI from insert returns false before any default is changed.
	    if (newUri == null)
	    {
		return false;
	    }
	}
	catch (Exception e)
	{
	    // Any resolver exception returns false and leaves the defaults unchanged.
	    return false;
	}
	// The previous default is kept for revertRingTone; the new one is set through RingtoneManager
	// and then mirrored into the Settings.System keys below.
	last_ringtone = RingtoneManager.getActualDefaultRingtoneUri(mContext,
		ringType);
	RingtoneManager.setActualDefaultRingtoneUri(mContext, ringType, newUri);
	// TYPE_ALL writes the same URI to all three keys; any other unknown type writes no key.
	switch (ringType)
	{
	case RingtoneManager.TYPE_RINGTONE:
	    Settings.System.putString(mContext.getContentResolver(),
		    Settings.System.RINGTONE, newUri.toString());
	    break;
	case RingtoneManager.TYPE_NOTIFICATION:
	    Settings.System.putString(mContext.getContentResolver(),
		    Settings.System.NOTIFICATION_SOUND, newUri.toString());
	    break;
	case RingtoneManager.TYPE_ALARM:
	    Settings.System.putString(mContext.getContentResolver(),
		    Settings.System.ALARM_ALERT, newUri.toString());
	    break;
	case RingtoneManager.TYPE_ALL:
	    Settings.System.putString(mContext.getContentResolver(),
		    Settings.System.RINGTONE, newUri.toString());
	    Settings.System.putString(mContext.getContentResolver(),
		    Settings.System.ALARM_ALERT, newUri.toString());
	    Settings.System.putString(mContext.getContentResolver(),
		    Settings.System.NOTIFICATION_SOUND, newUri.toString());
	    break;
	default:
	    break;
	}
	return true;
    }

    /**
     * Toasts only on success and only for the three single types, so TYPE_ALL and failures show
     * nothing.
     */
    private static void showSettingState(int ring_type, boolean flag)
    {
	if (flag)
	{
	    switch (ring_type)
	    {
	    case RingtoneManager.TYPE_RINGTONE:
		ToastUtil.show("来电铃声设置成功");
		break;
	    case RingtoneManager.TYPE_NOTIFICATION:
		ToastUtil.show("通知铃声设置成功");
		break;
	    case RingtoneManager.TYPE_ALARM:
		ToastUtil.show("闹铃铃声设置成功");
		break;
	    default:
		break;
	    }
	}
    }

}
