/*
 * Checks the Help and End menu items of the timeline screen. Auto-load is turned on for the first
 * account. The process is then restarted, and the auto-update service is declared unbindable
 * before launch. The test waits until auto reload runs and the timer receiver is registered. Help
 * must start a VIEW intent for the manual URL. End must kill the process, turn off auto reload,
 * unregister the receiver, stop the service, delete a planted cache file and leave the database
 * file in place.
 */
package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class EndAndHelpTest {

	/**
	 * Help opens the manual in the browser; End stops the auto-update, clears the caches,
	 * keeps the account and ends the process.
	 */
	@Test
	public void helpOpensManualAndEndStopsAutoUpdate() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		twitter.addUser("alice", "Alice");
		AppUser.signIn(twitter, "alice");
		// Discards the screen that sign-in opens first.
		AppUser.nextScreen();
		new SoichaConfig().setAutoLoadTweetInterval(0, "5");
		Host.restartProcess();
		// As on a device while the service's onBind answers no binder: no connection is made.
		shadowOf(Soicha.self).declareComponentUnbindable(new ComponentName(Soicha.self, SoichaAutoUpdateService.class));
		TimeLineActivity tl = (TimeLineActivity) Host.launch(null);
		// Accepts the dialog shown at launch; the await then waits for auto reload and a current
		// page.
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		AppUser.await(() -> Soicha.self.isAutoReload && Soicha.self.currentTimeline != null);
		// The action must match the one the timer receiver is registered for; the same intent
		// checks unregistration after End.
		Intent timer = new Intent("Soicha AutoReload Timer Service");
		assertTrue(shadowOf(Soicha.self).hasReceiverForIntent(timer));

		AppUser.menu(tl, R.id.menuTimelineHelp);
		Intent help = shadowOf(Soicha.self).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://www.manual-site.example/android/Manual/ja/", help.getDataString());

		// A file planted under the cache directory shows whether End clears the caches.
		File cached = new File(tl.getCacheDir(), "webviewCache/page");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		AppUser.menu(tl, R.id.menuTimelineEnd);
		// Robolectric only records the kill, so the assertions after it still run.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertFalse(Soicha.self.isAutoReload);
		assertFalse(shadowOf(Soicha.self).hasReceiverForIntent(timer));
		assertEquals(SoichaAutoUpdateService.class.getName(),
				shadowOf(Soicha.self).getNextStoppedService().getComponent().getClassName());
		assertFalse(cached.exists());
		// The database file survives, which keeps the account.
		assertTrue(tl.getDatabasePath("tweetme.db").exists());
	}
}
