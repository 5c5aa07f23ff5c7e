/*
 * Robolectric test of the hashtag picker opened from the post screen. It adds three tags through
 * the input screen and checks through HashtagDao that two are stored. It then marks #soicha to be
 * always added, deletes #android, and checks that a new post screen starts with the always-added
 * tag. Each input or picker screen hands its result back with Host.returnResult before the next
 * tap on the screen below it.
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
import android.widget.TextView;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.db.HashtagDao;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class HashtagsTest {

	/** Add tags (a tag without '#' is not kept), pick one to "always add", delete another. */
	@Test
	public void addsPicksAlwaysAddsAndDeletesHashtags() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		twitter.addUser("alice", "Alice");
		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		// Clears the activities queued during signIn, so the next nextScreen call returns the post
		// screen started by the tweet-area tap.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

		AppUser.tap(tl, R.id.TimelineTweetArea);
		Activity post = AppUser.nextScreen();
		AppUser.type(post, R.id.tweet_PostTweetMessage, "おはよう");
		AppUser.tap(post, R.id.tweet_Hush);
		Activity tags = AppUser.nextScreen();
		// The add button is used after this mode switch; the same switch in the second picker
		// leads to delete mode.
		AppUser.tap(tags, R.id.hassc_hashtag_change_mode);
		for (String tag : new String[] { "soicha", "#soicha", "#android" }) {
			AppUser.tap(tags, R.id.hassc_hashtag_select_add);
			Activity input = AppUser.nextScreen();
			AppUser.type(input, R.id.haset_hashtag_input_text, tag);
			AppUser.tap(input, R.id.haset_hashtag_input_execute);
			Host.returnResult(input, tags);
		}
		// Three tags were typed but two rows are stored, because "soicha" has no '#'.
		assertEquals(2, new HashtagDao(tags).findByAccountId(Soicha.self.account.account_id, null).size());

		// "#soicha" checked with "always add" goes into the text.
		assertTrue(AppUser.row(tags, "#soicha").performClick());
		// The toggle turns on "always add" for the checked tag before execute sends it back.
		tags.findViewById(R.id.hassc_hashtag_toggle).performClick();
		AppUser.tap(tags, R.id.hassc_hashtag_select_execute);
		Host.returnResult(tags, post);
		// The tag is appended to the typed text after a space.
		assertEquals("おはよう #soicha", text(post, R.id.tweet_PostTweetMessage));

		// Delete mode: "#android" goes after the confirmation.
		AppUser.tap(post, R.id.tweet_Hush);
		Activity again = AppUser.nextScreen();
		AppUser.tap(again, R.id.hassc_hashtag_change_mode);
		assertTrue(AppUser.row(again, "#android").performClick());
		// The positive button confirms the delete; the row leaves the screen text later, hence the
		// wait.
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		AppUser.await(() -> !Host.screenText(again).contains("#android"));

		// A new tweet starts with the tag that is always added.
		post.finish();
		AppUser.tap(tl, R.id.TimelineTweetArea);
		// A fresh post screen starts with a space and the always-added tag, and none of the
		// earlier text.
		assertEquals(" #soicha", text(AppUser.nextScreen(), R.id.tweet_PostTweetMessage));
	}

	/**
	 * Returns a TextView's text as a String; the id has to name a TextView in that activity.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
