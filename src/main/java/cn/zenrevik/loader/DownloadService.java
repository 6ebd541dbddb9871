/*
 * Runs as a started service taking one command per intent: cancel a download, toggle or start
 * online playback, or queue a download. Playback fetches the stream URL on a new thread and hands
 * it to the player; downloads go into a queue drained one song at a time on a HandlerThread, each
 * fetching a URL, checking file, space and network, downloading and adding the file to MediaStore.
 * Outcomes are reported through DownloadObservable. After each drain a stop is scheduled 5000 ms
 * later on StopHandler, and each new command removes it.
 */
package cn.zenrevik.loader;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.URLUtil;
import android.widget.Toast;

import cn.zenrevik.data.bean.Song;
import cn.zenrevik.data.player.RingtonePlayer;
import cn.zenrevik.util.ASLResult;
import cn.zenrevik.util.Constants;
import cn.zenrevik.util.KwRingtonHelper;
import cn.zenrevik.util.UMengUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service {

	private static final String TAG = "DownloadService";
	
	private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;
    private volatile StopHandler mStopHandler;
    
    private static final int DELAY_TIME_TOP = 5000;
	
    private static final int MSG_STOP_SERVICE = 10;
    private static final int MSG_START_SERVICE = 20;
    
    /**
     * True while ServiceHandler drains the queue. download() posts a start message only when it is
     * false, so a song added during a drain is taken by the running loop. The drain clears it in
     * the same step, under the service's lock, as it finds the queue empty.
     */
    private AtomicBoolean mTaskInvoked = new AtomicBoolean();
    
    private FileDownloader mFileDownloader = new FileDownloader();
    
    /** Changed by commands on the main thread and drained on the service thread, under the service's lock. */
    private LinkedList<Song> mDownloadDeque = new LinkedList<Song>();
	
    /**
     * Made with the service on the main thread; the play thread posts its failure Toast through
     * it.
     */
    private Handler mHandler = new Handler();
    
	@Override
	public void onCreate() {
		super.onCreate();
		
		HandlerThread thread = new HandlerThread("kuwo[DownloadService]");
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        mStopHandler = new StopHandler();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		
		// Any command, even one with an unknown type, removes the pending stop before the type is
		// read.
		if (mStopHandler.hasMessages(MSG_STOP_SERVICE)) {
            mStopHandler.removeMessages(MSG_STOP_SERVICE);
		}
		
		int type = intent.getIntExtra("type", -1);
		switch (type) {
		case Constants.START_SERVICE_CANCEL: // 取消下载
			Song cancelSong = (Song) intent.getSerializableExtra("song");
			cancel(cancelSong);
			break;
		case Constants.START_SERVICE_DOWNLOAD: // 加载歌曲
			Song song = (Song) intent.getSerializableExtra("song");
		    // The intent must carry a song extra; it is read without a null check.
		    if (song.mIsListen) { //在线播放
		    	playSong(song);
		    } else {               //下载
		    	download(song);
		    }
		    break;
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Quitting the looper takes no further messages but does not end a drain in progress; the
		// transfer under way is stopped separately.
		if (mServiceLooper != null) {
			mServiceLooper.quit();
		}
		if (mFileDownloader != null) {
			mFileDownloader.stopDownload();
		}
	}

	private void playSong(final Song song) {
		// A song already in the player toggles with no URL request: playing pauses and reports
		// end, paused resumes and reports start.
		if (RingtonePlayer.getInstance().isSameSong(song.mMusicId)) {
			if (RingtonePlayer.getInstance().isSongPlaying()) {
				RingtonePlayer.getInstance().pauseSong();
				DownloadObservable.getInstance().end(song);
			} else {
				RingtonePlayer.getInstance().resumeSong();
				DownloadObservable.getInstance().start(song);
			}
		} else {
			// buffer is reported at once; the URL request and the player call run on a new thread,
			// off the main thread.
			DownloadObservable.getInstance().buffer(song);
			Thread playThread = new Thread() {
				public void run() {
					String data = KwRingtonHelper.getMP3Url(song.mMusicId);
					String url = parseUrl(data, "mp3base", "mp3url");
					if (!URLUtil.isHttpUrl(url)) {
						DownloadObservable.getInstance().fail(song);
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(DownloadService.this, "播放失败，请重试！", Toast.LENGTH_LONG).show();
							}
						});
						return;
					}
					RingtonePlayer.getInstance().playOnlineSong(song, url);
				}
			};
			playThread.start();
		}
	}

	/**
	 * 下载歌曲
	 * @param song
	 */
	private synchronized void download(Song song) {
		mDownloadDeque.addLast(song);
		if (!mDownloadDeque.isEmpty()) {
			// Example: during a drain a second download only appends its song, which the loop
			// polls after the current one; with no drain running, one start message is posted.
			if (!mTaskInvoked.get()) {
				Message msg = Message.obtain();
				msg.what = MSG_START_SERVICE;
				mServiceHandler.sendMessage(msg);
			}
		}
	}
	/**
	 * 取消下载
	 * @param song
	 */
	private void cancel(Song song) {
		// The row's view is unregistered before the stop is asked for, so the stopped download
		// reports its failure to no view. Stops the transfer only if this song is the one
		// downloading. Otherwise it is just dropped from the queue, which relies on Song equality.
		DownloadObservable.getInstance().cancelDownload(song);
		if (mFileDownloader.isMusicDownloading(song.mMusicId)) {
			mFileDownloader.stopDownload();
		}
		synchronized (this) {
			mDownloadDeque.remove(song);
		}
	}
	
	/**
	 * Returns at the first empty poll or at a break. An invalid URL, low disk space or no network
	 * breaks the loop, leaving later songs queued until the next start message; an existing file
	 * or a failed transfer only skips to the next song.
	 */
	protected void onHandleDownload() {
		while (true) {
			Song song;
			synchronized (this) {
				// download holds the same lock while it appends and checks the flag, so a song
				// added now is either seen by this poll or finds the flag false and posts a new
				// start.
				song = mDownloadDeque.poll();
				if (song == null) {
					mTaskInvoked.set(false);
					break;
				}
			}
			String data = KwRingtonHelper.getMP3Url(song.mMusicId);
			String url = parseUrl(data, "mp3base", "mp3url");
			//判断URL是否合法
			if (!URLUtil.isHttpUrl(url)) {
				DownloadObservable.getInstance().error(song, Constants.ERROR_TYPE_UNKOWN);
				UMengUtil.onMusicDownloadEvent(true, "请求Url不合法");
				break;
			}

			// The save path depends only on musicId, so a song already on disk is reported as 100%
			// without being downloaded again.
			String savePath = KwRingtonHelper.getSongSavePath(song.mMusicId, null);
			if (mFileDownloader.isFileExist(savePath)) {
				DownloadObservable.getInstance().updateProgress(song, 100);
				UMengUtil.onMusicDownloadEvent(true, "下载文件已经存在");
				continue;
			}

			if (!KwRingtonHelper.isDiskSpaceEnough()) {
				DownloadObservable.getInstance().error(song, Constants.ERROR_TYPE_SPACE);
				UMengUtil.onMusicDownloadEvent(false, "磁盘空间不足");
				break;
			}

			if (!KwRingtonHelper.isNetworkAvaliable()) {
				DownloadObservable.getInstance().error(song, Constants.ERROR_TYPE_NET);
				break;
			}

			// A false return reports an error and moves to the next song; only success reaches
			// insertData.
			if (!mFileDownloader.downloadMusic(song, url, savePath)) {
				DownloadObservable.getInstance().error(song, Constants.ERROR_TYPE_UNKOWN);
				continue;
			}
			
			insertData(song, savePath);
			UMengUtil.onMusicDownloadEvent(true, "下载成功");
		}
	}
	
	/**
	 * SIZE is the file length read after the download; DURATION comes from the song object.
	 */
	private void insertData(Song song, String outPath) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, outPath);
		values.put(MediaStore.MediaColumns.TITLE, song.mName);
		values.put(MediaStore.MediaColumns.SIZE, new File(outPath).length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");

		values.put(MediaStore.Audio.Media.DURATION, song.mDuration);
		values.put(MediaStore.Audio.Media.IS_MUSIC, true);
		
		getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * optString gives "" for a missing key, so a reply with neither key yields "", and a reply
	 * that isn't JSON yields null. Example: {"mp3base":"a","mp3url":"b"} gives "ab".
	 */
	private String parseUrl(String data, String hostBase, String format) {
		String result = null;
		if (data == null) {
			return result;
		}
		try {
			JSONObject object = new JSONObject(data);
			result = object.optString(hostBase) + object.optString(format);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads key=value lines split on \n or \r\n; fewer than three lines, or a non-integer bitrate,
	 * gives null, and other lines are ignored. Example: format=mp3, bitrate=128, url=abc gives
	 * format "mp3", bitrate 128, url "abc".
	 */
	private ASLResult analysis(String resultString) {
		String[] items = resultString.split("\\n|\\r\\n");
		if (items.length < 3) 
			return null;

		ASLResult urlResult = new ASLResult();
		for (int i = 0; i < items.length; i++) {
			if (items[i].startsWith("format=")) {
				urlResult.format = items[i].substring("format=".length()).trim();
			} else if (items[i].startsWith("bitrate=")) {
				String bitrate = items[i].substring("bitrate=".length()).trim();
				try {
					urlResult.bitrate = Integer.parseInt(bitrate);
				} catch (NumberFormatException e) {
					return null;
				}
			} else if (items[i].startsWith("url=")) {
				urlResult.url = items[i].substring("url=".length()).trim();
			} else if (items[i].startsWith("sig=")) {
				urlResult.sig = items[i].substring("sig=".length()).trim();
			}
		}
		return urlResult;
	}
	
	private final class ServiceHandler  extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
        	// The song that posted this start may have come after the last drain found the queue
        	// empty but before that drain queued its stop, so that stop is removed here.
        	mStopHandler.removeMessages(MSG_STOP_SERVICE);
        	// Two downloads made before this line runs both post a message; the second message
        	// finds the queue empty and only reschedules the stop.
        	mTaskInvoked.set(true);
        	onHandleDownload();
            Message message = mStopHandler.obtainMessage();
            message.what = MSG_STOP_SERVICE;
            // Any command within 5000 ms removes the delayed stop.
            mStopHandler.sendMessageDelayed(message, DELAY_TIME_TOP); //延迟结束，继续处理
            // Cleared again here because a drain that ended with break leaves the flag true.
            mTaskInvoked.set(false);
        }
    };
	    
	private final class StopHandler extends Handler {
	 
         @Override
         public void handleMessage(Message msg) {
             if (msg.what == MSG_STOP_SERVICE) {
                 // stopSelf with no start ID stops the service whatever commands came since, so
                 // each command has to remove this message first.
                 stopSelf();
             }
         }
     }
}
