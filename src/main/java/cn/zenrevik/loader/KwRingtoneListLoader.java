/*
 * Downloads a list file from the Bundle's "url" into the app's files directory. FileDownloader
 * then parses it, using the Bundle's "key" and "total" names. The result is null when the URL is
 * not http(s) or the download fails.
 */
package cn.zenrevik.loader;

import android.content.Context;
import android.os.Bundle;
import android.webkit.URLUtil;

import cn.zenrevik.data.bean.JsonReturnData;

import java.io.File;
import java.util.List;

public class KwRingtoneListLoader extends BaseLoader<JsonReturnData> {
	private FileDownloader mFileDownloader;
	private String mUrl;
	private Context mContext;
	private String mKey;
	private String mTotalKey;
	public KwRingtoneListLoader(Context context,Bundle b) {
		super(context);
		mContext = context;
		mFileDownloader = new FileDownloader();
		mUrl = b.getString("url");
		mKey = b.getString("key");
		mTotalKey = b.getString("total");
	}

	@Override
	public List<JsonReturnData> loadInBackground() {
	    if(URLUtil.isNetworkUrl(mUrl)){
			String savePath = mUrl.substring(mUrl.lastIndexOf(File.separator));
			savePath = mContext.getFilesDir().getAbsolutePath()+savePath;
			if(mFileDownloader.download(mUrl, savePath)){
				return mFileDownloader.parseRingtoneList(savePath,mKey,mTotalKey);
			}
		}
	    return null;
	}
}
