/*
 * Builds a reply chain of carol's question, bob's answer and carol's reply, plus one unrelated
 * tweet. Alice follows only carol. The test checks the home timeline, the detail screen of a reply
 * and of a plain tweet, and the SpeakActivity conversation page. Pressing back on that page leaves
 * three timelines, with home as the current one.
 */
package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.KeyEvent;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

	/**
	 * The conversation button of a reply's detail opens the conversation page, which follows
	 * the in-reply-to chain up to its first tweet; a tweet that answers nothing has no button.
	 */
	@Test
	public void conversationFollowsTheReplyChain() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		long bob = twitter.addUser("bob", "Bob").id;
		long carol = twitter.addUser("carol", "Carol").id;
		twitter.follow(alice, carol);
		long question = twitter.tweet(carol, "who has the map?").id;
		long answer = twitter.reply(bob, "@carol I have it", question).id;
		twitter.reply(carol, "@bob thanks, bring it", answer);
		twitter.tweet(carol, "unrelated");
		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		// Bob's answer is missing here because alice follows only carol, and rows run newest
		// first.
		AppUser.await(() -> AppUser.rows(Soicha.self.currentTimeline.getListView())
				.equals("unrelated\n@bob thanks, bring it\nwho has the map?\n"));

		AppUser.tapRow(Soicha.self.currentTimeline.getListView(), "unrelated");
		Activity plain = AppUser.nextScreen();
		// A tweet that answers nothing gets no click listener on its conversation area.
		assertFalse(plain.findViewById(R.id.linearLayoutConversation).hasOnClickListeners());
		plain.finish();

		AppUser.tapRow(Soicha.self.currentTimeline.getListView(), "@bob thanks, bring it");
		Activity detail = AppUser.nextScreen();
		AppUser.tap(detail, R.id.linearLayoutConversation);
		Activity speak = AppUser.nextScreen();
		assertEquals(SpeakActivity.class, speak.getClass());
		// The page walks up from the tapped reply through bob's answer to the question, so it also
		// shows bob's tweet, which home never showed.
		AppUser.await(() -> AppUser.rows(Soicha.self.currentTimeline.getListView())
				.equals("@bob thanks, bring it\n@carol I have it\nwho has the map?\n"));

		// Sending a back key event, rather than calling finish, runs the screen's own back
		// handling, which returns to home.
		speak.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(3, Soicha.self.timelines.size());
		assertEquals("ホーム", Soicha.self.currentTimeline.title);
	}
}
