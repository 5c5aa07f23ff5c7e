/*
 * Robolectric test of the tweet detail actions: official retweet, favorite, and deleting a tweet,
 * an own retweet and a DM. Alice follows bob, and she starts with a tweet, a DM and a retweet of
 * carol's tweet to delete. Dave's account is saved before sign-in so the retweet can be sent from
 * a chosen account. open taps a timeline row and returns the detail screen it starts. Each action
 * is confirmed in a dialog, waits for the detail screen to finish, then is checked against
 * TwitterStandIn's records and the timeline text.
 */
package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.db.AccountDao;
import jp.co.welrofen.android.soicha.db.AccountEntity;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class RetweetFavoriteDeleteTest {

	/** Official RT by a chosen account, favorite and unfavorite, delete a tweet, an own RT and a DM. */
	@Test
	public void retweetsFavoritesAndDeletes() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		long bob = twitter.addUser("bob", "Bob").id;
		long dave = twitter.addUser("dave", "Dave").id;
		twitter.follow(alice, bob);
		twitter.follow(bob, alice);
		TwitterStandIn.Tweet news = twitter.tweet(bob, "ニュースです");
		twitter.tweet(alice, "消すツイート");
		twitter.dm(alice, bob, "消すDM");
		// Alice retweets carol's tweet so her timeline holds an own retweet that the detail screen
		// offers to undo.
		twitter.retweet(alice, twitter.tweet(twitter.addUser("carol", "Carol").id, "取り消すRT").id);
		// A second account already saved on the device.
		AccountEntity second = new AccountEntity();
		second.screen_name = "dave";
		second.user_id = dave;
		second.access_token = twitter.accessToken(dave)[0];
		second.access_secret = twitter.accessToken(dave)[1];
		// Saved before sign-in, so the app already has a second account when the retweet dialog
		// opens.
		new AccountDao(RuntimeEnvironment.getApplication()).insertOrReplace(second);
		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		// Clears the record of activities started during sign-in.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		AppUser.row(tl, "ニュースです");
		// Waits for the timeline's loading to end before the detail screens are opened.
		AppUser.await(() -> !Soicha.self.isReloading);

		// Official RT: with two accounts the user may choose dave; then alice retweets too.
		Activity detail = open(tl, "ニュースです");
		AppUser.tap(detail, R.id.linearLayoutFormulaRT);
		// The neutral button opens the account list, and item 0 is dave, as the check on the
		// dialog text confirms.
		AppUser.tapDialog(DialogInterface.BUTTON_NEUTRAL);
		AppUser.tapDialogItem(0);
		assertTrue(Host.screenText(detail).contains("daveのアカウント"));
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		// Dave's retweet is recorded as his only tweet.
		AppUser.await(() -> twitter.tweetsOf(dave).size() == 1);
		AppUser.tap(detail, R.id.linearLayoutFormulaRT);
		// The positive button retweets as alice, so her newest tweet becomes a retweet of the news
		// tweet.
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		AppUser.await(() -> twitter.tweetsOf(alice).get(0).retweetOf == news.id);

		// Favorite, then unfavorite: the row's mark follows.
		AppUser.tap(detail, R.id.linearLayoutFavorites);
		// Favoriting closes the detail screen by itself.
		AppUser.await(detail::isFinishing);
		assertTrue(twitter.favoritesOf(alice).contains(news.id));
		// The row's favorite mark is kept and awaited because the timeline updates it after the
		// detail screen closes.
		View mark = AppUser.row(tl, "ニュースです").findViewById(R.id.TLElementAdditionFavarite);
		AppUser.await(() -> mark.getVisibility() == View.VISIBLE);
		detail = open(tl, "ニュースです");
		AppUser.tap(detail, R.id.linearLayoutFavorites);
		AppUser.await(detail::isFinishing);
		assertFalse(twitter.favoritesOf(alice).contains(news.id));

		// Delete her own tweet after the confirmation; the row goes.
		detail = open(tl, "消すツイート");
		AppUser.tap(detail, R.id.linearLayoutTweetDelete);
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		AppUser.await(detail::isFinishing);
		// Alice had three tweets: her own tweet, the retweet of carol and the retweet of news.
		// Deleting the first leaves two.
		assertEquals(2, twitter.tweetsOf(alice).size());
		AppUser.await(() -> !Host.screenText(tl).contains("消すツイート"));

		// Her retweet of carol's tweet: the button undoes the RT.
		detail = open(tl, "取り消すRT");
		// For alice's own retweet, the delete button carries the undo-retweet label.
		assertEquals(detail.getString(R.string.twtdl_delete_rt_text), ((TextView) detail.findViewById(R.id.TxtBtnName05)).getText().toString());
		AppUser.tap(detail, R.id.linearLayoutTweetDelete);
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		AppUser.await(detail::isFinishing);
		assertEquals(1, twitter.tweetsOf(alice).size());
		// The one tweet left is the retweet of news.
		assertEquals(news.id, twitter.tweetsOf(alice).get(0).retweetOf);

		// On the DM page (the mention/DM button, twice) her sent DM is deleted.
		AppUser.tap(tl, R.id.MentionDmButtonArea);
		AppUser.tap(tl, R.id.MentionDmButtonArea);
		detail = open(tl, "消すDM");
		AppUser.tap(detail, R.id.linearLayoutTweetDelete);
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		AppUser.await(detail::isFinishing);
		// Alice's DM was the only one, so none remain.
		assertEquals(0, twitter.dms().size());
		AppUser.await(() -> !Host.screenText(tl).contains("消すDM"));
	}

	/**
	 * Asserts that the row took the click, then returns the screen it started.
	 */
	private static Activity open(Activity tl, String text) {
		assertTrue(AppUser.row(tl, text).performClick());
		return AppUser.nextScreen();
	}
}
