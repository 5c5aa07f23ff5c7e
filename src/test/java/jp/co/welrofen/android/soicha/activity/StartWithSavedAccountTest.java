package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.DialogInterface;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.Soicha;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartWithSavedAccountTest {

	/**
	 * The next start after the sign-in opens no sign-in screen, builds the saved pages of the
	 * saved account and shows the cached rows of the current page without fetching it again.
	 */
	@Test
	public void nextStartShowsSavedPagesWithCachedRows() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		twitter.tweet(alice, "前回読んだツイート");
		TimeLineActivity first = AppUser.signIn(twitter, "alice");
		AppUser.nextScreen();
		AppUser.await(() -> Host.screenText(first).contains("前回読んだツイート"));
		twitter.tweet(alice, "閉じている間のツイート");

		Host.restartProcess();
		TimeLineActivity tl = (TimeLineActivity) Host.launch(null);
		// The first start with a saved account shows the version notice once more.
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		AppUser.await(() -> Host.screenText(tl).contains("前回読んだツイート"));
		assertNull(Host.next());
		assertEquals("alice", Soicha.self.account.loginname);
		assertEquals(3, Soicha.self.timelines.size());
		assertFalse(Host.waitFor(() -> Host.screenText(tl).contains("閉じている間のツイート"), 1000));

		// Once seen, the notice stays away: the pages load at once.
		Host.restartProcess();
		TimeLineActivity third = (TimeLineActivity) Host.launch(null);
		AppUser.await(() -> Host.screenText(third).contains("前回読んだツイート"));
	}
}
