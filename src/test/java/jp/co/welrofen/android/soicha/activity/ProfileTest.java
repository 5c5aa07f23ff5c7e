/*
 * Robolectric test of another user's profile screen and of the user's own profile. Alice and
 * protected bob are seeded as mutual followers, alice signs in, and bob's profile opens from his
 * avatar in the timeline. The test then works each control in turn: follow and block through
 * toggle, the website link, the @mention in the description, and the tweet and DM buttons, then
 * opens alice's own profile from the timeline menu. toggle waits for the given label before
 * tapping, so its calls must follow the button's current state: each call's after label is the
 * next call's label for the same button.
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
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * Avatar → bob's profile: unfollow, follow (a request: bob is protected), block, unblock,
	 * his link, @mention to a missing user, tweet to him and DM him; own profile from the menu.
	 */
	@Test
	public void avatarOpensProfileToFollowBlockAndWrite() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		TwitterStandIn.User bob = twitter.addUser("bob", "Bob");
		// The description mentions a user who is never added, so tapping that mention later makes
		// the lookup fail and show its toast.
		bob.description = "友達 @nobody";
		bob.url = "http://bob.example/";
		// Bob is protected, so following him again gives the "request sent" toast rather than a
		// plain follow, while the button still turns back to "フォロー解除".
		bob.isProtected = true;
		// The follow goes both ways so the profile reads "フォロー中" and shows the heart mark checked
		// below.
		twitter.follow(alice, bob.id);
		twitter.follow(bob.id, alice);
		twitter.tweet(bob.id, "ボブの投稿");

		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		// Takes the screen that signing in opens next, so the nextScreen after the avatar tap
		// returns the profile.
		AppUser.nextScreen();
		assertTrue(AppUser.row(tl, "ボブの投稿").findViewById(R.id.TLElementUserIcon).performClick());
		Activity profile = AppUser.nextScreen();
		assertEquals(ProfileDetailActivity.class, profile.getClass());
		// The follow state arrives after the screen opens, so the test waits for it before
		// checking the text.
		AppUser.await(() -> Host.screenText(profile).contains("フォロー中"));
		assertTrue(Host.screenText(profile).contains("@bob\nBob\n友達 @nobody\nhttp://bob.example/"));
		assertEquals(R.drawable.heartmark, shadowOf(((android.widget.ImageView) profile.findViewById(R.id.profl_ImgHeartMark)).getDrawable()).getCreatedFromResId());

		// Unfollow, follow, block and unblock run in this order because each starts from the label
		// the previous one left.
		toggle(profile, "フォロー解除", "フォローを解除しました。", "フォローする");
		assertFalse(twitter.follows(alice, bob.id));
		toggle(profile, "フォローする", "フォローリクエストを送信しました。", "フォロー解除");
		toggle(profile, "ブロックする", "ブロックしました。", "ブロック解除");
		assertTrue(twitter.blocks(alice, bob.id));
		toggle(profile, "ブロック解除", "ブロックを解除しました。", "ブロックする");
		assertFalse(twitter.blocks(alice, bob.id));

		AppUser.tap(profile, R.id.profl_TxtUserUrl);
		Intent browse = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("http://bob.example/", browse.getDataString());
		Host.comeBack(profile);
		TextView description = (TextView) profile.findViewById(R.id.profl_TxtDescription);
		((Spanned) description.getText()).getSpans(0, description.length(), ClickableSpan.class)[0].onClick(description);
		Activity nobody = AppUser.nextScreen();
		// The profile opened for the missing user closes itself once its lookup fails.
		AppUser.await(nobody::isFinishing);
		assertEquals("ユーザー情報の取得に失敗しました。", ShadowToast.getTextOfLatestToast());
		Host.comeBack(profile);

		AppUser.tap(profile, R.id.profl_Tweet);
		Activity post = AppUser.nextScreen();
		// The tweet screen opens with bob's mention and a trailing space already typed.
		assertEquals("@bob ", ((TextView) post.findViewById(R.id.tweet_PostTweetMessage)).getText().toString());
		post.finish();
		Host.comeBack(profile);
		AppUser.tap(profile, R.id.profl_Message);
		Activity dm = AppUser.nextScreen();
		assertEquals("bob", ((TextView) dm.findViewById(R.id.dmtwt_DirectTweetTo)).getText().toString());

		// The menu belongs to the timeline still beneath the profile screens.
		AppUser.menu(tl, R.id.menuTimelineProfile);
		Activity own = AppUser.nextScreen();
		AppUser.await(() -> Host.screenText(own).contains("@alice\nAlice"));
		assertTrue(Host.screenText(own).contains("RTされたツイート"));
		assertTrue(Host.screenText(own).contains("プロフィール編集"));
	}

	/** Taps the follow or block button with the label, confirms, and waits for the new label. */
	private static void toggle(Activity profile, String label, String toast, String after) {
		AppUser.await(() -> Host.screenText(profile).contains(label));
		// A label containing "ブロック" picks the block button and its label view; any other label
		// picks the follow button.
		boolean block = label.contains("ブロック");
		AppUser.tap(profile, block ? R.id.profl_Block_Edit : R.id.profl_Following);
		AppUser.tapDialog(android.content.DialogInterface.BUTTON_POSITIVE);
		AppUser.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		AppUser.await(() -> ((TextView) profile.findViewById(block ? R.id.profl_TxtButtomBlock_Edit
				: R.id.profl_TxtButtomMsgFollowing)).getText().toString().equals(after));
	}
}
