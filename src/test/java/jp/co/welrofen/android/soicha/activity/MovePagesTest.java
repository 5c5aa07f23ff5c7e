/*
 * Checks page navigation on the timeline screen across its three pages. They are reached by
 * horizontal strokes on the gesture overlay, by the page-jump dialog and by the mention/DM button,
 * and a tap on the header scrolls the list back up. pageName and dots read the title and the
 * indicator state after each move.
 */
package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class MovePagesTest {

	private static String pageName(TimeLineActivity tl) {
		return ((TextView) tl.findViewById(R.id.TimelineName)).getText().toString();
	}

	/** The page dots, "o" for the page shown and "." for the others. */
	private static String dots(TimeLineActivity tl) {
		StringBuilder sb = new StringBuilder();
		// Indicator images use the page index as their view id, so ids 0 to size-1 are looked up.
		for (int i = 0; i < Soicha.self.timelines.size(); i++) {
			int art = shadowOf(((ImageView) tl.findViewById(i)).getDrawable()).getCreatedFromResId();
			sb.append(art == R.drawable.page_indicate_on ? "o" : ".");
		}
		return sb.toString();
	}

	/** A horizontal stroke across the pages, as a finger draws it. */
	private static void stroke(TimeLineActivity tl, int fromX, int toX) {
		View overlay = tl.findViewById(R.id.gestures);
		long t = SystemClock.uptimeMillis();
		// Runs along the overlay's vertical middle; ten MOVE events 20 ms apart step x linearly
		// (width 1000, from 900 to 100, gives 820, 740 … 100) while y wobbles by one pixel.
		int y = overlay.getHeight() / 2;
		overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 10; i++) {
			overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 10, y + (i % 2), 0));
		}
		overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, toX, y, 0));
		// The overlay reads the stroke once its trace has faded out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Swipes, the page-jump dialog, the mention/DM button and a header tap move between pages. */
	@Test
	public void swipeJumpToggleAndHeaderTapMoveAroundThePages() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		long bob = twitter.addUser("bob", "Bob").id;
		twitter.follow(alice, bob);
		// Twelve tweets give the home list rows up to position 10, which is selected near the end.
		for (int i = 1; i <= 12; i++) {
			twitter.tweet(bob, "tweet " + i);
		}
		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		// Waits until the newest tweet heads the home list, so the pages have loaded before any
		// move.
		AppUser.await(() -> AppUser.rows(Soicha.self.currentTimeline.getListView()).startsWith("tweet 12\n"));
		assertEquals("ホーム", pageName(tl));
		assertEquals("o..", dots(tl));

		int width = tl.findViewById(R.id.gestures).getWidth();
		// A right-to-left stroke goes one page on; the two left-to-right strokes below go back to
		// home and then wrap round to the last page, "..o".
		stroke(tl, width * 9 / 10, width / 10);
		assertEquals("＠関連", pageName(tl));
		assertEquals(".o.", dots(tl));
		stroke(tl, width / 10, width * 9 / 10);
		stroke(tl, width / 10, width * 9 / 10);
		assertEquals("メッセージ", pageName(tl));
		assertEquals("..o", dots(tl));

		AppUser.tap(tl, R.id.PageJumpArea);
		// Item 0 of the jump dialog is the first page.
		AppUser.tapDialogItem(0);
		assertEquals("ホーム", pageName(tl));
		assertEquals("o..", dots(tl));

		// From home the button goes to ＠関連 and then alternates between ＠関連 and メッセージ.
		AppUser.tap(tl, R.id.MentionDmButtonArea);
		assertEquals("＠関連", pageName(tl));
		AppUser.tap(tl, R.id.MentionDmButtonArea);
		assertEquals("メッセージ", pageName(tl));
		AppUser.tap(tl, R.id.MentionDmButtonArea);
		assertEquals("＠関連", pageName(tl));
		assertEquals(".o.", dots(tl));

		AppUser.tap(tl, R.id.PageJumpArea);
		AppUser.tapDialogItem(0);
		// Row 10 is selected before the header tap; the test expects the tap to leave row 1, not
		// 0, first visible.
		Soicha.self.currentTimeline.getListView().setSelection(10);
		Host.idle();
		AppUser.tap(tl, R.id.TimelineHeader);
		assertEquals(1, Soicha.self.currentTimeline.getListView().getFirstVisiblePosition());
	}
}
