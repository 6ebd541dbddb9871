/*
 * Builds the song list for the ringtone picker from one of three sources, chosen by the tab index
 * passed in the Bundle. The local source queries the external and internal audio stores for files
 * with supported extensions and keeps those still on disk. The online sources either run a keyword
 * search and parse its blank-line-separated key=value text, or download a category file and hand
 * it to FileDownloader for parsing. Every path wraps its songs in a single SearchReturnData, and
 * the result is null for an unknown tab.
 */
package cn.zenrevik.loader;

import android.app.Activity;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.URLUtil;

import cn.zenrevik.data.bean.SearchReturnData;
import cn.zenrevik.data.bean.Song;
import cn.zenrevik.ringmake.file.CheapSoundFile;
import cn.zenrevik.util.Constants;
import cn.zenrevik.util.KwRingtonHelper;
import cn.zenrevik.util.UMengUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class KwCustomRingtoneLoader extends BaseLoader<SearchReturnData> {
	private FileDownloader mFileDownloader;
	private String mUrl;
	private Activity mAct;
	private String mSearchName;
	private int mFragmentTabIndex;
	/**
	 * The last entry is the store's content URI in double quotes, so every row also carries a
	 * column naming the store it came from.
	 */
	private static final String[] INTERNAL_COLUMNS = new String[] {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.ALBUM,	
		MediaStore.Audio.Media.IS_RINGTONE,
		MediaStore.Audio.Media.IS_ALARM,
		MediaStore.Audio.Media.IS_NOTIFICATION,
		MediaStore.Audio.Media.IS_MUSIC,
		"\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""
	};
	private static final String[] EXTERNAL_COLUMNS = new String[] {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.IS_RINGTONE,
		MediaStore.Audio.Media.IS_ALARM,
		MediaStore.Audio.Media.IS_NOTIFICATION,
		MediaStore.Audio.Media.IS_MUSIC,
		"\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""
	};
	/**
	 * A missing "custom_frg_tab" key reads as 0, and a missing "name" leaves mSearchName null,
	 * which selects the category list on the online tab.
	 */
	public KwCustomRingtoneLoader(Activity act,Bundle b) {
		super(act);
		mAct = act;
		mFileDownloader = new FileDownloader();
		mUrl = b.getString("url");
		mFragmentTabIndex = b.getInt("custom_frg_tab");
		mSearchName = b.getString("name");
	}

	@Override
	public List<SearchReturnData> loadInBackground() {
		List<SearchReturnData> songArray = new ArrayList<SearchReturnData>();
    	if (mFragmentTabIndex == Constants.FRAGMENT_TAB_LOCAL) {
    		SearchReturnData data = new SearchReturnData();
    		data.ringList = searchLocalSong();
    		songArray.add(data);
    	} else if (mFragmentTabIndex == Constants.FRAGMENT_TAB_ONLINE) {
    		//联网搜索
            if(mSearchName != null) {
    			SearchReturnData data = searchOnlineSong(mSearchName);
			      // Reports whether the search produced at least one song.
			      UMengUtil.onMusicSearchEvent(data != null && data.ringList.size() > 0);
    			songArray.add(data);
    		} else {//分类列表
    			SearchReturnData data = new SearchReturnData();
    			data.ringList = downloadOnlineSong();
    			songArray.add(data);
    		}
    	} else {
    		// A tab that is neither local nor online yields null rather than an empty list.
    		songArray = null;
    	}
		return songArray;
	}

	private SearchReturnData searchOnlineSong(String name) {
		String response = null;
		SearchReturnData result = null; 
		try {
		    response = KwRingtonHelper.getSearch(name,0,Constants.PAGE_LENGTH);
		    // A null response from the helper is passed on, and it comes back as a result flagged
		    // as a network error.
		    result = splitSearchParams(response);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	private SearchReturnData splitSearchParams(String response) {
		try{
    		SearchReturnData data = new SearchReturnData();
			if(response != null) {
				 // This map is created once and cleared for each item, so a key missing from one
				 // item reads as null.
				 HashMap<String, String> response_map = new HashMap<String, String>();
				List<Song> ls = null;
				String[] res = response.split("\\r\\n\\r\\n");
				//获取items列表
				ls = new ArrayList<Song>();
				// The first block is a header, and its second line holds the total. For
				// "A=1\r\nTOTAL=57" this reads 57.
				data.totalCount = Integer.valueOf(res[0].split("\\r\\n")[1].split("=")[1]);
				for (int x = 1; x < res.length; x++) {
					if (!"".equals(res[x])) {
						String[] res_item = res[x].split("\\r\\n");
						Song m = new Song(false);
						response_map.clear();
						for (int y = 0; y < res_item.length; y++) {
							// Only the text between the first and second '=' is kept, so a value
							// that contains '=' is cut short.
							String[] temp = res_item[y].split("=");
							if (!"".equals(temp[0])) {
								if (temp.length == 1) { //没有value,可能只是空值
									response_map.put(temp[0], "");
								} else {
									response_map.put(temp[0], temp[1]);
								}
							}
						}
						m.mName = response_map.get("SONGNAME");
						m.mSinger = response_map.get("ARTIST");
						String music_id = response_map.get("MUSICRID");
						// Keeps the text after the first underscore, so "abc_123" becomes "123".
						// With no underscore, indexOf gives -1 and the whole id is kept.
						m.mMusicId = music_id.substring(music_id.indexOf('_') + 1);
						if (!TextUtils.isEmpty(response_map.get("DURATION")))
						   m.mDuration = new Integer(response_map.get("DURATION"));
						m.mRec = response_map.get("TAG");
						m.mFormat = response_map.get("FORMATS");
						ls.add(m);
					}
				}
				data.ringList = ls;
			}else{
				data.isNetError=true;
			}
			return data;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	private List<Song> downloadOnlineSong() {
		List<Song> songs = null;
	    if (URLUtil.isNetworkUrl(mUrl)) {
	    	String url = mUrl;
	    	if(mSearchName != null){//搜索网络铃声
	    		try {
					// Adding the name changes mUrl itself, so the name also becomes part of the
					// saved file name below.
					mUrl = mUrl + new String(mSearchName.getBytes("GBK"));
		    		url = URLEncoder.encode(mUrl);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
	    	}
			String savePath = mUrl.substring(mUrl.lastIndexOf(File.separator));
			savePath = mAct.getFilesDir().getAbsolutePath()+savePath;
			if(mFileDownloader.download(url, savePath)){
				songs = mFileDownloader.parseSearchResault(savePath);
			}
		}
	    return songs;
	}
	
	private List<Song> searchLocalSong() {
		// An empty filter adds no title, artist or album condition, so every supported audio file
		// matches.
		Cursor c = createCursor("");			
		List<Song> ls = null;
		if(c != null && c.moveToFirst()) {
			ls = new ArrayList<Song>();
			do {
				Song song = new Song(true);
				song.mName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
				song.mPath = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
				File file = new File(song.mPath);
				// Rows whose file no longer exists on disk are skipped.
				if(file.exists()){
					ls.add(song);
				}
			} while(c.moveToNext());
			// Groups songs by parent folder. Collections.sort is stable, so within a folder the
			// rows keep cursor order: external store first, then each store's default sort.
			Collections.sort(ls, new Comparator<Song>(){
				@Override
				public int compare(Song lhs, Song rhs) {
					String Lpath=new File(lhs.mPath).getParent();
					String Rpath=new File(rhs.mPath).getParent();
					int i=Lpath.compareTo(Rpath);
					return i<0?-1:i>0?1:0;
				}
			});
		}
		return ls;
	}
		
	private Cursor createCursor(String mFilter) {
    	ArrayList<String> selectionArgs = new ArrayList<String>();
    	StringBuffer where = new StringBuffer();
    	for (String ext : CheapSoundFile.getSupportedExtensions()) {
    		selectionArgs.add("%."+ext);
    		// Skips the " OR " before the first clause, because the buffer is still empty at that
    		// point.
    		if (where.length() >1) {
    			where.append(" OR ");
    		}
    		where.append("(_DATA LIKE ?)");
    	}
    	// With extensions mp3 and wav this gives "((_DATA LIKE ?) OR (_DATA LIKE ?)) AND (_DATA
    	// NOT LIKE ?)". The arguments must keep the same order as the placeholders: extensions,
    	// then the exclusion, then the three filter values.
    	String selectWhere ="(" + where.toString() + ")" + " AND " + "(_DATA NOT LIKE ?)";
    	selectionArgs.add("%espeak-data/scratch%");

    	if (mFilter != null && mFilter.length() > 0) {
    		String filterstring = "%" + mFilter + "%";
    		selectWhere = "("+selectWhere+" AND " + 
    			"((" + MediaStore.Audio.Media.TITLE + " LIKE ?)"	+
    			" OR (" + MediaStore.Audio.Media.ARTIST + " LIKE ?)"	+
    			" OR (" + MediaStore.Audio.Media.ALBUM + " LIKE ?)" + "))";
    		
    		selectionArgs.add(filterstring);
    		selectionArgs.add(filterstring);
    		selectionArgs.add(filterstring);
    	}
    	// The external rows come before the internal rows, and each query gets its own copy of the
    	// argument array.
    	Cursor c = new MergeCursor(new Cursor[] {
    		getExternalAudioCursor(selectWhere, selectionArgs.toArray(new String[0])),
    		getInternalAudioCursor(selectWhere, selectionArgs.toArray(new String[0]))
    	});
        return c;
    }

    private Cursor getInternalAudioCursor(String where, String[] whereArgs) {
        // managedQuery ties the cursor's lifecycle to the activity, so this loader does not close
        // it.
        return mAct.managedQuery(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
        		INTERNAL_COLUMNS,
        		where,
        		whereArgs,
        		MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }

    private Cursor getExternalAudioCursor(String where, String[] whereArgs) {
        return mAct.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        		EXTERNAL_COLUMNS,
        		where,
        		whereArgs,
        		MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }
}
