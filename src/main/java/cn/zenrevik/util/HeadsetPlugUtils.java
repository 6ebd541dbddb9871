/*
 * Listens for headset plug broadcasts on one shared receiver and stops ringtone playback when a
 * headset is unplugged. init registers that receiver with a context, and release must later
 * unregister it from the same context.
 */
package cn.zenrevik.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.zenrevik.data.player.RingtonePlayer;

/**
 * 监听插拔耳机
 * 
 */
public class HeadsetPlugUtils extends BroadcastReceiver {
	private static HeadsetPlugUtils headSetPlugUtils = new HeadsetPlugUtils();
	private int mCurState;

	public static void init(Context context) {
		if (headSetPlugUtils == null) {
			headSetPlugUtils = new HeadsetPlugUtils();
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		context.registerReceiver(headSetPlugUtils, intentFilter);
	}

	public static void release(Context context) {
		context.unregisterReceiver(headSetPlugUtils);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// mCurState starts at 0 and keeps the last "state" extra, so playback stops only on a
		// change from 1 to 0; a first broadcast that reports 0 does nothing.
		if (intent.hasExtra("state")) {
			int oldState = mCurState;
			mCurState = intent.getIntExtra("state", 0);
			// 拔出耳机时停止播放
			if (oldState == 1 && mCurState == 0) {
				RingtonePlayer.getInstance().stopRingtonePlaying();
			}
		}
	}
}
