/*
 * One shared instance posts work through a Handler on the main looper. attachMessage and
 * detachMessage change the per-MessageID lists under the instance lock. asyncNotify takes the same
 * lock only to copy a list, so callbacks run with no lock held.
 */
package cn.zenrevik.core.messagemgr;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Runs code on the main thread and delivers notifications to the observers attached under a
 * MessageID, also on the main thread.
 */
public class MessageManager {
	private static final MessageManager instance = new MessageManager();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Observers are held as plain Objects. Attaching the same observer twice keeps one entry,
	 * since contains and remove use equals.
	 */
	private final EnumMap<MessageID, List<Object>> mObservers = new EnumMap<MessageID, List<Object>>(MessageID.class);

	public static abstract class Runner {
		public abstract void call();
	}

	public static abstract class Caller<T> {
		/**
		 * Rewritten before each call in asyncNotify, so call reads the current observer from it.
		 */
		public T ob;

		public abstract void call();
	}

	public static MessageManager getInstance() {
		return instance;
	}

	/** Runs on the main thread and returns once it has run; at once when already there. */
	public void syncRun(final Runner runner) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runner.call();
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					runner.call();
				} finally {
					// Counting down in finally frees the waiting thread even when the runner
					// throws on the main thread.
					done.countDown();
				}
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			// An interrupt ends the wait early with the flag restored; the posted runner may still
			// run afterwards.
			Thread.currentThread().interrupt();
		}
	}

	public void asyncRun(final Runner runner) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				runner.call();
			}
		});
	}

	public synchronized void attachMessage(MessageID id, Object observer) {
		List<Object> list = mObservers.get(id);
		if (list == null) {
			list = new ArrayList<Object>();
			mObservers.put(id, list);
		}
		if (!list.contains(observer)) {
			list.add(observer);
		}
	}

	public synchronized void detachMessage(MessageID id, Object observer) {
		List<Object> list = mObservers.get(id);
		if (list != null) {
			list.remove(observer);
		}
	}

	/** Calls the caller once for each observer attached under id, with ob set. */
	public void asyncNotify(final MessageID id, final Caller<?> caller) {
		mHandler.post(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				List<Object> list;
				synchronized (MessageManager.this) {
					List<Object> attached = mObservers.get(id);
					if (attached == null) {
						return;
					}
					// The snapshot is taken when the post runs, not when notify is called.
					// Observers attached in between are included, and callbacks may attach or
					// detach freely.
					list = new ArrayList<Object>(attached);
				}
				Caller<Object> c = (Caller<Object>) caller;
				for (Object ob : list) {
					c.ob = ob;
					c.call();
				}
			}
		});
	}
}
