/*
 * Covers muting. Words are added and edited on the mute screen reached through the settings menu,
 * a user and a client are muted from the tweet detail's Other dialog, and the home page is checked
 * for their rows. Mutes are stored through SoichaConfig, so the test restarts the process, checks
 * the reloaded home page and then deletes the word. The second test checks that a comma-separated
 * entry becomes two words, each with its own flag.
 */
package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.ListView;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class MuteTest {

	private static ListView home() {
		// Page 0 is home.
		return Soicha.self.timelines.get(0).getListView();
	}

	private static ListView muteRows(Activity mutes) {
		return ((FrameLayout) mutes.findViewById(R.id.mutsv_frame)).findViewById(R.id.timelineBody);
	}

	/** Menu, settings, the mute row: the mute screen. */
	private static Activity openMutes(TimeLineActivity tl) {
		AppUser.menu(tl, R.id.menuTimelineConfig);
		ConfigurationActivity settings = (ConfigurationActivity) AppUser.nextScreen();
		AppUser.tapPreference(settings, "ミュート");
		return AppUser.nextScreen();
	}

	/** TweetDetail's Other menu, then the mute entry of the dialog, then home as the target. */
	private static void muteFromDetail(TimeLineActivity tl, String row, int entry, String prefilled) {
		AppUser.tapRow(home(), row);
		Activity detail = AppUser.nextScreen();
		AppUser.tap(detail, R.id.linearLayout33);
		// Entry 0 mutes the tweet's user and entry 1 its client, as the calls below use them; the
		// input screen opens prefilled with that name.
		AppUser.tapDialogItem(entry);
		Activity input = AppUser.nextScreen();
		assertEquals(prefilled, ((android.widget.TextView) input.findViewById(R.id.mutad_listname)).getText().toString());
		// Ticks the home page before executing, so the mute applies there.
		AppUser.tap(input, R.id.mutad_open_check_home);
		AppUser.tap(input, R.id.mutad_execute);
		// Finishing the detail returns to the timeline for the next call.
		detail.finish();
	}

	/**
	 * A word muted in the settings (an empty one is not kept) and edited to add mentions, a
	 * user and a client muted from the tweet detail's Other menu: their rows are dropped when the
	 * pages load; deleting the word removes it.
	 */
	@Test
	public void mutedWordsUsersAndClientsLeaveThePages() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		long bob = twitter.addUser("bob", "Bob").id;
		long carol = twitter.addUser("carol", "Carol").id;
		twitter.follow(alice, bob);
		twitter.follow(alice, carol);
		twitter.tweet(bob, "spoiler: the butler did it");
		twitter.tweet(bob, "bob plain");
		twitter.tweet(carol, "carol by hand");
		// The source is an HTML anchor; the client name muted later, botclient, is its link text.
		twitter.tweet(bob, "bob via bot").source = "<a href=\"http://bot.example/\">botclient</a>";
		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		// Home lists the newest tweet first.
		AppUser.await(() -> AppUser.rows(home()).equals("bob via bot\ncarol by hand\nbob plain\nspoiler: the butler did it\n"));

		Activity mutes = openMutes(tl);
		AppUser.tap(mutes, R.id.mutsv_ImgMode);
		AppUser.tap(mutes, R.id.mutsv_add_menu);
		Activity input = AppUser.nextScreen();
		// Executing with no word typed adds nothing, as the empty list on return shows.
		AppUser.tap(input, R.id.mutad_execute);
		Host.returnResult(input, mutes);
		assertEquals(0, muteRows(mutes).getCount());
		AppUser.tap(mutes, R.id.mutsv_ImgMode);
		AppUser.tap(mutes, R.id.mutsv_add_menu);
		input = AppUser.nextScreen();
		AppUser.type(input, R.id.mutad_listname, "spoiler");
		AppUser.tap(input, R.id.mutad_open_check_home);
		AppUser.tap(input, R.id.mutad_execute);
		Host.returnResult(input, mutes);
		// Tapping the spoiler row reopens the input to edit it; ticking mentions adds that page.
		AppUser.tapRow(muteRows(mutes), "spoiler");
		input = AppUser.nextScreen();
		AppUser.tap(input, R.id.mutad_open_check_mention);
		AppUser.tap(input, R.id.mutad_execute);
		Host.returnResult(input, mutes);
		// The row now lists both pages the word applies to.
		AppUser.tapRow(muteRows(mutes), "ホーム,＠関連");
		mutes.finish();

		muteFromDetail(tl, "carol by hand", 0, "carol");
		muteFromDetail(tl, "bob via bot", 1, "botclient");
		twitter.tweet(bob, "another spoiler");
		twitter.tweet(bob, "bob again");
		AppUser.tap(tl, R.id.ReloadArea);
		// The reload leaves out the new spoiler tweet, while the bot row already shown stays; the
		// user and client mutes show only after the restart.
		AppUser.await(() -> AppUser.rows(home()).startsWith("bob again\nbob via bot\n"));

		// A fresh process reads the mutes back from storage; after the launch dialog is accepted,
		// home holds only bob's two unmuted tweets.
		Host.restartProcess();
		TimeLineActivity again = (TimeLineActivity) Host.launch(null);
		AppUser.tapDialog(android.content.DialogInterface.BUTTON_POSITIVE);
		AppUser.await(() -> Soicha.self.timelines.size() > 0 && AppUser.rows(home()).equals("bob again\nbob plain\n"));

		mutes = openMutes(again);
		AppUser.tap(mutes, R.id.mutsv_ImgMode);
		ListView rows = muteRows(mutes);
		// The dust-box icon on the first row deletes the word.
		rows.getChildAt(0).findViewById(R.id.mute_DustBoxImage).performClick();
		Host.idle();
		assertEquals(0, rows.getCount());
		// The stored word list is empty afterwards.
		assertEquals("", new SoichaConfig().getTimelineMute(0));
	}

	/** Words typed with a comma between them are muted as two entries, each with its own flags. */
	@Test
	public void commaTypedWordsAreMutedOneByOne() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		twitter.addUser("alice", "Alice");
		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		Activity mutes = openMutes(tl);
		AppUser.tap(mutes, R.id.mutsv_ImgMode);
		AppUser.tap(mutes, R.id.mutsv_add_menu);
		Activity input = AppUser.nextScreen();
		AppUser.type(input, R.id.mutad_listname, "foo,bar");
		AppUser.tap(input, R.id.mutad_open_check_home);
		AppUser.tap(input, R.id.mutad_execute);
		Host.returnResult(input, mutes);
		assertEquals(2, muteRows(mutes).getCount());
		long me = Soicha.self.account.userid;
		// Words are stored comma-joined, and the home flags in the same order, one 1 per word.
		assertEquals("foo,bar", new SoichaConfig().getTimelineMute(me));
		assertEquals("1,1", new SoichaConfig().getMuteHomeTimeline(me));
	}
}
