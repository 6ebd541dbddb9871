/*
 * Shared constants with no state or logic: display labels, JSON and bundle keys, request URL
 * prefixes, stored setting values, error codes, service command codes, push launch codes, tab
 * indices and loader IDs.
 */
package cn.zenrevik.util;

public class Constants {
	
	public final static String UNKNOWN_ARTIST = "未知歌手";
	public final static String UNKNOWN_SONG = "未知歌曲";
	public final static String UNKNOWN_ALBUM = "未知专辑";
	
	
	public final static String KEY = "key";
	public final static String TOP_WEEK_DOWNLOAD = "周下载排行";
	public final static String TOP_WEEK_LISENER = "周试听排行";
	
	public final static String CONF_COPYRIGHT = "copyright";
	public final static String CONF_SHORTCUT = "shortcut";

	
	public static final String HOST_BASE_MP3 = "mp3base";
	public static final String HOST_BASE_AAC = "aacbase";
	public static final String FORMAT_MP3 = "mp3url";
	public static final String FORMAT_AAC = "aacurl";
	public static final String TOTAL = "total";
	public static final String SEARCH_NAME = "name";
	public static final String DOWNLOAD_URL = "url";
	public static final String DIR_ID = "id";
	public static final String PAGE_NUM = "page";
	public static final String DOWNLOAD_SONG = "song";
	/**
	 * Number of items requested per page.
	 */
	public static final int PAGE_LENGTH = 50;
	/**
	 * The download prefix ends with an open rid parameter and the search prefix with an open all
	 * parameter, so callers append the resource id or the search text.
	 */
	public static final String HOST_DOWNLOAD_MP3 = "http://anti.music.example/anti.s?format=mp3&response=url&type=convert_url2&rid=";
	public static final String HOST_SEARCH_MUSIC = "http://mobi.music.example/mobi.s?usert=&prod=&source=&type=music&all=";
	public static final String ACTION_SEARCH_MUSIC = "con.kuwo.ringtone.search.music";
	/**
	 * String forms in which boolean settings are stored.
	 */
	public static final String SETTING_BOOLEAN_STRINGVALUE_TRUE = "yes";
	public static final String SETTING_BOOLEAN_STRINGVALUE_FALSE = "no";
	public static final String CREATED_SHORCUT = "created_shortcut";
	public static final int ERROR_TYPE_NET = 1;
	public static final int ERROR_TYPE_SPACE = 2;
	public static final int ERROR_TYPE_UNKOWN = 3;
	public static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	public static final String EXTRA_SHORTCUT_DUPLICATE = "duplicate";
	/**
	 * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000, well inside int range.
	 */
	public static final int CACHE_FILE_OUT_TIME = 24*3600*1000;
	public static final String START_SERVICE_TYPE = "type";
	public static final String COPYRIGHT_KEY = "hascopyright";
	public static final String WX_APP_ID = "YOUR_WX_APP_ID";
	/**
	 * Values of the push payload's key field; CustomPushReceiver opens a special detail list for
	 * 10 and a week top list for 20 and ignores other values.
	 */
	public static final int KEY_LAUNCH_SUBJECT = 10;
	public static final int KEY_LAUNCH_TOP = 20;
	public static final int KEY_LAUNCH_TOP_DOWNLOADED = 21;
	
	/**
	 * These equal the JSON field names read from push payloads.
	 */
	public static final String KEY_PARAMS_ID = "id";
	public static final String KEY_PARAMS_INFO = "info";
	public static final String KEY_PARAMS_TITLE = "title";
	public static final String KEY_PARAMS_NAME = "name";
	public static final String KEY_PARAMS_TYPE = "type";
	public static final String KEY_PARAMS_KEY = "key";
	/**
	 * Command codes carried under START_SERVICE_TYPE.
	 */
	public static final int START_SERVICE_DOWNLOAD = 11;
	public static final int START_SERVICE_CANCEL = 22;
	public final static int KEY_LAUNCH_TOP_LISTENER = 22;
	
	
	public static final int FIND_TOP_MAX_NUM = 3;
	public static final int FRAGMENT_TAB_ONLINE = 0;
	public static final int FRAGMENT_TAB_LOCAL = 1;
	public static final String CUSTOM_FRAGMENT_TAB = "custom_frg_tab";
	
	/**
	 * Distinct IDs so each loader is tracked separately.
	 */
	public static final int LOADER_ID_RINGTONE = 333;
	public static final int LOADER_ID_SPECIAL = 444;
	public static final int LOADER_ID_CUSTOM = 555;
	public static final int START_SERVICE_LISTEN = 33;
	public static final String CUSTOM_RINGTONE_PATH = "path";
	public static final String CUSTOM_RINGTONE_NAME = "name";
}
