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
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class DirectMessagesTest {

	/** DMs from the DM page footer with the user picker, the avatar, the detail and a profile. */
	@Test
	public void sendsDirectMessagesToTheUserInTheToField() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		long bob = twitter.addUser("bob", "Bob").id;
		long carol = twitter.addUser("carol", "Carol").id;
		for (long friend : new long[] { bob, carol }) {
			twitter.follow(alice, friend);
			twitter.follow(friend, alice);
		}
		twitter.tweet(bob, "週末の予定は?");
		twitter.dm(bob, alice, "DMください");
		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		AppUser.row(tl, "週末の予定は?");
		AppUser.await(() -> !Soicha.self.isReloading);

		// The DM page's footer opens an empty editor; with no addressee nothing is sent.
		AppUser.tap(tl, R.id.MentionDmButtonArea);
		AppUser.tap(tl, R.id.MentionDmButtonArea);
		AppUser.row(tl, "DMください");
		AppUser.tap(tl, R.id.TimelineTweetArea);
		Activity dm = AppUser.nextScreen();
		AppUser.type(dm, R.id.dmtwt_DirectTweetMessage, "やあ");
		AppUser.tap(dm, R.id.dmtwt_update);
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(dm.getString(R.string.dmtwt_toast_no_addressed), ShadowToast.getTextOfLatestToast());

		// To a name nobody has, the send fails: the error shows, and no success toast.
		Activity failing = dm;
		AppUser.type(dm, R.id.dmtwt_DirectTweetTo, "nobody");
		AppUser.tap(dm, R.id.dmtwt_update);
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		AppUser.await(() -> Host.screenText(failing).contains(failing.getString(R.string.tweet_post_tweet_error_message)));
		assertEquals(dm.getString(R.string.dmtwt_toast_no_addressed), ShadowToast.getTextOfLatestToast());
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);

		// The user picker lists her friends; carol picked goes into To, and the DM goes to her.
		AppUser.tap(dm, R.id.dmtwt_User);
		Activity picker = AppUser.nextScreen();
		assertTrue(AppUser.row(picker, "bob").isShown());
		assertTrue(AppUser.row(picker, "carol").performClick());
		Host.returnResult(picker, dm);
		assertEquals("carol", ((TextView) dm.findViewById(R.id.dmtwt_DirectTweetTo)).getText().toString());
		send(dm);
		assertEquals(carol, twitter.dms().get(0).recipientId);
		assertEquals("やあ", twitter.dms().get(0).text);

		// A long press on bob's avatar on the DM page addresses him.
		assertTrue(AppUser.row(tl, "DMください").findViewById(R.id.TLElementUserIcon).performLongClick());
		dm = AppUser.nextScreen();
		AppUser.type(dm, R.id.dmtwt_DirectTweetMessage, "了解");
		send(dm);
		assertEquals(bob, twitter.dms().get(0).recipientId);

		// Back on the home page (page jump), a tweet's detail and bob's profile address the editor to bob.
		AppUser.tap(tl, R.id.PageJumpArea);
		AppUser.tapDialogItem(0);
		assertTrue(AppUser.row(tl, "週末の予定は?").performClick());
		Activity detail = AppUser.nextScreen();
		AppUser.tap(detail, R.id.linearLayoutDM);
		assertEquals("bob", ((TextView) AppUser.nextScreen().findViewById(R.id.dmtwt_DirectTweetTo)).getText().toString());
		Host.comeBack(detail);
		AppUser.tap(detail, R.id.linearLayoutProfile);
		Activity profile = AppUser.nextScreen();
		AppUser.await(() -> profile.findViewById(R.id.profl_Message).hasOnClickListeners());
		AppUser.tap(profile, R.id.profl_Message);
		dm = AppUser.nextScreen();
		assertEquals("bob", ((TextView) dm.findViewById(R.id.dmtwt_DirectTweetTo)).getText().toString());
	}

	private static void send(Activity dm) {
		AppUser.tap(dm, R.id.dmtwt_update);
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		AppUser.await(dm::isFinishing);
	}
}
