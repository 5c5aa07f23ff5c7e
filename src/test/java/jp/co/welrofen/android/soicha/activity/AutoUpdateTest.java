package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {

	private static ListView home() {
		return Soicha.self.timelines.get(0).getListView();
	}

	/** True once no run of the service (nor the timeline's start of it) is going on. */
	private static boolean serviceIdle() {
		return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("AlarmService_Service"));
	}

	/** Menu, settings: the interval row's choice, and the home auto-update box when asked. */
	private static void setInterval(TimeLineActivity tl, int choice, boolean home) {
		AppUser.menu(tl, R.id.menuTimelineConfig);
		ConfigurationActivity settings = (ConfigurationActivity) AppUser.nextScreen();
		AppUser.tapPreference(settings, settings.getString(R.string.conf_auto_interval));
		Host.idle();
		AppUser.tapDialogItem(choice);
		if (home) {
			AppUser.tapPreference(settings, settings.getString(R.string.conf_auto_home));
		}
		settings.finish();
		Host.backFromCover(tl);
	}

	/**
	 * With an interval and home auto-update set, the service polls when its alarm fires,
	 * stores the new tweets, posts a notification and tells the timeline, which shows them;
	 * setting the interval back to none unbinds and stops it.
	 */
	@Test
	public void alarmPollsHomeAndTheTimelineMergesIt() throws Exception {
		System.setProperty("robolectric.bindRealServices", "true");
		try {
			TwitterStandIn twitter = AppUser.freshStart();
			long alice = twitter.addUser("alice", "Alice").id;
			long bob = twitter.addUser("bob", "Bob").id;
			twitter.follow(alice, bob);
			twitter.tweet(bob, "first");
			TimeLineActivity tl = AppUser.signIn(twitter, "alice");
			AppUser.await(() -> AppUser.rows(home()).equals("first\n"));

			setInterval(tl, 2, true);
			AppUser.await(() -> Soicha.self.isBindService && Soicha.self.isAutoReload);
			Host.startServices();
			AppUser.await(AutoUpdateTest::serviceIdle);
			assertEquals(1, shadowOf((android.app.AlarmManager) tl.getSystemService(Context.ALARM_SERVICE))
					.getScheduledAlarms().size());

			twitter.tweet(bob, "second");
			assertEquals(1, Host.fireAlarms());
			Host.startServices();
			AppUser.await(() -> AppUser.rows(home()).equals("second\nfirst\n"));
			NotificationManager nm = (NotificationManager) tl.getSystemService(Context.NOTIFICATION_SERVICE);
			assertNotNull(shadowOf(nm).getNotification(1));
			assertEquals("ホームに新着ツイートがあります", shadowOf(nm).getNotification(1).tickerText.toString());

			setInterval(tl, 0, false);
			assertFalse(Soicha.self.isBindService);
			twitter.tweet(bob, "third");
			Host.fireAlarms();
			Host.startServices();
			AppUser.await(AutoUpdateTest::serviceIdle);
			Host.idle();
			assertTrue(AppUser.rows(home()).startsWith("second\n"));
		} finally {
			System.clearProperty("robolectric.bindRealServices");
		}
	}
}
