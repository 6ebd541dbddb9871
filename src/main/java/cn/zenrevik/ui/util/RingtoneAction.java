/*
 * Static handlers for what a user does to a Ringtone: play, download, delete, and set as ringtone,
 * alarm or notification. Each public method checks its precondition (network, cache or file
 * presence), logs an analytics event, reports the action through sendPlayCount, and then hands off
 * to RingtonePlayer, the download manager or KwRingtoneManager. Reports are GET requests whose
 * outcome is only logged, and System rings are never reported.
 */
package cn.zenrevik.ui.util;

import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.widget.Toast;

import cn.zenrevik.core.modulemgr.ModMgr;
import cn.zenrevik.data.KwRingtoneManager;
import cn.zenrevik.data.UrlManagerUtils;
import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.data.player.RingtonePlayer;
import cn.zenrevik.kwringtone.App;
import cn.zenrevik.ui.RingtoneListFragment;
import cn.zenrevik.util.KwRingtonHelper;
import cn.zenrevik.util.ToastUtil;
import cn.zenrevik.util.UMengUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import cn.zenrevik.util.log.AppLog;

import java.io.File;

import org.apache.http.Header;

public class RingtoneAction {

	private static final String TAG = "RingtoneAction";

	public static void playRingtone(Ringtone ring, String src, String type) {
		// Playing is refused only when the device is offline, the ring is not cached, and the ring
		// is neither System nor Custom, so local files still play without network.
		if (!KwRingtonHelper.isNetworkAvaliable() && !ModMgr.getDownloadMgr().hasCached(ring) && ring.Type != Ringtone.RingType.System && ring.Type != Ringtone.RingType.Custom) {
			ToastUtil.show("当前网络不通，请稍后重试");
			return;
		}
		// 播放或暂停
		RingtonePlayer.getInstance().setRingtoneStatus(ring);
		// State is read after setRingtoneStatus, so the event and play count "1" go out only when
		// the ring is neither Playing nor Pause at that point.
		if (ring.State != Ringtone.PlayState.Playing && ring.State != Ringtone.PlayState.Pause) {
			UMengUtil.onPlay(src, type);
			sendPlayCount(ring, "1");
		}
	}

	public static void downloadRingtone(Ringtone ring, String src, RingtoneListFragment.DownloadSuccess listener) {

		// This check runs before the cache test, so network is required even for a cached ring.
		if (!KwRingtonHelper.isNetworkAvaliable()) {
			ToastUtil.show("当前网络不通，请稍后重试");
			return;
		}
		UMengUtil.onDownload(src);
		sendPlayCount(ring, "3");
		// Count "3" has already been sent in both branches. A cached ring is only refreshed in the
		// cache and the listener fires at once; otherwise the listener is handed to downloadRing.
		if (ModMgr.getDownloadMgr().hasCached(ring)) {
			ModMgr.getDownloadMgr().updateDownloadedCache(ring);
			listener.onUpdateDownloadState();
			ToastUtil.show("下载完成");
		} else {
			ModMgr.getDownloadMgr().downloadRing(ring, listener);
			ToastUtil.show("开始下载");
		}
	}

	public static void deleteRingtone(Ringtone ring) {
		UMengUtil.onDelete();
		// A Custom ring is a file at ring.Url: the MediaStore row with that DATA path is removed,
		// then the file itself. A missing file skips both steps.
		if (ring.Type == Ringtone.RingType.Custom) {
			File file = new File(ring.Url);
			if (file.exists()) {
				String where = MediaStore.Audio.Media.DATA + " = ?";
				App.getInstance().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, new String[] { ring.Url });
				file.delete();
			}
		} else {
			ModMgr.getDownloadMgr().deleteDownloadCache(ring);
		}
		// The player is stopped only when this ring object is marked Playing.
		if (ring.State == Ringtone.PlayState.Playing) {
			RingtonePlayer.getInstance().stop();
		}
		ToastUtil.show(ring.Name + "删除成功");
	}

	/**
	 * Returns false only for a Custom ring whose file is missing. The existence check uses
	 * getRingtonePath, but the MediaStore row deleted is the one matching ring.Url. Custom rings
	 * log the set event as "自制" and others as the given type.
	 */
	private static boolean checkCustomRingtoneExist(Ringtone ring, String src, String type) {
		boolean flag = true;
		if (ring.Type == Ringtone.RingType.Custom) {
			String path=ModMgr.getDownloadMgr().getRingtonePath(ring);
			File file=new File(path);
			if (!file.exists()) {
				Toast.makeText(App.getInstance(), "文件不存在！", Toast.LENGTH_LONG).show();

				String where = MediaStore.Audio.Media.DATA + " = ?";
				App.getInstance().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, new String[] { ring.Url });
				flag = false;
			} else {
				UMengUtil.onSet(src, "自制");
			}
		} else {
			UMengUtil.onSet(src, type);
		}
		return flag;
	}

	public static void setRingtone(Ringtone ring, String src) {
		// setAlarm and setNotification repeat this with their own label and RingtoneManager type.
		// Count "2" is sent only when the check passes.
		if (checkCustomRingtoneExist(ring, src, "铃声")) {
			sendPlayCount(ring, "2");
			KwRingtoneManager.setRingtone(App.getInstance(), ring, RingtoneManager.TYPE_RINGTONE);
		}
	}

	public static void setAlarm(Ringtone ring, String src) {
		if (checkCustomRingtoneExist(ring, src, "闹钟")) {
			sendPlayCount(ring, "2");
			KwRingtoneManager.setRingtone(App.getInstance(), ring, RingtoneManager.TYPE_ALARM);
		}
	}

	public static void setNotification(Ringtone ring, String src) {
		if (checkCustomRingtoneExist(ring, src, "通知")) {
			sendPlayCount(ring, "2");
			KwRingtoneManager.setRingtone(App.getInstance(), ring, RingtoneManager.TYPE_NOTIFICATION);
		}
	}

	/**
	 * Unlike setRingtone, there is no existence check and no count. An unrecognized type logs no
	 * event but is still passed to KwRingtoneManager.
	 */
	public static void setRing(Ringtone ring, int type, String src) {
		if (ring.Type == Ringtone.RingType.Custom) {
			UMengUtil.onSet(src, "自制");
		} else {
			switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				UMengUtil.onSet(src, "铃声");
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				UMengUtil.onSet(src, "通知");
				break;
			case RingtoneManager.TYPE_ALARM:
				UMengUtil.onSet(src, "闹钟");
				break;
			}
		}
		KwRingtoneManager.setRingtone(App.getInstance(), ring, type);
	}

	private static void sendString(String Id, String action) {

		String url = UrlManagerUtils.getPlayStatistics(Id, action);
		// A new client is made per call, and the response is only logged, so a failed report does
		// not affect the caller.
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new TextHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				AppLog.d(TAG, " 反馈失败:" + throwable.getMessage());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				AppLog.d(TAG, "反馈成功");
			}
		});
	}

	private static void sendPlayCount(final Ringtone ring, String action) {
		// System rings take their ID from MediaStore _ID in RingtoneUtil.getRingList and are not
		// reported.
		if (ring.Type != Ringtone.RingType.System) {
			sendString(String.valueOf(ring.ID), action);
		}
	}
}
