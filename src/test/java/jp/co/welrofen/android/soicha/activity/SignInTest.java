package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.db.AccountDao;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/** J1: first start, sign in with the PIN, pages load, then the easy page setup opens. */
	@Test
	public void firstStartSignsInWithPinAndLoadsPages() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		twitter.tweet(alice, "はじめてのツイート");

		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		Activity setup = AppUser.nextScreen();
		assertEquals(PageEasySetupActivity.class, setup.getClass());
		assertEquals("alice", new AccountDao(tl).getAllAccount().get(0).screen_name);
		assertEquals(3, Soicha.self.timelines.size());
		AppUser.await(() -> Host.screenText(tl).contains("はじめてのツイート"));
	}
}
