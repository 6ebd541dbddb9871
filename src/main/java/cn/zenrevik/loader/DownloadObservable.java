/*
 * Relays download and playback events from the service's threads to listeners, pairing download
 * events with the progress button view registered for the song's musicId. Progress, cancel and
 * error reach the download listener only when a view is registered, and they drop the registration
 * once the song finishes, fails or is cancelled. Playback events carry only the song, and end is
 * routed by whether the song is local. Each event does nothing while the matching listener is
 * null.
 */
package cn.zenrevik.loader;

import cn.zenrevik.data.bean.Song;
import cn.zenrevik.ui.ProgressButtonView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DownloadObservable {
	
	/**
	 * Made on the first getInstance call and kept for the life of the process.
	 */
	private static DownloadObservable mDownloadObservable;
	/**
	 * Holds at most one view per musicId. Registering again replaces the earlier view. Synchronized,
	 * since the main thread and the download thread both change it.
	 */
	private Map<String, ProgressButtonView> mCacheView = Collections.synchronizedMap(new HashMap<String, ProgressButtonView>());
	
	/**
	 * Gets every download event and the playback events of non-local songs; a setter replaces it,
	 * so there is one listener per role.
	 */
	private DownloadProgressListener mDownloadProgressListener;
	/**
	 * Gets only end, for songs with mIsLocalSong set.
	 */
	private DownloadProgressListener mLocalPlayListener;
	
	public interface DownloadProgressListener {
		public void updateProgress(Song song, ProgressButtonView view, int progress);
		public void cancelDownload(Song song, ProgressButtonView view);
		public void error(Song song, ProgressButtonView view, int errorCode);
		public void listenerStop(Song song);
		public void listenerStart(Song song);
		public void listenerFailed(Song song);
		public void listenerBuffer(Song song);
		public void listenerEnd(Song song);
	}
	
	private DownloadObservable() {}
	
	public static DownloadObservable getInstance() {
		if (mDownloadObservable == null) {
			mDownloadObservable = new DownloadObservable();
		}
		return mDownloadObservable;
	}
	
	
	
	public boolean hasRegisterObserver(String musicId) {
		if (mCacheView.isEmpty()) {
			return false;
		}
		return mCacheView.containsKey(musicId);
	}
	public void registerObserver(String musicId, ProgressButtonView view) {
		if (mCacheView.containsKey(musicId)) {
			mCacheView.remove(musicId);
		}
		mCacheView.put(musicId, view);
	}
	public void unregisterObserver(String musicId) {
		if (mCacheView.containsKey(musicId)) {
			mCacheView.remove(musicId);
		}
	}
	
	/**
	 * The registration is dropped even when no view was found, but only while a download listener
	 * is set; with no listener the entry stays.
	 */
	public void cancelDownload(Song song) {
		if (mDownloadProgressListener != null) {
			ProgressButtonView view = mCacheView.get(song.mMusicId);
			if (view != null) {
				mDownloadProgressListener.cancelDownload(song, view);
			}
			unregisterObserver(song.mMusicId);
		}
	}
	
	public void updateProgress(Song song, int progress) {
		if (mDownloadProgressListener != null) {
			ProgressButtonView view = mCacheView.get(song.mMusicId);
			if (view != null) {
				mDownloadProgressListener.updateProgress(song, view, progress);
				// Example: progress 100 updates the view once and then unregisters it, so a later
				// 100 for the same song reaches no view.
				if (progress >= 100) {
					unregisterObserver(song.mMusicId);
				}
			}
			
		}
	}
	
	public void error(Song song, int errorCode) {
		if (mDownloadProgressListener != null) {
			ProgressButtonView view = mCacheView.get(song.mMusicId);
			if (view != null) {
				mDownloadProgressListener.error(song, view, errorCode);
			}
			unregisterObserver(song.mMusicId);
		}
	}
	
	public void stop(Song song) {
		if (mDownloadProgressListener != null) {
			mDownloadProgressListener.listenerStop(song);
		}
	}
	
	public void start(Song song) {
		if (mDownloadProgressListener != null) {
			mDownloadProgressListener.listenerStart(song);
		}
	}
	
	public void fail(Song song) {
		if (mDownloadProgressListener != null) {
			mDownloadProgressListener.listenerFailed(song);
		}
	}
	
	public void buffer(Song song) {
		if (mDownloadProgressListener != null) {
			mDownloadProgressListener.listenerBuffer(song);
		}
	}
	
	/**
	 * Local songs never reach the download listener here, and other songs never reach the local
	 * one.
	 */
	public void end(Song song) {
		if (song.mIsLocalSong) {
			if (mLocalPlayListener != null) {
				mLocalPlayListener.listenerEnd(song);
			}
		} else {
			if (mDownloadProgressListener != null) {
				mDownloadProgressListener.listenerEnd(song);
			}
		}
	}
	
	public void setDownloadProgressListener(DownloadProgressListener listener) {
		mDownloadProgressListener = listener;
	}
	
	public void setLocalPlayListener(DownloadProgressListener listener) {
		mLocalPlayListener = listener;
	}
	
}
