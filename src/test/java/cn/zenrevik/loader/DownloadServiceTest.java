/*
 * Runs DownloadService through a ServiceController and its private queue, and records
 * DownloadObservable's listener calls through a proxy as "method id [third argument]". The tests
 * cover queue order and the stop at an error, offline downloads, a cancel that races the download
 * thread, and a song queued just as the queue drains. They also cover a broken HTTP reply that
 * FileDownloader retries, and listening to a song without an address. Latches and overridden
 * equals, isEmpty and poll force each race to happen on every run rather than by chance.
 */
package cn.zenrevik.loader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.provider.MediaStore;

import cn.zenrevik.data.bean.Song;
import cn.zenrevik.kwringtone.App;
import cn.zenrevik.kwringtone.Host;
import cn.zenrevik.stubs.StubServer;
import cn.zenrevik.ui.ProgressButtonView;
import cn.zenrevik.util.KwRingtonHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** DownloadService's queue, its error codes, a cancel and the listen failure, as DownloadObservable reports them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	/**
	 * Synchronized because the download thread appends to it while the test thread reads it.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private ServiceController<DownloadService> controller;
	/** Runs on the download thread at each progress, with the song's id. */
	private Consumer<String> progress = id -> {
	};

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		controller = Robolectric.buildService(DownloadService.class).create();
		// A dynamic proxy implements every method of the listener interface, so each callback
		// lands in events whatever its name.
		DownloadObservable.getInstance().setDownloadProgressListener((DownloadObservable.DownloadProgressListener) Proxy
				.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DownloadObservable.DownloadProgressListener.class },
						(proxy, method, args) -> {
							// Keeps the third argument only when there is one: updateProgress
							// becomes "updateProgress 3003 100" with its percent, error becomes
							// "error 9 3" with its code, and listenerBuffer becomes just
							// "listenerBuffer 9".
							events.add(method.getName() + " " + ((Song) args[0]).mMusicId + (args.length > 2 ? " " + args[2] : ""));
							if (method.getName().equals("updateProgress")) {
								progress.accept(((Song) args[0]).mMusicId);
							}
							return null;
						}));
	}

	@SuppressWarnings("unchecked")
	private LinkedList<Song> queue() throws Exception {
		// With the private queue in hand, a test can fill it and run onHandleDownload on its own
		// thread without start commands.
		Field field = DownloadService.class.getDeclaredField("mDownloadDeque");
		field.setAccessible(true);
		return (LinkedList<Song>) field.get(controller.get());
	}

	/** Waits until the latch opens, or other, when given, waits for a lock; 5 s at most. */
	private static void await(CountDownLatch latch, Thread other) {
		try {
			// Polls in 1 ms steps up to 5000 times; while other is BLOCKED on a monitor it cannot
			// count the latch down, so the wait gives way instead of running out the 5 s.
			for (int i = 0; i < 5000 && !latch.await(1, TimeUnit.MILLISECONDS); i++) {
				if (other != null && other.getState() == Thread.State.BLOCKED) {
					return;
				}
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private void startDownload(Song song) {
		// Type 11 queues the song carried under "song"; the cancel test sends type 22 the same
		// way.
		controller.withIntent(new Intent().putExtra("type", 11).putExtra("song", song)).startCommand(0, 1);
	}

	private static Song song(String id) {
		Song song = new Song(false);
		song.mMusicId = id;
		song.mName = "Song " + id;
		// Deleting the saved file makes the song download anew; the offline case shows that an
		// error drops the observer registered here.
		new File(KwRingtonHelper.getSongSavePath(id, null)).delete();
		DownloadObservable.getInstance().registerObserver(id, new ProgressButtonView(App.getInstance(), null));
		return song;
	}

	@Test
	public void queueDownloadsInOrderAndStopsAtAnError() throws Exception {
		LinkedList<Song> queue = queue();
		Song lost = song("9"), first = song("3003"), second = song("3005");
		// no address for an unknown song: error 3, and the songs behind it wait for the next run
		queue.addAll(Arrays.asList(lost, first));
		// onHandleDownload runs on the test thread, so every event is recorded by the time it
		// returns.
		controller.get().onHandleDownload();
		assertEquals(Arrays.asList("error 9 3"), events);
		assertEquals(Arrays.asList(first), queue);

		events.clear();
		queue.add(second);
		controller.get().onHandleDownload();
		assertTrue(queue.isEmpty());
		// done is the index of 3003's 100 percent event, which must follow at least two earlier
		// events; 3005 must reach 100 only after it.
		int last = 0, done = events.indexOf("updateProgress 3003 100");
		assertTrue(events.toString(), done > 1 && events.indexOf("updateProgress 3005 100") > done);
		// Every event up to done must be a 3003 percent; any other event fails the parse, and the
		// percents may never fall.
		for (String event : events.subList(0, done + 1)) {
			int percent = Integer.parseInt(event.replace("updateProgress 3003 ", ""));
			assertTrue(events.toString(), percent >= last);
			last = percent;
		}
		assertTrue(new File(KwRingtonHelper.getSongSavePath("3005", null)).exists());
		// A finished download is entered once in the media provider under its save path.
		Cursor c = App.getInstance().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DATA + "=?", new String[] { KwRingtonHelper.getSongSavePath("3003", null) }, null);
		assertEquals(1, c.getCount());
		c.close();

		// offline: a song already on disk still completes, a new one fails with error 1
		events.clear();
		ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active network the service handles the queue as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		DownloadObservable.getInstance().registerObserver("3003", new ProgressButtonView(App.getInstance(), null));
		// 3003 is already on disk from the run above, so it reaches 100 without the network, while
		// 3002 fails.
		queue.addAll(Arrays.asList(first, song("3002")));
		controller.get().onHandleDownload();
		assertEquals(Arrays.asList("updateProgress 3003 100", "error 3002 1"), events);
		assertFalse(DownloadObservable.getInstance().hasRegisterObserver("3002"));
	}

	@Test
	public void cancellingTheRunningDownloadReportsNoError() throws Exception {
		// stopAsked opens once the cancel reaches the comparison; threadMovedOn opens at the first
		// progress of any song other than 3003.
		CountDownLatch stopAsked = new CountDownLatch(1), threadMovedOn = new CountDownLatch(1);
		// At 3003's progress the download thread waits for the cancel to begin, so the cancel
		// always finds 3003 running.
		progress = id -> {
			if (id.equals("3003")) {
				await(stopAsked, null);
			} else {
				threadMovedOn.countDown();
			}
		};
		// The download runs on its own thread so that the cancel can arrive through a start
		// command from this one.
		Thread download = new Thread(controller.get()::onHandleDownload);
		// The cancel's song holds the service, once it has asked the download to stop, until the
		// download thread has moved on to the next song or waits for the queue.
		Song cancel = new Song(false) {
			@Override
			public boolean equals(Object o) {
				stopAsked.countDown();
				await(threadMovedOn, download);
				return super.equals(o);
			}
		};
		cancel.mMusicId = "3003";
		queue().addAll(Arrays.asList(song("3003"), song("3005")));
		download.start();
		// The first event shows 3003 has started before the cancel is sent.
		assertTrue(Host.waitFor(() -> !events.isEmpty()));
		// Type 22 carries the cancel; the override above runs when the service compares this song
		// with its own.
		controller.withIntent(new Intent().putExtra("type", 22).putExtra("song", cancel)).startCommand(0, 1);
		download.join();
		assertTrue(events.toString(), events.contains("cancelDownload 3003"));
		// Stopping the running transfer is reported as cancelDownload, never as error 3 for that
		// song.
		assertFalse(events.toString(), events.contains("error 3003 3"));
	}

	@Test
	public void aSongQueuedAsTheQueueRunsEmptyIsStillDownloaded() throws Exception {
		// drained opens when the service thread first finds the queue empty; queued opens once the
		// second song has been started.
		CountDownLatch drained = new CountDownLatch(1), queued = new CountDownLatch(1);
		Thread test = Thread.currentThread();
		// The service thread, on finding the queue empty, waits there until this thread has queued
		// a song or waits for the queue.
		LinkedList<Song> queue = new LinkedList<Song>() {
			// held makes the pause happen once, on the first empty result seen by a thread other
			// than the test.
			private boolean held;

			private void hold() {
				// The test thread's own calls from startDownload pass straight through; otherwise
				// it would wait on itself.
				if (!held && Thread.currentThread() != test) {
					held = true;
					drained.countDown();
					await(queued, test);
				}
			}

			@Override
			public boolean isEmpty() {
				boolean empty = super.isEmpty();
				if (empty) {
					hold();
				}
				return empty;
			}

			@Override
			public Song poll() {
				Song song = super.poll();
				if (song == null) {
					hold();
				}
				return song;
			}
		};
		Field field = DownloadService.class.getDeclaredField("mDownloadDeque");
		field.setAccessible(true);
		// The holding queue replaces the service's own before any start command arrives.
		field.set(controller.get(), queue);
		startDownload(song("3003"));
		// Past this point the service thread is paused right after finding the queue empty, the
		// moment a new song could be missed.
		await(drained, null);
		startDownload(song("3005"));
		queued.countDown();
		assertTrue(events.toString(), Host.waitFor(() -> events.contains("updateProgress 3005 100")));
	}

	@Test
	public void aDownloadBrokenOffIsRetriedFromTheStart() throws Exception {
		byte[] body = StubServer.mp3(4000);
		File file = new File(KwRingtonHelper.getSongSavePath("3007", null));
		file.delete();
		// Port 0 picks a free loopback port; the backlog of two leaves room for the first request
		// and its retry.
		try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
			// The first answer breaks off after half the song, the second is whole.
			new Thread(() -> {
				for (int i = 0; i < 2; i++) {
					try (Socket socket = server.accept()) {
						BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						// Reads and discards the request headers up to the blank line that ends
						// them.
						while (!request.readLine().isEmpty()) {
						}
						OutputStream out = socket.getOutputStream();
						if (i == 0) {
							// Announces one chunk of half the body, in hex, and sends it, then
							// closes without the final zero-length chunk, so the reply ends short.
							out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(body.length / 2) + "\r\n").getBytes());
							out.write(body, 0, body.length / 2);
						} else {
							// The second reply is whole, with a Content-Length header.
							out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
							out.write(body);
						}
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				}
			}).start();
			// downloadMusic must report success, and the file must equal the body byte for byte,
			// which shows the retry started over rather than appending to the partial data.
			assertTrue(new FileDownloader().downloadMusic(song("3007"), "http://127.0.0.1:" + server.getLocalPort() + "/3007.mp3", file.getPath()));
		}
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void listeningToASongWithoutAddressFails() {
		Song lost = new Song(false);
		lost.mMusicId = "9";
		// mIsListen turns the type 11 command into a listen request; id 9 has no address, as error
		// 3 in the first test shows.
		lost.mIsListen = true;
		controller.withIntent(new Intent().putExtra("type", 11).putExtra("song", lost)).startCommand(0, 1);
		assertTrue(Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals("播放失败，请重试！", ShadowToast.getTextOfLatestToast());
		// Listening reports buffering first and then the failure, without going through the
		// download errors.
		assertEquals(Arrays.asList("listenerBuffer 9", "listenerFailed 9"), events);
	}
}
