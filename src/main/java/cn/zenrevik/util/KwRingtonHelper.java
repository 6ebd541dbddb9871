/*
 * Static helpers for the ringtone app, all of which reach Android services through
 * App.getInstance(). They cover connectivity checks, fragment navigation inside the main layout
 * with a back stack that goBack unwinds, boolean and string settings in one private preferences
 * file, stream and file reading, and storage and keyboard checks. Search flows from getSearch to
 * getUrl to getCommonParams: the plain query string is encrypted with KuwoDES under SECRET_KEY,
 * then Base64-encoded and URL-encoded onto a fixed prefix, and the reply is read as UTF-8 text.
 * getMP3Url fetches a song link in a separate, unencrypted request.
 */
package cn.zenrevik.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.inputmethod.InputMethodManager;

import cn.zenrevik.data.bean.RequestItem;
import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.data.player.RingtonePlayer;
import cn.zenrevik.kwringtone.App;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.CategoryFragment;
import cn.zenrevik.ui.TabItem;
import cn.zenrevik.ui.util.BaseSwipeTabFragment;
import cn.zenrevik.util.crypt.Base64Coder;
import cn.zenrevik.util.crypt.KuwoDES;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class KwRingtonHelper {
    /**
     * Every settings getter and setter below opens this same private preferences file, so a key
     * written by one is visible to all the others.
     */
    public static final String SETTINGS_PREFS_NAME = "KwPlayerHD_Settings";
    /**
     * readLeft reads in chunks of half this value (1024 bytes) and starts its output buffer at the
     * full 2048 bytes.
     */
    public static final int MAX_BUFFER_BYTES = 2048;
    
    public static boolean isNetworkAvaliable() {
        boolean b = false;
        // This is true only when an active network exists and reports itself connected. A missing
        // manager or no active network gives false.
        ConnectivityManager conMan = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan != null) {
            NetworkInfo netInfo = conMan.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                b = true;
            }
        }
        return b;
    }
    
    /**
     * 获取当前网络类型
     * @return
     */
	public static String getNetworkType() {
		// Unlike isNetworkAvaliable, this reports the active network's type name even if that
		// network is not connected. It returns null when there is no manager or no active network.
		String typeName= null;
		ConnectivityManager conMan = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMan != null) {
			NetworkInfo netInfo = conMan.getActiveNetworkInfo();
			if (netInfo != null) {
				typeName = netInfo.getTypeName();
			}
		}
		return typeName;
	}
    
    /**
     * This builds two tabs with the same category id and keyword; they differ only in the Hottest
     * or Latest sort type. It wraps them in a CategoryFragment and opens it with no tag, so
     * findFragmentByTag cannot locate it later.
     */
    public static void navitageToCategoryList(int categoryId, String categoryKw) {
        TabItem[] items = { new TabItem("最热", new RequestItem(RequestItem.FragmentType.RingtoneList, RequestItem.Type.Category, RequestItem.Type.Hottest, categoryId,
                categoryKw)),
                new TabItem("最新", new RequestItem(RequestItem.FragmentType.RingtoneList, RequestItem.Type.Category, RequestItem.Type.Latest, categoryId,
                        categoryKw)) };
        BaseSwipeTabFragment frag = CategoryFragment.newInstance(categoryKw, items, 0);
        navigateTo(frag);
    }
    
    public static Fragment findFragmentByTag(String tag) {
        // This returns null when the app has no fragment manager. Only fragments opened through
        // navigateTo(frag, tag) with a non-null tag can be found here.
        FragmentManager fm = App.getInstance().getFragmentManager();
        if (fm == null)
            return null;
        return fm.findFragmentByTag(tag);
    }
    
    
    
    public static void navigateTo(Fragment frag) {
        navigateTo(frag, null);
    }

    /**
     * If there is no fragment manager, this silently does nothing.
     */
    public static void navigateTo(Fragment frag, String tag) {
        FragmentManager fm = App.getInstance().getFragmentManager();
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();
			// The four animations apply in order to entering, exiting, pop-entering and
			// pop-exiting. Going back therefore slides the screens the opposite way.
			ft.setCustomAnimations(R.anim.umeng_fb_slide_in_from_right,
					R.anim.umeng_fb_slide_out_from_left,
					R.anim.umeng_fb_slide_in_from_left,
					R.anim.umeng_fb_slide_out_from_right);
            // replace removes whatever fragment main_layout currently holds. Without the
            // back-stack entry added next, that fragment could not be restored.
            ft.replace(R.id.main_layout, frag, tag);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    public static boolean goBack() {
        boolean exited = false;
        FragmentManager fm = App.getInstance().getFragmentManager();
        // Unlike the other helpers, this method does not check the fragment manager for null.
        int stackCount = fm.getBackStackEntryCount();
        if (stackCount > 0) {
            FragmentManager.BackStackEntry topEntry = fm.getBackStackEntryAt(stackCount - 1);
            // Popping the top entry by its id with the INCLUSIVE flag removes exactly that one
            // transaction. The previous screen comes back with the reverse animations.
            fm.popBackStack(topEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // 停止当前播放的铃声
            RingtonePlayer.getInstance().stopRingtonePlaying();
            // This returns true only when an entry was popped. An empty stack returns false and
            // leaves the ringtone playing, so the caller can handle exiting itself.
            exited = true;
        }
        return exited;
    }

    public static boolean getBooleanSettings(String name, boolean defValue) {
        SharedPreferences sprefs = App.getInstance().getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        return sprefs.getBoolean(name, defValue);
    }

    public static void setBooleanSettings(String name, boolean value) {
        SharedPreferences sprefs = App.getInstance().getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sprefs.edit();
        e.putBoolean(name, value);
        // commit writes to disk synchronously before returning, so the value is persisted once
        // this call ends.
        e.commit();
    }
    
    public static String getStringSettings(String name) {
    	SharedPreferences sprefs = App.getInstance().getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
    	// A missing key returns an empty string, never null.
    	return  sprefs.getString(name, "");
    }
    
    public static void setStringSettings(String name, String value) {
    	SharedPreferences sprefs = App.getInstance().getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor e = sprefs.edit();
    	e.putString(name, value);
    	e.commit();
    }

    /**
     * This drains the stream until read returns 0 or less. It sleeps 10 ms after each chunk, so a
     * 10 KB stream takes about ten sleeps.
     */
    public static String readLeft(InputStream in)
            throws IOException
    {
    	String content = null;
    	// A null stream returns null with nothing closed.
    	if (in == null) {
    		return content;
		}
		byte[] bufTemp;
		try {
			bufTemp	= new byte[MAX_BUFFER_BYTES / 2];
		} catch (OutOfMemoryError e) {
			// If the buffer cannot be allocated, this returns null without closing the stream.
			return null;
		}
		boolean bInterrupted = false;

		ByteArrayOutputStream bufOut = null;
		int recvBytes = 0;
		try {
			bufOut = new ByteArrayOutputStream(MAX_BUFFER_BYTES);
			while (true) {
				// Each read takes at most bufTemp.length bytes (1024).
				recvBytes = in.read(bufTemp, 0, bufTemp.length);
				if (recvBytes <= 0) {
					break;
				}
				bufOut.write(bufTemp, 0, recvBytes);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// An interrupt stops reading. The partial data is discarded, so the method
					// returns null.
					bInterrupted = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			bufOut.close();
			in.close();
			// Any read error closes both streams and returns null instead of throwing.
			return null;
		}
		
		if (!bInterrupted) {
			// The bytes are decoded with the platform default charset.
			content = bufOut.toString();
		}
		bufOut.close();
		// The input stream is always closed on return, so the caller must not use it afterwards.
		in.close();
		return content;
	}
    
    public static String stringFromFile(File file) {
    	String text = "";
    	try {
			FileInputStream fin = new FileInputStream(file);
			try {
				// The buffer is sized from available(), and a single read fills it.
				byte[] buffer = new byte[fin.available()];
				fin.read(buffer);
				text = new String(buffer);
			} finally {
				fin.close();
			}
		} catch (Exception e) {
			// Any failure, such as a missing file, leaves the result as an empty string rather
			// than null.
			e.printStackTrace();
		}
    	return text;
    }
    
    @SuppressWarnings("boxing")
	public static void buffingTimeCount(HashMap<Integer, Long> startTimes, Ringtone ring) {
    	// This looks up the start time recorded under this ringtone's ID.
    	Long old = startTimes.get(ring.ID);
    	if (old == null) {
    		// When no start time was recorded, the fixed string "1000" is reported instead of a
    		// measured value.
    		UMengUtil.onBuffingTime("1000");
    	} else {
			long newvalue = System.currentTimeMillis();
			long dif = newvalue - old;
			// Elapsed milliseconds are rounded half up to whole seconds. For example, 2500 ms
			// gives 2.5, which rounds to 3, and 2400 ms gives 2.
			int times = new BigDecimal((double) dif / 1000).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
			UMengUtil.onBuffingTime(String.valueOf(times));
			// Removing the entry makes each start time count once. A second call for the same ID
			// reports "1000" until a new start is stored.
			startTimes.remove(ring.ID);
		}
    }
    
    /**
	 * 判断存储卡是否插入了
	 * @return
	 */
	public static boolean isSDCardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 *@功能描述：
	 * 判断SD卡剩余空间是否足够
	 *@return
	 */
	public static boolean isDiskSpaceEnough() {
		boolean isEnough = false;
		if (isSDCardMounted()) {
			String storageDirectory = Environment.getExternalStorageDirectory().toString();
			StatFs statFs = new StatFs(storageDirectory);
			statFs.restat(storageDirectory);
			// Shifting right by 10 converts the block size to KB. For example, 4096 bytes gives 4.
			int blockSize = statFs.getBlockSize() >> 10;
			// Despite the name, this holds free space in KB. For example, 10000 free blocks of 4
			// KB give 40000.
			int blockCount = statFs.getAvailableBlocks() * blockSize;
			// 5 << 12 is 20480 KB, which is 20 MB. In the example, 40000 exceeds 20480, so the
			// result is true.
			int limte = 5 << 12;
			if (blockCount > limte) {
				isEnough = true;
			}
		}
		return isEnough;
	}
	
	/**
	 *@功能描述：隐藏键盘 每次使用edittext键盘都会弹出，要选择关闭
	 *@param ibinder
	 */
	public static void closeKeyboard(IBinder ibinder) {
		InputMethodManager imputMethodManager = (InputMethodManager)App.getInstance().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only while the input method is accepting text. With
		// HIDE_NOT_ALWAYS, a keyboard the user opened explicitly stays up.
		if (imputMethodManager.isAcceptingText()) {
			imputMethodManager.hideSoftInputFromWindow(ibinder, 
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * The path is the song directory followed by rid and ".mp3". For example, rid 123 gives "<song
	 * dir>123.mp3".
	 */
	public static String getSongSavePath(String rid, String sign) {
		StringBuilder sb = new StringBuilder(DirUtils.getDirectory(DirUtils.KWDIR_SONG));
		sb.append(rid).append(".mp3");
		return sb.toString();
	}
	
	//搜索
	public static String getSearch(String all,int pagenum,int size) throws UnsupportedEncodingException {
        // LinkedHashMap keeps insertion order, so the query lists all, pn, rn and filt in that
        // order after the common fields.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // The keyword is URL-encoded here because getCommonParams appends values without escaping
        // them.
        all = URLEncoder.encode(all,"utf-8");
        params.put("all", all);
        params.put("pn", pagenum+"");
        params.put("rn", size+"");
        params.put("filt", 0+"");
		CharSequence url = getUrl("music", params);
		String data = null;
		try {
			// The reply is read as UTF-8 text. Any network error is printed and leaves the result
			// null.
			data = IOUtils.toString(new URL(url.toString()), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	private static final String KWREQ_URL_PREFIX = "http://ksong.example/ksong.s?f=kuwo&q=";
	public static CharSequence getUrl(String type, Map<String, String> params){
		// The plain query string is converted to bytes with the platform default charset.
		String q = getCommonParams(type, params).toString();
		byte[] paramsBytes = q.getBytes();
		// The whole query is encrypted as one block with KuwoDES under SECRET_KEY, using the key's
		// full length.
		byte[] bytes = KuwoDES.encrypt(paramsBytes, paramsBytes.length, SECRET_KEY, SECRET_KEY_LENGTH);
        String b64Params = new String(Base64Coder.encode(bytes, bytes.length));
        // Base64 output can contain '+', '/' and '=', so it is URL-encoded before it is appended
        // as the value of q.
        b64Params = URLEncoder.encode(b64Params);
        String url = KWREQ_URL_PREFIX+b64Params;
		return url;
	}
	
	protected static CharSequence getCommonParams(String type, Map<String, String> params) {
        StringBuffer sb = new StringBuffer();
        // The common fields always come first in fixed order: user, prod, source, type. For type
        // "music", this gives "user=<id>&prod=kwsing_ar_<code>&source=<src>&type=music".
        sb.append("user=").append(DeviceUtils.DEVICE_ID);
        sb.append("&prod=").append("kwsing").append("_ar_").append(DeviceUtils.VERSION_CODE);
        sb.append("&source=").append(DeviceUtils.INSTALL_SOURCE);
        sb.append("&type=").append(type);
        // A null map yields only the common fields. Each entry is appended as "&key=value" in the
        // map's iteration order.
        if (params != null) {
            for (Map.Entry<String, String> item : params.entrySet()) {
                sb.append("&");
                sb.append(item.getKey());
                sb.append("=");
                sb.append(item.getValue());
            }
        }
        return sb;
    }
	
	
	private static final byte[] SECRET_KEY = "YOUR_KEY".getBytes();
	
	/**
	 * This is captured once at class load and passed to KuwoDES.encrypt together with the key
	 * bytes.
	 */
	private static final int SECRET_KEY_LENGTH = SECRET_KEY.length;
	//得到歌曲链接
	public static  String getMP3Url(String rid) {
		String host = "http://anti.example/anti.s?format=mp3&response=url&type=convert_url2&rid=MUSIC_";
		try {
			// The rid is appended directly after the "MUSIC_" prefix, and the reply is decoded as
			// GBK.
			return IOUtils.toString(new URL(host+rid),"gbk");
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This returns null on a malformed URL or any I/O failure.
		return null;
	}
}
