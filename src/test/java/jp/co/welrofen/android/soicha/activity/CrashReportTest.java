/*
 * Checks crash reporting across process restarts. An uncaught exception on a worker thread must
 * reach the default handler exactly once, even after two launches. The next start shows the
 * bug-report dialog, and its positive button sends an ACTION_SEND carrying the exception message.
 * A further start shows no dialog.
 */
package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	/** A crash leaves a report, the next start offers to send it, and only once. */
	@Test
	public void crashReportIsOfferedOnceOnNextStart() throws Exception {
		AppUser.freshStart();
		Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
		AtomicInteger died = new AtomicInteger();
		// Replaces the default handler with a counter, so the number of times the crash is passed
		// on can be checked.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.incrementAndGet());
		try {
			Host.launch(null);
			// The app is launched twice, so a handler added on each start would run twice, but the
			// assert expects one call.
			Host.launch(null);
			Thread worker = new Thread(() -> {
				throw new IllegalStateException("読み込み中に落ちた");
			});
			worker.start();
			worker.join();
			// The process still ends as the system's handler ends it, once however often the app started.
			assertEquals(1, died.get());

			Host.restartProcess();
			Activity tl = Host.launch(null);
			assertTrue(Host.screenText(tl).contains(tl.getString(R.string.bugrp_dialog_title)));
			AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
			// The mail intent sits inside the started intent's EXTRA_INTENT, as it does for a
			// chooser.
			Intent mail = shadowOf(Soicha.self).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("読み込み中に落ちた"));

			// One more restart shows that the report was used up, so no dialog appears.
			Host.restartProcess();
			Host.launch(null);
			assertNull(Host.dialog());
		} finally {
			// The system handler is restored in finally, so later tests run with it even when an
			// assert fails.
			Thread.setDefaultUncaughtExceptionHandler(system);
		}
	}
}
