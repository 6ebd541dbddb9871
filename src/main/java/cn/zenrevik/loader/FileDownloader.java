/*
 * Downloads remote files to local paths and parses locally stored JSON into ringtone and
 * special-list objects. Song downloads run from downloadMusic through writeSong and getConnection:
 * bytes go to a ".tmp" file, percent progress goes to DownloadObservable, and the temp file is
 * renamed only when complete. Other files go through download and writeFile, which gunzip the
 * stream into a "_tmp" file before renaming it. isFileExist treats an existing file as a cache hit
 * until it expires, and download and checkDownload both use it. One instance tracks a single
 * current song, its retry budget and a stop flag that another thread may set.
 */
package cn.zenrevik.loader;

import android.text.TextUtils;

import cn.zenrevik.data.bean.JsonReturnData;
import cn.zenrevik.data.bean.JsonSpecialObj;
import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.data.bean.Song;
import cn.zenrevik.data.bean.Special;
import cn.zenrevik.util.Constants;
import cn.zenrevik.util.KwRingtonHelper;
import cn.zenrevik.util.UMengUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDownloader {
	/**
	 * Atomic so stopDownload can be called from another thread while writeSong's loop polls it
	 * before each write.
	 */
	private AtomicBoolean mStopDownload = new AtomicBoolean();
	public Song mSong;
	/**
	 * Reset to 3 by downloadMusic; with the first try, a song gets at most four attempts.
	 */
	public int mRetryTimes;// 下载失败需要重试的次数
	
	/**
	 * Returns an already connected connection, or null after printing the exception; both timeouts
	 * are 5000 ms.
	 */
	private HttpURLConnection getConnection(String url, boolean isGzip) {
		HttpURLConnection connection = null;
		try {

			URL httpurl = new URL(url);
			connection = (HttpURLConnection) httpurl.openConnection();
			connection.setReadTimeout(5000);
			connection.setConnectTimeout(5000);

			// "identity" asks the server not to compress, so the song bytes are written exactly as
			// sent.
			if (isGzip)
				connection.addRequestProperty("Accept-Encoding", "gzip");
			else
				connection.addRequestProperty("Accept-Encoding", "identity");
			connection.connect();
			return connection;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * A file counts as cached only if it exists and its age is at most
	 * Constants.CACHE_FILE_OUT_TIME milliseconds; an expired file is deleted and reported as
	 * missing.
	 */
	public boolean isFileExist(String filePath) {
		if(filePath != null) {
			File file = new File(filePath);
			if(file.exists()) {
				long cached = System.currentTimeMillis() - file.lastModified();
				if (cached > Constants.CACHE_FILE_OUT_TIME) {// 判断铃声缓存时间,如果时间大于一天
					file.delete();// 则删除该文件
				} else {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Only a complete download is renamed from descUrl + ".tmp" to descUrl. A null connection
	 * returns false without using a retry; musicId is only passed on to retries.
	 */
	private boolean writeSong(String musicId, String sourceUrl, String descUrl, boolean isGzip) {
		File f = new File(descUrl + ".tmp");
		File tmpDir = f.getParentFile();
		if (!tmpDir.exists())
			tmpDir.mkdirs();

		HttpURLConnection conn = getConnection(sourceUrl, isGzip);
		if (conn == null)
			return false;

		InputStream reader = null;
		FileOutputStream writer = null;

		// Is -1 when the server sends no length, and then no progress is reported.
		int totalLen = conn.getContentLength();
		byte[] readArray = new byte[8192];
		int readLen = 0;
		int content = 0;
		int lastContent = content;

		try {
			reader = conn.getInputStream();
			// The file is truncated, so a retry or a stale .tmp file starts again from byte 0.
			writer = new FileOutputStream(f);
			readLen = reader.read(readArray);
			while (readLen != -1) {
				// Checked before each write, so a stop takes effect within one 8192-byte chunk;
				// the partial temp file is deleted.
				if (mStopDownload.get()) {
					f.delete();
					return false;
				}

				writer.write(readArray, 0, readLen);
				readLen = reader.read(readArray);
				if (totalLen != -1) {
					// For example, 250 of 1000 bytes gives 25; the long math keeps f.length() *
					// 100 from overflowing int.
					content = (int) (f.length() * 100L / totalLen);
					// A repeated nonzero percent is skipped, so each value from 1 to 100 is sent
					// at most once per attempt; 0 is sent after every chunk until it changes.
					if (content != 0 && lastContent == content)
						continue;
					lastContent = content;
					DownloadObservable.getInstance().updateProgress(mSong,
							content);
				}
			}
			return f.renameTo(new File(descUrl));
		} catch (IOException e) {
			e.printStackTrace();
			UMengUtil.onMusicDownloadEvent(true, e.toString());
			// The download is retried while mRetryTimes stays above 0, and each retry uses up one
			// attempt. The retry's result is the download's.
			if (mRetryTimes > 0) {
				mRetryTimes--;
				return writeSong(musicId, sourceUrl, descUrl, isGzip);
			}
		} finally{
			try {
				if (writer != null) {
					writer.flush();
					writer.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return false;
	}
	
	/**
	 * Always wraps the body in GZIPInputStream, so it expects gzip-compressed data whatever isGzip
	 * asked for.
	 */
	private boolean writeFile(String sourceUrl, String descUrl, boolean isGzip) {

		File tFile = new File(descUrl + "_tmp");
		File dirFile = tFile.getParentFile();
		if (!dirFile.exists()) dirFile.mkdirs();

		HttpURLConnection urlCon = getConnection(sourceUrl, isGzip);
		if (urlCon == null)
			return false;
		
		InputStreamReader fInReader = null;
		OutputStreamWriter fOutWriter = null;

		try {
			try {
				fInReader = new InputStreamReader(new GZIPInputStream(urlCon.getInputStream()), "utf-8");
			} catch (EOFException eof) {
				fInReader = new InputStreamReader(new GZIPInputStream(urlCon.getInputStream()), "utf-8");
			}
			// The text decoded as UTF-8 is written back in the platform's default charset.
			fOutWriter = new OutputStreamWriter(new FileOutputStream(tFile));

			char[] buffer = new char[100];
			int size = 0;

			while ((size = fInReader.read(buffer)) > 0) {
				fOutWriter.write(buffer, 0, size);
			}
			// The destination only appears once the whole stream has been copied; on an exception
			// the "_tmp" file stays behind.
			return tFile.renameTo(new File(descUrl));

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fOutWriter != null) {
					fOutWriter.flush();
					fOutWriter.close();
				}

				if (fInReader != null) {
					fInReader.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return false;
	}
	
	/**
	 * Returns true at once for a fresh cached file; otherwise disk space and network must both be
	 * available before a gzip download is tried.
	 */
	public boolean download(String sourceUrl, String destUrl) {
		boolean exist = isFileExist(destUrl);
		if (exist)
			return true;

		if (!KwRingtonHelper.isDiskSpaceEnough())
			return false;

		if (!KwRingtonHelper.isNetworkAvaliable())
			return false;

		return writeFile(sourceUrl, destUrl, true);
	}
	
	public void stopDownload() {
		mStopDownload.set(true);
	}

	/**
	 * downloadMusic sets mSong, and no method here clears it, so the last started song still
	 * matches after its download ends.
	 */
	public boolean isMusicDownloading(String musicId) {
		if (mSong == null)
			return false;

		return TextUtils.equals(musicId, mSong.mMusicId);
	}
	
	public boolean checkDownload(String filePath){
		boolean exist = isFileExist(filePath);
		if (exist)
			return true;
		// the checks run, but their result does not change the outcome
		if (KwRingtonHelper.isDiskSpaceEnough() && !KwRingtonHelper.isNetworkAvaliable()) {
		}
		return false;
	}
	
	/**
	 * Must set the song, clear the stop flag and reset the retry count before writeSong, because
	 * writeSong reads all three; a stop requested before this call is therefore cleared.
	 */
	public boolean downloadMusic(Song song, String sourceUrl, String destUrl) {
		mSong = song;
		mStopDownload.set(false);
		mRetryTimes = 3;
		return writeSong(song.mMusicId, sourceUrl, destUrl, false);
	}
	
	public List<Song> parseSearchResault(String url){
		return null;
	}
	
	/**
	 * 通过文件读取铃声列表
	 * @param url 文件路径
	 * @param keyList 歌曲列表的字段
	 * @param totalKey 总记录数的字段
	 * @return 铃声列表对象
	 */
	public List<JsonReturnData> parseRingtoneList(String url, String keyList, String totalKey) {
		// The list holds at most one JsonReturnData, added only when "ret" is 200 and every item
		// parses.
		List<JsonReturnData> allData = new ArrayList<JsonReturnData>();
        
        JsonReturnData data = new JsonReturnData();
        FileInputStream netIn = null;
        ByteArrayOutputStream out = null;
		try {
			netIn = new FileInputStream(url);
	        out = new ByteArrayOutputStream();
	        byte[] buffer = new byte[1024];
	        int len;
	        String respJson;
	        while (true) {
                len = netIn.read(buffer, 0, buffer.length);
                if (len < 0) {
                    break;
                }
                out.write(buffer, 0, len);
            }
            // Decoded with the platform's default charset.
            respJson = new String(out.toByteArray());
            
            JSONObject jo;
            try {
				jo = new JSONObject(respJson);
				int ret = jo.getInt("ret");// 返回值为200表示服务器端处理成功
	            if (ret == 200) {
	        		JSONArray ja = jo.getJSONArray(keyList); // 解析歌曲列表
	        		for (int i = 0; i < ja.length(); i ++) {// 遍历歌曲列表
	        			// A missing field in any item throws JSONException, so the whole result is
	        			// an empty list, not a partial one.
	        			JSONObject joItem = (JSONObject) ja.opt(i);
	        			Ringtone ringtone = new Ringtone();
	        			ringtone.ID = joItem.getInt("id");
	        			ringtone.Name = joItem.getString("name");
	        			ringtone.FileSize = joItem.getInt("size");
	        			ringtone.PlayCount = joItem.getInt("playcnt");
	        			ringtone.Url = joItem.getString("url");
	        			ringtone.Duration = joItem.getInt("duration");
	        			
						data.ringList.add(ringtone);
	        		}
	        		
	        		// Read after the items, so a missing total also discards every ringtone
	        		// already parsed.
	        		int total = jo.getInt(totalKey); //解析总的记录数
	        		data.totalCount = total;
					allData.add(data);
	            }
            } catch (JSONException jsonE) {
            	jsonE.printStackTrace();
            }
        } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
				if (netIn != null) {
					netIn.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return allData;
	}
	
	/**
	 * Reads the whole file into a string and hands parsing to Special.getSpecialObj; an I/O
	 * failure gives an empty list, otherwise a list with one element.
	 */
	public List<JsonSpecialObj> parseSpecialList(String url){
		List<JsonSpecialObj> allSpecials = new ArrayList<JsonSpecialObj>();
		FileInputStream netIn = null;
        ByteArrayOutputStream out = null;
		try {
			netIn = new FileInputStream(url);
	        out = new ByteArrayOutputStream();
	        byte[] buffer = new byte[1024];
	        int len;
            String respJson;
	        while(true) {
                len = netIn.read(buffer, 0, buffer.length);
                if (len < 0) {
                    break;
                }
                out.write(buffer, 0, len);
            }
            // Like parseRingtoneList, this uses the platform's default charset.
            respJson = new String(out.toByteArray());
            //根据返回的json数据解析出专区歌曲列表
            JsonSpecialObj jsonSpecialObj = Special.getSpecialObj(respJson);
            allSpecials.add(jsonSpecialObj);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
				if (netIn != null) {
					netIn.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return allSpecials;
	}
}
