package jp.co.welrofen.android.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * An AsyncTask look-alike that runs on a small fixed pool shared by all tasks.
 * onPreExecute runs on the thread that calls execute, doInBackground on the pool, and
 * onPostExecute on the main looper. A cancelled, failed or rejected run still gets exactly one
 * onPostExecute(null), so callers can reset their loading state.
 */
public abstract class LimitedAsyncTask<Params, Progress, Result> {

	private static final String TAG = "LimitedAsyncTask";

	/** Avatar alone may queue 150 requests, so the pool stays small. */
	private static final int POOL_SIZE = 3;

	private static final int PENDING = 0;
	private static final int RUNNING = 1;
	private static final int FINISHED = 2;

	private static ExecutorService executor;

	private final AtomicInteger state = new AtomicInteger(PENDING);
	private volatile boolean cancelled = false;
	private Thread worker;

	public LimitedAsyncTask() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	public final boolean isCancelled() {
		return cancelled;
	}

	/**
	 * A queued task gets onPostExecute(null) at once. A running one is interrupted when
	 * mayInterruptIfRunning is set and gets onPostExecute(null) when doInBackground returns.
	 * @return true when the task had not finished yet
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		if (state.compareAndSet(PENDING, FINISHED)) {
			postResult(null);
			return true;
		}
		// Read before the interrupt, which may let the run finish at once.
		boolean running = state.get() == RUNNING;
		if (mayInterruptIfRunning) {
			synchronized (this) {
				if (worker != null) {
					worker.interrupt();
				}
			}
		}
		return running;
	}

	public final void execute(final Params... params) {
		onPreExecute();
		Runnable job = new Runnable() {
			@Override
			public void run() {
				if (!state.compareAndSet(PENDING, RUNNING)) {
					// Cancelled while queued: cancel has already posted onPostExecute(null).
					return;
				}
				synchronized (LimitedAsyncTask.this) {
					worker = Thread.currentThread();
				}
				Result result = null;
				try {
					if (!cancelled) {
						result = doInBackground(params);
					}
				} catch (Throwable t) {
					Log.e(TAG, "doInBackground failed", t);
				} finally {
					synchronized (LimitedAsyncTask.this) {
						worker = null;
					}
					Thread.interrupted();
				}
				state.set(FINISHED);
				postResult(cancelled ? null : result);
			}
		};
		try {
			getExecutor().execute(job);
		} catch (RejectedExecutionException e) {
			Log.e(TAG, "task rejected", e);
			if (state.compareAndSet(PENDING, FINISHED)) {
				postResult(null);
			}
		}
	}

	private void postResult(final Result result) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onPostExecute(result);
			}
		});
	}

	private static synchronized ExecutorService getExecutor() {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
				private final AtomicInteger count = new AtomicInteger(1);

				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, TAG + " #" + count.getAndIncrement());
					t.setDaemon(true);
					return t;
				}
			});
		}
		return executor;
	}

	/**
	 * Closes the pool; queued tasks still run. The next execute creates a new pool.
	 */
	public static synchronized void shutdown() {
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}
}
