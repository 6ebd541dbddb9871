/*
 * Prepares what every Robolectric test here expects of a phone. setUp starts StubServer, mounts
 * external storage and gives it free space, and makes every MediaPlayer source report a length. It
 * then registers MediaProvider under the "media" authority and fills it with three internal sounds
 * and two songs, whose files are written to disk. setUp also resets the service controller and the
 * last started activity, so each test must call it first. waitFor then drives the app: it idles
 * the main looper and turns each service or activity start that the app asked for into a real
 * Robolectric instance, repeating until the condition holds.
 */
package cn.zenrevik.kwringtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import cn.zenrevik.loader.DownloadService;
import cn.zenrevik.stubs.MediaProvider;
import cn.zenrevik.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's part, which Robolectric leaves to its host: mounted external storage with free
 * space, the stub servers, the media provider with a few system sounds and songs, media players
 * that know every source, and the services and activities that the app starts.
 */
public class Host {
	/**
	 * Built on the first started service and reused for later intents, so every start command
	 * reaches one DownloadService instance, as one running service would.
	 */
	private static ServiceController<DownloadService> downloadService;
	/** The activity that the app started last, or null. */
	public static Activity startedActivity;

	public static void setUp() throws IOException {
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers the storage directory with 1 << 20 blocks in all and 1 << 19 of them free and
		// available, so space checks pass.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		// Every data source reports a 3000 ms duration and no preparation delay, so playback can
		// prepare whatever the path.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		byte[] mp3 = StubServer.mp3(4000);
		File sounds = new File(Environment.getExternalStorageDirectory(), "Audio");
		addAudio(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new File(sounds, "Ringtone/Flute.mp3"), MediaStore.Audio.Media.IS_RINGTONE, mp3);
		addAudio(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new File(sounds, "Notification/Chime.mp3"), MediaStore.Audio.Media.IS_NOTIFICATION, mp3);
		addAudio(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new File(sounds, "Alarm/Bells.mp3"), MediaStore.Audio.Media.IS_ALARM, mp3);
		addAudio(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new File(Environment.getExternalStorageDirectory(), "Music/Summer Rain.mp3"), MediaStore.Audio.Media.IS_MUSIC, mp3);
		addAudio(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new File(Environment.getExternalStorageDirectory(), "Music/Night Road.mp3"), MediaStore.Audio.Media.IS_MUSIC, mp3);
		downloadService = null;
		startedActivity = null;
	}

	/** Writes the file and lists it in the media provider under the given kind. */
	public static void addAudio(android.net.Uri table, File file, String kind, byte[] data) throws IOException {
		writeFile(file, data);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		// The title is the file name cut at its first dot: "Summer Rain.mp3" gives "Summer Rain".
		values.put(MediaStore.MediaColumns.TITLE, file.getName().replaceAll("\\..*", ""));
		values.put(MediaStore.MediaColumns.SIZE, data.length);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		values.put(MediaStore.Audio.Media.ARTIST, "Host");
		values.put(MediaStore.Audio.Media.DURATION, 4000);
		// kind is one of the IS_* column names; setting it true is what puts the row among
		// ringtones, notifications, alarms or music.
		values.put(kind, true);
		App.getInstance().getContentResolver().insert(table, values);
	}

	public static File writeFile(File file, byte[] data) throws IOException {
		// FileOutputStream cannot create directories, so missing parents are made first.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	/** Runs the services that the app started since the last call, as the phone would. */
	public static void runStartedServices() {
		Intent intent;
		// getNextStartedService hands out each started intent once, so each call runs only the
		// starts that are new since the last call.
		while ((intent = shadowOf(App.getInstance()).getNextStartedService()) != null) {
			if (downloadService == null) {
				downloadService = Robolectric.buildService(DownloadService.class, intent).create();
			}
			downloadService.withIntent(intent).startCommand(0, 1);
		}
	}

	/** Starts the activities that the app started since the last call, as the phone would. */
	private static void runStartedActivities() {
		Intent intent;
		while ((intent = shadowOf(App.getInstance()).getNextStartedActivity()) != null) {
			try {
				// The class named by the intent's component is built and taken through setup, and
				// it becomes startedActivity; a later start replaces it.
				Class<? extends Activity> page = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				startedActivity = Robolectric.buildActivity(page, intent).setup().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Idles the main looper, and runs started services and activities, until done or 20 s have passed. */
	public static boolean waitFor(BooleanSupplier done) {
		// The deadline is wall-clock time; the 20 ms sleep between passes gives background threads
		// time to work. A done that is already true, such as () -> true, gives exactly one pass.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			runStartedActivities();
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}
}
