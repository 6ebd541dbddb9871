/*
 * Downloads the special-list file named by the Bundle's "url" into the app's files directory, then
 * parses it with FileDownloader. The result is null if the URL is not a network URL or the
 * download fails.
 */
package cn.zenrevik.loader;

import android.content.Context;
import android.os.Bundle;
import android.webkit.URLUtil;

import cn.zenrevik.data.bean.JsonSpecialObj;

import java.io.File;
import java.util.List;

public class KwSpecialListLoader extends BaseLoader<JsonSpecialObj> {
	private FileDownloader mFileDownloader;
	private String mUrl;
	private Context mContext;
	public KwSpecialListLoader(Context context,Bundle b) {
		super(context);
		mContext = context;
		mFileDownloader = new FileDownloader();
		mUrl = b.getString("url");
	}

	@Override
	public List<JsonSpecialObj> loadInBackground() {
	    if(URLUtil.isNetworkUrl(mUrl)){
			// The file name is the URL's last segment with its separator, so the same URL reuses
			// the same file.
			String savePath = mUrl.substring(mUrl.lastIndexOf(File.separator));
			savePath = mContext.getFilesDir().getAbsolutePath()+savePath;
			if(mFileDownloader.download(mUrl, savePath)){
				return mFileDownloader.parseSpecialList(savePath);
			}
		}
	    return null;
	}
}
