/*
 * Checks how a fresh MainActivity reacts to outside events: push service broadcasts carrying JSON
 * custom content, headset plug changes, phone call state, and the crash handler's report.
 * Broadcasts are handled on the main looper, so each check first idles the looper shadow or polls
 * with Host.waitFor. The crash test reaches a private logCrash method by reflection, on whatever
 * default uncaught-exception handler is installed, and then searches the crash directory for the
 * report.
 */
package cn.zenrevik.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.zenrevik.data.bean.Ringtone;
import cn.zenrevik.data.player.RingtonePlayer;
import cn.zenrevik.kwringtone.Host;
import cn.zenrevik.kwringtone.MainActivity;
import cn.zenrevik.kwringtone.R;
import cn.zenrevik.ui.Screens;
import cn.zenrevik.ui.SpecialDetailListFragment;
import cn.zenrevik.ui.WeekTopListFragment;
import cn.zenrevik.ui.util.RingtoneAction;
import cn.zenrevik.ui.util.RingtoneUtil;

import com.tencent.android.tpush.XGPushBaseReceiver;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Push messages, headset and calls, the crash report. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Sends a broadcast of the push service, as it would on a message or a notification click. */
	private void push(String action, String content, String customContent) {
		// The extras are named content and custom_content; a null content is still put as an
		// extra.
		activity.sendBroadcast(new Intent(action).putExtra("content", content).putExtra("custom_content", customContent));
	}

	/** Clicks a notification; true when a page of the given class opens showing the given text. */
	private boolean click(String customContent, Class<?> page, String text) {
		// Only the custom content is sent for a click, and its key field decides what opens.
		push(XGPushBaseReceiver.ACTION_NOTIFICATION_CLICKED, null, customContent);
		return Host.waitFor(() -> page.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.main_layout))
				&& Screens.find(activity.getWindow().getDecorView(), text) != null);
	}

	@Test
	public void pushOpensSpecialOrWeekTopOrNothing() {
		// Key 30 is not acted on: after idling, nothing has been added to the back stack.
		push(XGPushBaseReceiver.ACTION_NOTIFICATION_CLICKED, null, "{\"key\":30,\"id\":\"503\"}");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

		// Key 10 with an id opens SpecialDetailListFragment, whose rings load and show; the name
		// from the payload also appears.
		assertTrue(click("{\"key\":10,\"id\":\"503\",\"name\":\"欢乐搞笑\",\"info\":\"来电也能笑出声\"}",
				SpecialDetailListFragment.class, "外星人来电"));
		assertNotNull(Screens.find(activity.getWindow().getDecorView(), "欢乐搞笑"));
		// Back leaves the special before the chart is opened.
		activity.onBackPressed();
		// Key 20 with a title opens WeekTopListFragment, which shows that title.
		assertTrue(click("{\"key\":20,\"title\":\"经典榜\",\"type\":5}", WeekTopListFragment.class, "钢琴小夜曲"));
		assertNotNull(Screens.find(activity.getWindow().getDecorView(), "经典榜"));

		// A text message, unlike a click, shows its content in a toast behind the 收到消息: prefix.
		push(XGPushBaseReceiver.ACTION_TEXT_MESSAGE, "新铃声上架", "{\"key\":1}");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("收到消息:新铃声上架", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void headsetUnplugStopsAndCallPausesThenResumes() {
		RingtonePlayer player = RingtonePlayer.getInstance();
		// Type 1 is RingtoneManager.TYPE_RINGTONE, so this is a system ring from the media
		// provider, and it is Playing right after the call with no buffering.
		Ringtone ring = RingtoneUtil.getRingList(1).get(0);
		RingtoneAction.playRingtone(ring, "test", "test");
		assertEquals(Ringtone.PlayState.Playing, ring.State);
		// Plugging in (state 1) leaves playback alone; only an unplug (state 0) pauses it.
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isSongPlaying());
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Ringtone.PlayState.Pause, ring.State);
		assertFalse(player.isSongPlaying());

		// Restarts and advances the looper by 500 ms so that the player is really playing before
		// the call comes in.
		RingtoneAction.playRingtone(ring, "test", "test");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(player.isSongPlaying());
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
		// No idling comes between the call state change and the check, so the pause happens as the
		// state is set.
		assertFalse(player.isSongPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		// Going back to idle resumes the ring that the call paused.
		assertTrue(player.isSongPlaying());
		// Stopped so that the singleton player does not keep playing into later tests.
		player.stopRingtonePlaying();
	}

	@Test
	public void crashHandlerWritesReport() throws Exception {
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// getDeclaredMethod looks only at the handler's own class, so logCrash(String) must be
		// declared there and not inherited.
		Method logCrash = handler.getClass().getDeclaredMethod("logCrash", String.class);
		logCrash.setAccessible(true);
		// nanoTime makes the trace unique, so a report left by an earlier run cannot satisfy the
		// check.
		String trace = "java.lang.IllegalStateException: crash " + System.nanoTime();
		logCrash.invoke(handler, trace);
		boolean found = false;
		// Report file names are not known, so every file in the crash directory is read.
		for (File report : new File(DirUtils.getDirectory(DirUtils.KWDIR_CRASH)).listFiles()) {
			String text = new String(Files.readAllBytes(report.toPath()), "UTF-8");
			// the device id that DeviceUtils made and keeps
			found |= text.contains("EXCEPTION:\n" + trace) && text.matches("(?s).*\nU:\\d+\n.*");
		}
		assertTrue(found);
	}
}
