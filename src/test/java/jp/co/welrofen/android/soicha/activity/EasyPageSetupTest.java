package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ListView;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.TimelineBase;
import jp.co.welrofen.android.soicha.db.TimelineDao;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class EasyPageSetupTest {

	/**
	 * Each title is followed by ';', so two pages A and B give "A;B;" and no pages give "".
	 */
	private static String pages() {
		StringBuilder sb = new StringBuilder();
		for (TimelineBase page : Soicha.self.timelines) {
			sb.append(page.title).append(';');
		}
		return sb.toString();
	}

	/** The list the tab shows: each tab switch lays a new list over the frame. */
	private static ListView shown(Activity easy) {
		FrameLayout frame = easy.findViewById(R.id.pgesy_frame);
		// The topmost child is the last one; with an empty frame the index is -1, getChildAt
		// returns null and the lookup throws.
		return frame.getChildAt(frame.getChildCount() - 1).findViewById(R.id.timelineBody);
	}

	/**
	 * After the first sign-in the easy setup offers the user's own and subscribed lists and
	 * saved searches as checkable rows; the ticked ones become pages. From page setup it adds
	 * the rest, and saving with nothing ticked adds nothing.
	 */
	@Test
	public void tickedListsAndSavedSearchesBecomePages() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		long dave = twitter.addUser("dave", "Dave").id;
		twitter.list(alice, "friends", true, "");
		twitter.listSubscriber(twitter.list(dave, "news", true, "").id, alice);
		twitter.savedSearch(alice, "android");
		twitter.tweet(dave, "android news");

		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		Activity easy = AppUser.nextScreen();
		// The first tab loads asynchronously; its two rows are alice's own list and the list she
		// subscribes to.
		AppUser.await(() -> shown(easy).getCount() == 2);
		AppUser.tapRow(shown(easy), "@alice/friends");
		assertTrue(((Checkable) shown(easy).getChildAt(0)).isChecked());
		// Switching to the saved-search tab puts a new list on top, so later shown(easy) calls see
		// the searches.
		AppUser.tap(easy, R.id.pgesy_TxtSearchMemo);
		AppUser.tapRow(shown(easy), "android");
		AppUser.tap(easy, R.id.pgesy_saveExitButton);
		Host.returnResult(easy, tl);
		// The ticked list and search follow the three titles already present, in the order they
		// were ticked; the unticked subscribed list is absent.
		assertEquals("ホーム;＠関連;メッセージ;@alice/friends;検索:android;", pages());
		// Five rows for the account in the database show the pages were stored, not only kept in
		// memory.
		assertEquals(5, new TimelineDao(tl).findByAccountId(Soicha.self.account.account_id).size());
		AppUser.tap(tl, R.id.PageJumpArea);
		// Item 4 is the fifth page, the saved search, whose only row is dave's matching tweet.
		AppUser.tapDialogItem(4);
		AppUser.await(() -> AppUser.rows(Soicha.self.currentTimeline.getListView()).equals("android news\n"));

		AppUser.tap(tl, R.id.PageJumpArea);
		// Item 5, one past the five pages, opens page setup.
		AppUser.tapDialogItem(5);
		Activity setup = AppUser.nextScreen();
		AppUser.tap(setup, R.id.pgset_ImgMode);
		AppUser.tap(setup, R.id.pgset_LinearEasySetupMenu);
		Activity nothing = AppUser.nextScreen();
		AppUser.await(() -> shown(nothing).getCount() == 2);
		// Saving with nothing ticked; the final assertion shows this added no page.
		AppUser.tap(nothing, R.id.pgesy_saveExitButton);
		Host.returnResult(nothing, setup);
		AppUser.tap(setup, R.id.pgset_LinearEasySetupMenu);
		Activity more = AppUser.nextScreen();
		AppUser.await(() -> shown(more).getCount() == 2);
		AppUser.tapRow(shown(more), "@dave/news");
		AppUser.tap(more, R.id.pgesy_saveExitButton);
		Host.returnResult(more, setup);
		AppUser.tap(setup, R.id.pgset_ImgSavePage);
		Host.returnResult(setup, tl);
		// Only the newly ticked list is appended after the five earlier pages.
		assertEquals("ホーム;＠関連;メッセージ;@alice/friends;検索:android;@dave/news;", pages());
	}
}
