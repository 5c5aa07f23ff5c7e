/*
 * Tests the timeline's reply-collection panel. The editor's pull-down closes the editor and hands
 * its draft to the timeline, where tapping an avatar adds a mention and tapping a row adds a link
 * to that tweet. OK hides the panel and reopens the editor with the collected text, which is then
 * posted; cancel reopens it with the draft as typed.
 */
package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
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
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class MultiReplyTest {

	/** The editor's pull-down collects a user (avatar) and a tweet (row) into one tweet; cancel drops them. */
	@Test
	public void collectsUsersAndTweetsIntoOneTweet() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		long bob = twitter.addUser("bob", "Bob").id;
		long carol = twitter.addUser("carol", "Carol").id;
		twitter.follow(alice, bob);
		twitter.follow(alice, carol);
		TwitterStandIn.Tweet question = twitter.tweet(bob, "どう思う?");
		twitter.tweet(carol, "賛成です");
		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		// Clears activities started by sign-in, so the next screen read is the editor.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		AppUser.row(tl, "賛成です");
		// Waits for the timeline reload to finish before any rows are collected.
		AppUser.await(() -> !Soicha.self.isReloading);
		TextView collected = (TextView) tl.findViewById(R.id.TimelineReplyTextView);

		// Cancel gives the editor back with the text as it was.
		Activity post = pullDown(tl, "みんなへ ");
		AppUser.row(tl, "どう思う?").performClick();
		// A tapped row adds a link to its tweet, so the collected text now holds a statuses path.
		assertTrue(collected.getText().toString().contains("statuses"));
		AppUser.tap(tl, R.id.TimelineReplyCancelButton);
		// Cancel starts the editor again, holding only the typed draft.
		post = AppUser.nextScreen();
		assertEquals("みんなへ ", ((TextView) post.findViewById(R.id.tweet_PostTweetMessage)).getText().toString());
		post.finish();

		post = pullDown(tl, "みんなへ ");
		AppUser.row(tl, "賛成です").findViewById(R.id.TLElementUserIcon).performClick();
		AppUser.row(tl, "どう思う?").performClick();
		// The draft, carol's mention from her avatar, then the link to bob's tweet; two spaces
		// separate the mention and the link.
		String text = "みんなへ @carol  http://twitter.com/bob/statuses/" + question.id;
		assertEquals(text, collected.getText().toString());
		AppUser.tap(tl, R.id.TimelineReplyOKButton);
		// OK hides the panel before the editor reopens.
		assertEquals(View.GONE, tl.findViewById(R.id.TimelineReplyLinearLayout).getVisibility());
		post = AppUser.nextScreen();
		assertEquals(text, ((TextView) post.findViewById(R.id.tweet_PostTweetMessage)).getText().toString());
		AppUser.tap(post, R.id.tweet_Update);
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		AppUser.await(post::isFinishing);
		// The posted tweet, newest first, carries the collected text unchanged.
		assertEquals(text, twitter.tweetsOf(alice).get(0).text);
	}

	/** From the footer's editor with the text typed, the pull-down hands the draft back to the timeline. */
	private static Activity pullDown(TimeLineActivity tl, String typed) {
		AppUser.tap(tl, R.id.TimelineTweetArea);
		Activity post = AppUser.nextScreen();
		AppUser.type(post, R.id.tweet_PostTweetMessage, typed);
		AppUser.tap(post, R.id.tweet_PullDown);
		// The pull-down finishes the editor; Host.returnResult then delivers its result to the
		// timeline, which shows the panel.
		assertTrue(post.isFinishing());
		Host.returnResult(post, tl);
		assertEquals(View.VISIBLE, tl.findViewById(R.id.TimelineReplyLinearLayout).getVisibility());
		return post;
	}
}
