/*
 * Sends GET requests through one shared AsyncHttpClient with a cache in front. textGet and byteGet
 * first look for an unexpired CacheMgr entry keyed by the decimal hashCode of the URL and pass a
 * hit straight to the handler; otherwise they go to the network. Entries are written only through
 * cacheText and cacheByte, so a caller that wants later hits must store the response under that
 * same key. isNetworkAvaliable checks connectivity through the App context.
 */
package cn.zenrevik.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.zenrevik.kwringtone.App;
import cn.zenrevik.util.cache.CacheMgr;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;

public class HttpUtily {
	private final static String CATEGORY = "HTTP_BANG";
	private static AsyncHttpClient mTextClient = new AsyncHttpClient();
	static {
		mTextClient = new AsyncHttpClient();
	}

	/**
	 * Always goes to the network with no cache lookup.
	 */
	public static void textGet(String uriStr, AsyncHttpResponseHandler arHandler) {
		mTextClient.get(uriStr, arHandler);
	}

	/**
	 * 缓存文本数据
	 * 
	 * @param key
	 * @param value
	 */
	public static void cacheText(String key, String value) {
		CacheMgr.getInstance().cache(CATEGORY, 60 * 60, 1, key, value);
	}

	/**
	 * 把图片缓存
	 */
	public static void cacheByte(String key, byte[] value) {
		CacheMgr.getInstance().cache(PICTURES, 60 * 60, 2, key, value);
	}

	/**
	 * 判断当前有没有网络或者WIFI
	 */
	public static boolean isNetworkAvaliable() {
		ConnectivityManager cManager = (ConnectivityManager) App.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo aNetWorkInfo = cManager.getActiveNetworkInfo();
		if (aNetWorkInfo != null && aNetWorkInfo.isConnected()) {
			return true;
		}
		return false;
	}

	public static void textGet(String uriStr, TextHttpResponseHandler arHandler) {
		// 在缓存中找数据，未过期则直接返回，否则请求网络
		String data = null;
		// A cache hit calls onSuccess directly on the calling thread with status 230 and null
		// headers; an expired entry or an empty cached string falls through to the network
		// request.
		boolean isExpire = CacheMgr.getInstance().isOutOfTime(CATEGORY,
				Integer.toString(uriStr.hashCode()));
		if (!isExpire) {
			data = CacheMgr.getInstance().read(CATEGORY,
					Integer.toString(uriStr.hashCode()));
		}
		if (TextUtils.isEmpty(data)) {
			mTextClient.get(uriStr, arHandler);
		} else {
			if (arHandler != null) {
				arHandler.onSuccess(230, null, data);
			}
		}
	}

	private static final String PICTURES = "Pictures";

	public static void byteGet(String uriStr,
			AsyncHttpResponseHandler asyncHttpResponseHandler) {
		byte[] data = null;
		// Same flow as the text version, using the Pictures category; a null or zero-length cached
		// array counts as a miss.
		boolean isExpire = CacheMgr.getInstance().isOutOfTime(PICTURES,
				Integer.toString(uriStr.hashCode()));
		if (!isExpire) {
			data = CacheMgr.getInstance().readBytes(PICTURES,
					Integer.toString(uriStr.hashCode()));
		}
		if (data != null && data.length != 0) {
			if (asyncHttpResponseHandler != null) {
				asyncHttpResponseHandler.onSuccess(230, null, data);
			}
		} else {
			mTextClient.get(uriStr, asyncHttpResponseHandler);
		}
	}

}
