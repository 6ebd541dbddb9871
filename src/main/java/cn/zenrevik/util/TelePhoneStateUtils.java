/*
 * Pauses ringtone playback while a call rings and resumes it when the phone returns to idle. init
 * registers one shared static PhoneStateListener with the TelephonyManager, and release
 * unregisters that same object. The two calls should therefore be paired, and release should come
 * after init. The broadcast entry point is empty, so all work happens through the registered
 * listener.
 */
package cn.zenrevik.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import cn.zenrevik.data.player.RingtonePlayer;

/**
 * 监听电话状态：来电响铃时暂停铃声播放，回到空闲状态时继续播放
 */
public class TelePhoneStateUtils extends BroadcastReceiver {
	/**
	 * The listener is a single static instance, so release can remove exactly the object that init
	 * added.
	 */
	private static PhoneStateListener listener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			// The off-hook state falls through to the default case, so answering a call neither
			// pauses nor resumes playback.
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				RingtonePlayer.getInstance().phoneHoodOffAndPlay();
				break;

			case TelephonyManager.CALL_STATE_RINGING:
				RingtonePlayer.getInstance().phoneComeAndPause();
				break;
			default:
				break;

			}
		}
	};

	public TelePhoneStateUtils() {
		super();
	}

	@Override
	public void onReceive(Context paramContext, Intent paramIntent) {
	}

	public static void init(Context context) {
		TelephonyManager tpManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// LISTEN_CALL_STATE limits callbacks to call-state changes.
		tpManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	public static void release(Context context) {
		TelephonyManager tpManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// LISTEN_NONE stops all callbacks for this listener.
		tpManager.listen(listener, PhoneStateListener.LISTEN_NONE);
	}

}
