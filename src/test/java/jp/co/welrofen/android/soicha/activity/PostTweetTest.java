/*
 * Tests posting and replying. The footer editor posts after one cancelled and one accepted
 * confirmation, a reply from the tweet detail carries the in-reply-to id, reply-all with a quote
 * and the quote RT prefill the text, and a long press on an avatar starts a reply. Each check
 * reads the editor's fields or what TwitterStandIn stored for alice.
 */
package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class PostTweetTest {

	/** Tweet from the footer, reply from the detail, reply-all, quote RT and the avatar long-press. */
	@Test
	public void tweetsFromTheFooterAndRepliesFromDetailAndAvatar() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		long bob = twitter.addUser("bob", "Bob").id;
		twitter.addUser("carol", "Carol");
		twitter.follow(alice, bob);
		TwitterStandIn.Tweet hello = twitter.tweet(bob, "@alice @carol 元気?");
		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// Reloading after a tweet lets the posted text appear on the timeline below.
		new SoichaConfig().setReloadAfterTweet(alice, true);
		AppUser.row(tl, "元気?");

		// The footer opens the editor; the count follows the text; cancelling the confirmation sends nothing.
		AppUser.tap(tl, R.id.TimelineTweetArea);
		Activity post = AppUser.nextScreen();
		AppUser.type(post, R.id.tweet_PostTweetMessage, "こんにちは");
		// Five typed characters leave 140 - 5 = 135.
		assertEquals("135", text(post, R.id.tweet_CharacterCount));
		AppUser.tap(post, R.id.tweet_Update);
		// The negative button cancels; only the second, accepted confirmation sends.
		AppUser.tapDialog(DialogInterface.BUTTON_NEGATIVE);
		AppUser.tap(post, R.id.tweet_Update);
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		AppUser.await(post::isFinishing);
		assertEquals(post.getString(R.string.tweet_post_tweet_success_message), ShadowToast.getTextOfLatestToast());
		// The send sound was played from the app's sound pool.
		assertTrue(shadowOf(Soicha.self.soundPool).wasResourcePlayed(R.raw.send));
		// Exactly one tweet confirms that the cancelled attempt sent nothing.
		assertEquals(1, twitter.tweetsOf(alice).size());
		Host.returnResult(post, tl);
		AppUser.row(tl, "こんにちは");

		// Reply from the detail, with no quote: it is tied to bob's tweet.
		AppUser.row(tl, "元気?").performClick();
		Activity detail = AppUser.nextScreen();
		AppUser.tap(detail, R.id.linearLayoutReply);
		// Entry 0 replies without a quote: only the mention is prefilled, and bob's text is shown
		// as the tweet replied to.
		AppUser.tapDialogItem(0);
		post = AppUser.nextScreen();
		assertEquals("@bob ", text(post, R.id.tweet_PostTweetMessage));
		assertEquals("@alice @carol 元気?", text(post, R.id.tweet_InReplyToText));
		AppUser.type(post, R.id.tweet_PostTweetMessage, "@bob 元気です");
		AppUser.tap(post, R.id.tweet_Update);
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		AppUser.await(post::isFinishing);
		// The stored reply points at bob's tweet.
		assertEquals(hello.id, twitter.tweetsOf(alice).get(0).inReplyToStatusId);
		// Returns to the detail screen for the next buttons.
		Host.comeBack(detail);

		// Reply-all with a quote leaves out the account itself; QT RT quotes the text.
		AppUser.tap(detail, R.id.linearLayoutReplyAll);
		AppUser.tapDialogItem(1);
		// Entry 1 quotes: bob and carol are mentioned, alice, the account itself, is left out, and
		// the quoted text follows QT.
		assertEquals("@bob @carol  QT: @alice @carol 元気?", text(AppUser.nextScreen(), R.id.tweet_PostTweetMessage));
		Host.comeBack(detail);
		AppUser.tap(detail, R.id.linearLayoutRT);
		// The RT text begins with a space before RT and bob's name.
		assertEquals(" RT @bob: @alice @carol 元気?", text(AppUser.nextScreen(), R.id.tweet_PostTweetMessage));

		// A long press on bob's avatar starts a reply to him.
		assertTrue(AppUser.row(tl, "元気?").findViewById(R.id.TLElementUserIcon).performLongClick());
		post = AppUser.nextScreen();
		assertEquals("@bob ", text(post, R.id.tweet_PostTweetMessage));
		assertEquals("@alice @carol 元気?", text(post, R.id.tweet_InReplyToText));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
