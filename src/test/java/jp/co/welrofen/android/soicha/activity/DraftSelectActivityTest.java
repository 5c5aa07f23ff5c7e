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
import android.view.KeyEvent;
import android.widget.TextView;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.db.DraftDao;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class DraftSelectActivityTest {

	/**
	 * Back saves a reply with its photo as a draft, a send the service refuses is saved too;
	 * the draft list deletes one and picks the other, which comes back with its reply and photo.
	 */
	@Test
	public void draftsAreSavedDeletedAndPickedBack() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		long bob = twitter.addUser("bob", "Bob").id;
		twitter.follow(alice, bob);
		TwitterStandIn.Tweet question = twitter.tweet(bob, "写真ある?");
		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		new SoichaConfig().setPhotoProvider(alice, "3");
		AppUser.row(tl, "写真ある?");
		AppUser.await(() -> !Soicha.self.isReloading);

		// A reply with a photo from the camera; Back offers to save it.
		assertTrue(AppUser.row(tl, "写真ある?").performClick());
		Activity detail = AppUser.nextScreen();
		AppUser.tap(detail, R.id.linearLayoutReply);
		AppUser.tapDialogItem(0);
		Activity post = AppUser.nextScreen();
		AppUser.typeIn(post, R.id.tweet_PostTweetMessage, "@bob あるよ");
		AppUser.tap(post, R.id.tweet_Media);
		AppUser.tapDialogItem(0);
		AppUser.takePhoto(post, AppUser.png(30, 40, 0x3366CC));
		assertEquals("1", text(post, R.id.tweet_ImageCount));
		post.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(post.isFinishing());
		DraftDao draftDao = new DraftDao(post);
		assertEquals(question.id, (long) draftDao.findByAccountId(Soicha.self.account.account_id, DraftDao.TYPE_TWEET).get(0).in_reply_to_status_id);
		Host.comeBack(detail);

		// Two short links count 13 characters each here but 22 at the service, which refuses the
		// tweet: it becomes the second draft.
		AppUser.tap(tl, R.id.TimelineTweetArea);
		post = AppUser.nextScreen();
		String tooLong = new String(new char[100]).replace('\0', 'あ') + " http://a.jp http://b.jp";
		AppUser.type(post, R.id.tweet_PostTweetMessage, tooLong);
		AppUser.tap(post, R.id.tweet_Update);
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		Activity refused = post;
		AppUser.await(() -> "2".equals(text(refused, R.id.tweet_DraftCount)));
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);

		// The draft list: delete mode drops the refused one; select mode picks the reply.
		AppUser.tap(post, R.id.tweet_Draft);
		Activity drafts = AppUser.nextScreen();
		AppUser.tap(drafts, R.id.dftsl_BtnMode);
		assertTrue(AppUser.row(drafts, "http://a.jp").performClick());
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, draftDao.findByAccountId(Soicha.self.account.account_id, DraftDao.TYPE_TWEET).size());
		AppUser.tap(drafts, R.id.dftsl_BtnMode);
		assertTrue(AppUser.row(drafts, "あるよ").performClick());
		Host.returnResult(drafts, post);
		assertEquals("@bob あるよ", text(post, R.id.tweet_PostTweetMessage));
		assertEquals("写真ある?", text(post, R.id.tweet_InReplyToText));
		assertEquals("1", text(post, R.id.tweet_ImageCount));

		// Sent, it goes out with the photo (the photo upload posts the text alone, not as a reply).
		AppUser.tap(post, R.id.tweet_Update);
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		AppUser.await(post::isFinishing);
		TwitterStandIn.Tweet reply = twitter.tweetsOf(alice).get(0);
		assertTrue(reply.text.startsWith("@bob あるよ"));
		assertTrue(reply.mediaId >= 0);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
