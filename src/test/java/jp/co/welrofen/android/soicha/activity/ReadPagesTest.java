package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.Avatar;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class ReadPagesTest {

	private static ListView page() {
		return Soicha.self.currentTimeline.getListView();
	}

	private static int reloadIcon(TimeLineActivity tl) {
		return shadowOf(((ImageView) tl.findViewById(R.id.Reload)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Home (rows with name, time, avatar and thumbnail), mentions and DMs (received and sent)
	 * load on first view; Reload on the DM page
	 * also reloads mentions (update_timelines_key2) but not home (key1 off), with the rate-limit
	 * toast, the mention sound and a status-bar notification; a second tap cancels a reload.
	 */
	@Test
	public void pagesLoadAndReloadRefreshesTheKindsSetToFollow() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		long bob = twitter.addUser("bob", "Bob").id;
		twitter.follow(alice, bob);
		twitter.follow(bob, alice);
		twitter.tweet(bob, "bob says hi");
		twitter.tweet(bob, "@alice hello there");
		twitter.dm(bob, alice, "secret from bob");
		twitter.dm(alice, bob, "reply to bob");
		twitter.tweetWithMedia(bob, "bob's photo", AppUser.png(64, 48, 0x3366cc));

		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		AppUser.await(() -> AppUser.rows(page()).contains("bob says hi"));
		AppUser.await(() -> Avatar.getInstance().getCache(bob) != null);
		// The newest row, the photo, shows its thumbnail once fetched.
		AppUser.await(() -> ((ViewGroup) tl.findViewById(R.id.thumbnail_area)).getChildAt(0) instanceof ImageView);
		String screen = Host.screenText(tl);
		assertTrue(screen, screen.contains("@bob\nBob\n"));
		assertTrue(screen, screen.matches("(?s).*\n(\\d+秒前|今) \nbob says hi\n.*"));

		AppUser.tap(tl, R.id.MentionDmButtonArea);
		assertEquals("＠関連", ((android.widget.TextView) tl.findViewById(R.id.TimelineName)).getText().toString());
		AppUser.await(() -> AppUser.rows(page()).equals("@alice hello there\n"));
		AppUser.tap(tl, R.id.MentionDmButtonArea);
		AppUser.await(() -> AppUser.rows(page()).equals("reply to bob\nsecret from bob\n"));

		twitter.tweet(bob, "second tweet");
		twitter.tweet(bob, "@alice again");
		twitter.dm(bob, alice, "another secret");
		shadowOf(Soicha.self.soundPool).clearPlayed();
		AppUser.tap(tl, R.id.ReloadArea);
		assertEquals(R.drawable.close_center, reloadIcon(tl));
		AppUser.await(() -> AppUser.rows(page()).startsWith("another secret\n"));
		AppUser.await(() -> reloadIcon(tl) == R.drawable.reload);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("API制限：リセットまで\\d+分、残り\\d+回"));
		assertTrue(shadowOf(Soicha.self.soundPool).wasResourcePlayed(R.raw.mention2));
		AppUser.await(() -> AppUser.rows(Soicha.self.timelines.get(1).getListView()).startsWith("@alice again\n"));
		Notification mention = shadowOf((NotificationManager) tl.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
		assertNotNull(mention);
		assertEquals("＠関連に新着ツイートがあります", mention.tickerText.toString());
		assertFalse(AppUser.rows(Soicha.self.timelines.get(0).getListView()).contains("second tweet"));

		// A second tap while the pages load cancels them: nothing new is shown.
		twitter.dm(bob, alice, "never shown");
		synchronized (twitter) {
			AppUser.tap(tl, R.id.ReloadArea);
			AppUser.tap(tl, R.id.ReloadArea);
			assertEquals(R.drawable.reload, reloadIcon(tl));
		}
		AppUser.await(() -> "読み込み失敗 \n ".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(AppUser.rows(page()).contains("never shown"));
		assertFalse(Soicha.self.pageReloadFlag);
	}

	/** Pull to refresh loads newer rows behind a gap row, the gap row and the footer load the rest. */
	@Test
	public void pullGapRowAndFooterLoadTheMissingRows() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		long bob = twitter.addUser("bob", "Bob").id;
		twitter.follow(alice, bob);
		for (int i = 1; i <= 4; i++) {
			twitter.tweet(bob, "old " + i);
		}
		new SoichaConfig().setLoadTweetSize(0, "3");

		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		AppUser.await(() -> AppUser.rows(page()).equals("old 4\nold 3\nold 2\n"));
		for (int i = 1; i <= 4; i++) {
			twitter.tweet(bob, "new " + i);
		}
		ListView list = page();
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 60; y <= 450; y += 10) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		assertTrue(Host.screenText(tl).contains("離して更新"));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 450, 0));
		AppUser.await(() -> AppUser.rows(page()).equals("new 4\nnew 3\nnew 2\n[gap]\nold 4\nold 3\nold 2\n"));

		// Rows: refresh header, ad, the three new ones, then the gap.
		tapRow(list, 5);
		AppUser.await(() -> AppUser.rows(page()).equals("new 4\nnew 3\nnew 2\nnew 1\nold 4\nold 3\nold 2\n"));
		tapRow(list, list.getCount() - 1);
		AppUser.await(() -> AppUser.rows(page()).endsWith("old 2\nold 1\n"));
	}

	/**
	 * A page never shown, which a Reload from the home page left with no rows, is filled by
	 * the next Reload with its rows and no gap row after them.
	 */
	@Test
	public void reloadFillsAPageNeverShownWithoutAGap() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		long bob = twitter.addUser("bob", "Bob").id;
		twitter.follow(alice, bob);
		twitter.tweet(bob, "bob says hi");

		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		AppUser.await(() -> Soicha.self.currentTimeline != null && AppUser.rows(page()).equals("bob says hi\n"));
		ListView mentions = Soicha.self.timelines.get(1).getListView();
		AppUser.tap(tl, R.id.ReloadArea);
		AppUser.await(() -> reloadIcon(tl) == R.drawable.reload && mentions.getAdapter().getCount() == 3);
		assertEquals("", AppUser.rows(mentions)); // header, ad and footer only
		twitter.tweet(bob, "@alice メンション1");
		twitter.tweet(bob, "@alice メンション2");
		AppUser.tap(tl, R.id.ReloadArea);
		AppUser.await(() -> AppUser.rows(mentions).startsWith("@alice メンション2"));
		assertEquals("@alice メンション2\n@alice メンション1\n", AppUser.rows(mentions));
	}

	/** A link holding brackets, as a query may, loads with its row like any other. */
	@Test
	public void rowWithBracketsInItsLinkLoads() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		long bob = twitter.addUser("bob", "Bob").id;
		twitter.follow(alice, bob);
		twitter.tweet(bob, "bob says hi");
		twitter.tweet(bob, "items http://shop.example/?ids[]=1");

		AppUser.signIn(twitter, "alice");
		AppUser.await(() -> Soicha.self.currentTimeline != null
				&& AppUser.rows(page()).equals("items http://shop.example/?ids[]=1\nbob says hi\n"));
	}

	/** Scrolls the row into view and taps it. */
	private static void tapRow(ListView list, int position) {
		list.setSelection(position);
		Host.idle();
		assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performClick());
		Host.idle();
	}

	/**
	 * With page-change fetching off, the user opens the mentions page (empty), turns it on in
	 * the settings and comes back; that page is fetched, and the home page, fetched later, still
	 * gets all its rows.
	 */
	@Test
	public void backFromSettingsFetchesTheEmptyPageShown() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		long bob = twitter.addUser("bob", "Bob").id;
		twitter.follow(alice, bob);
		twitter.tweet(bob, "bob says hi");
		twitter.tweet(bob, "@alice hello there");
		new SoichaConfig().setChangePageReload(false);

		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		AppUser.tap(tl, R.id.MentionDmButtonArea);
		Host.idle();
		assertEquals(0, Soicha.self.currentTimeline.getElementCount());

		AppUser.menu(tl, R.id.menuTimelineConfig);
		ConfigurationActivity settings = (ConfigurationActivity) AppUser.nextScreen();
		AppUser.tapPreference(settings, settings.getString(R.string.conf_page_change_reload));
		settings.finish();
		Host.backFromCover(tl);
		AppUser.await(() -> AppUser.rows(page()).equals("@alice hello there\n"));

		AppUser.tap(tl, R.id.PageJumpArea);
		AppUser.tapDialogItem(0);
		AppUser.await(() -> AppUser.rows(page()).equals("@alice hello there\nbob says hi\n"));
	}
}
