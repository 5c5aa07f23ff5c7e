/*
 * Tests the page setup screen opened from the page-jump dialog. Pages are added through the choice
 * screen, among them a list picked on the list screen and a search that needs a keyword. One
 * search is edited, one page deleted and another dragged, and saving returns to the timeline.
 * pages() reads the live page titles and savedPages() the stored TIMELINE rows for the account, so
 * both the screen and the database are checked; the new pages are then opened so they load tweets.
 */
package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.TimelineBase;
import jp.co.welrofen.android.soicha.db.TimelineDao;
import jp.co.welrofen.android.soicha.db.TimelineEntity;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class PageSetupTest {

	private static String pages() {
		StringBuilder sb = new StringBuilder();
		for (TimelineBase page : Soicha.self.timelines) {
			// Titles joined with ';' in page order.
			sb.append(page.title).append(';');
		}
		return sb.toString();
	}

	private static String savedPages(Activity a) {
		StringBuilder sb = new StringBuilder();
		ArrayList<TimelineEntity> rows = new TimelineDao(a).findByAccountId(Soicha.self.account.account_id);
		for (TimelineEntity row : rows) {
			// Each stored row as its display number and type.
			sb.append(row.disp_no).append(':').append(row.type).append(';');
		}
		return sb.toString();
	}

	/** Adds a page through the choice screen: picks the row, presses execute (twice for detail kinds). */
	private static Activity choose(Activity setup, String kind) {
		AppUser.tap(setup, R.id.pgset_LinearAddPageMenu);
		Activity choice = AppUser.nextScreen();
		AppUser.tapRow((ListView) choice.findViewById(R.id.single_choice_body), kind);
		AppUser.tap(choice, R.id.pgcho_execute_button);
		return choice;
	}

	/** Long-presses a row and drags it, through the rows between, onto another row's place. */
	private static void drag(ListView rows, int from, int to) {
		// Scrolls to the top so child indices match list positions.
		rows.setSelection(0);
		Host.idle();
		int x = rows.getWidth() / 2;
		int fromY = rows.getChildAt(from).getTop() + rows.getChildAt(from).getHeight() / 2;
		int toY = rows.getChildAt(to).getTop() + rows.getChildAt(to).getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		// Holding still for a second lets the press become a long press before the moves start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Moves in 5-pixel steps towards the target, passing over the rows between.
		int step = fromY < toY ? 5 : -5;
		for (int y = fromY + step; y != toY + step; y += step) {
			rows.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
		}
		rows.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
		Host.idle();
	}

	/**
	 * From the page-jump dialog's last entry, the user adds favorites, a list (picked in the
	 * list screen), a search (not without a word) and the public page, changes the search word,
	 * deletes the mentions page, drags the search page up and saves: the pages and their TIMELINE
	 * rows follow, and the new pages load their tweets.
	 */
	@Test
	public void addEditDeleteAndSavePages() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		long bob = twitter.addUser("bob", "Bob").id;
		long carol = twitter.addUser("carol", "Carol").id;
		twitter.follow(alice, bob);
		twitter.favorite(alice, twitter.tweet(carol, "carol's favorite").id);
		// A list with carol as member, so her tweets appear on the list page.
		int friends = twitter.list(alice, "friends", true, "").id;
		twitter.listMember(friends, carol);
		twitter.tweet(carol, "carol in the list");
		twitter.tweet(carol, "about android phones");
		TimeLineActivity tl = AppUser.signIn(twitter, "alice");

		AppUser.tap(tl, R.id.PageJumpArea);
		// With three pages the jump dialog's entry 3, its last, opens page setup.
		AppUser.tapDialogItem(3);
		Activity setup = AppUser.nextScreen();
		assertEquals(PageSetupActivity.class, setup.getClass());

		Host.returnResult(choose(setup, "お気に入り"), setup);
		Activity choice = choose(setup, "リスト");
		AppUser.tap(choice, R.id.pgcho_BtnList);
		Activity lists = AppUser.nextScreen();
		// Waits until the list screen has loaded alice's only list.
		AppUser.await(() -> lists.<ListView>findViewById(R.id.timelineBody).getCount() == 1);
		AppUser.tapRow(lists.findViewById(R.id.timelineBody), "friends");
		Host.returnResult(lists, choice);
		AppUser.tap(choice, R.id.pgcho_execute_button);
		Host.returnResult(choice, setup);

		choice = choose(setup, "検索");
		AppUser.tap(choice, R.id.pgcho_execute_button);
		// Without a keyword, execute only shows this toast and stays on the choice screen.
		assertEquals("検索キーワードを入力してください。", ShadowToast.getTextOfLatestToast());
		AppUser.type(choice, R.id.pgcho_EditKeyWord, "soicha");
		AppUser.tap(choice, R.id.pgcho_execute_button);
		Host.returnResult(choice, setup);

		// Tapping an existing page reopens its choice screen, where the keyword is changed from
		// soicha to android.
		AppUser.tapRow(setup.findViewById(R.id.page_setup_timeline_body), "検索:soicha");
		choice = AppUser.nextScreen();
		AppUser.tap(choice, R.id.pgcho_execute_button);
		AppUser.type(choice, R.id.pgcho_EditKeyWord, "android");
		AppUser.tap(choice, R.id.pgcho_execute_button);
		Host.returnResult(choice, setup);

		Host.returnResult(choose(setup, "パブリック"), setup);

		AppUser.tap(setup, R.id.pgset_ImgMode);
		ListView rows = setup.findViewById(R.id.page_setup_timeline_body);
		rows.setSelection(1);
		Host.idle();
		// Row 1, the ＠関連 page, is deleted; its child index subtracts the first visible position.
		rows.getChildAt(1 - rows.getFirstVisiblePosition()).findViewById(R.id.page_setup_DustBoxImage).performClick();
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		// After the deletion the rows are ホーム, メッセージ, お気に入り, the list, 検索:android, パブリック; dragging
		// position 4 onto 2 puts the search third, as asserted below.
		drag(rows, 4, 2);

		AppUser.tap(setup, R.id.pgset_ImgSavePage);
		Host.returnResult(setup, tl);
		assertEquals("ホーム;メッセージ;検索:android;お気に入り;@alice/friends;パブリック;", pages());
		// Display numbers run 0 to 5 in the new order.
		assertEquals("0:1;1:3;2:100;3:4;4:7;5:0;", savedPages(tl));

		// Opening pages 5 down to 2 makes each new page load its tweets.
		for (int page = 5; page >= 2; page--) {
			AppUser.tap(tl, R.id.PageJumpArea);
			AppUser.tapDialogItem(page);
		}
		// The public timeline is gone from the API: its page says so.
		AppUser.await(() -> ShadowToast.showedToast("PublicTimelineは利用できません \n "));
		// The お気に入り page, now at index 3, shows carol's favorite.
		AppUser.await(() -> AppUser.rows(Soicha.self.timelines.get(3).getListView()).equals("carol's favorite\n"));
		// The list page shows carol's three tweets, newest first.
		AppUser.await(() -> AppUser.rows(Soicha.self.timelines.get(4).getListView())
				.equals("about android phones\ncarol in the list\ncarol's favorite\n"));
		// The search page holds only the tweet containing android.
		AppUser.await(() -> AppUser.rows(Soicha.self.timelines.get(2).getListView()).equals("about android phones\n"));
	}
}
