/*
 * Checks how LimitedAsyncTask delivers results: a cancelled run, or one whose background work
 * throws, still reaches onPostExecute once with null, and execute works again after the static
 * shutdown. Task records the delivery count and value. waitDone polls for the delivery by sleeping
 * and draining the main looper, where onPostExecute runs under Robolectric, for up to 500 rounds
 * of 10 ms.
 */
package jp.co.welrofen.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class LimitedAsyncTaskTest {

	/** Records what onPostExecute received; done counts deliveries. */
	private static class Task extends LimitedAsyncTask<Void, Void, String> {
		/**
		 * Counted down on the worker thread, so the test knows the run has begun before it cancels
		 * it.
		 */
		final CountDownLatch started = new CountDownLatch(1);
		volatile boolean interrupted;
		volatile boolean fail;
		volatile boolean block;
		/**
		 * done and result are written by onPostExecute on the main looper, the same thread the
		 * test reads them from.
		 */
		int done;
		String result = "unset";

		@Override
		protected String doInBackground(Void... params) {
			started.countDown();
			if (fail) {
				throw new IllegalStateException("fail");
			}
			if (block) {
				try {
					// Ten seconds is long enough that only the interrupt from cancel(true) ends
					// the sleep within the test.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			return "ok";
		}

		@Override
		protected void onPostExecute(String r) {
			done++;
			result = r;
		}
	}

	private static void waitDone(Task t) throws InterruptedException {
		// Stops at the first delivery; if none comes within about 5 seconds, it returns and the
		// asserts that follow fail.
		for (int i = 0; i < 500 && t.done == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void cancelledOrFailedRunDeliversNull() throws Exception {
		Task running = new Task();
		running.block = true;
		running.execute();
		assertTrue(running.started.await(5, TimeUnit.SECONDS));
		assertTrue(running.cancel(true));
		waitDone(running);
		assertTrue(running.interrupted);
		assertEquals(null, running.result);

		Task failing = new Task();
		failing.fail = true;
		failing.execute();
		waitDone(failing);
		assertEquals(null, failing.result);
		// The extra idle after both deliveries shows that each task delivered exactly once and not
		// again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, running.done);
		assertEquals(1, failing.done);
	}

	@Test
	public void executeWorksAfterShutdown() throws Exception {
		Task before = new Task();
		before.execute();
		waitDone(before);
		// Shuts down after one completed run; the next task must still run and deliver "ok".
		LimitedAsyncTask.shutdown();
		Task task = new Task();
		task.execute();
		waitDone(task);
		assertEquals("ok", task.result);
	}
}
