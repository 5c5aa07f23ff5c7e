package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.adapter.FacebookFeedElement;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import standin.Host;
import standin.facebook.FacebookStandIn;
import standin.service.SoichaServiceStandIn;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class FacebookPagesTest {

	private FacebookStandIn facebook;
	private TwitterStandIn twitter;
	private TimeLineActivity tl;

	/**
	 * Signed in to Twitter, to the service (Facebook flag on) as its login screen does, and to
	 * Facebook as the authorize screen saves it; paid by the test.
	 */
	private void signedInAndPaid(long me, String name) throws Exception {
		twitter = AppUser.freshStart();
		twitter.addUser("u" + me, "U" + me);
		facebook = FacebookStandIn.start();
		facebook.reset();
		facebook.addUser(me, name);
		SoichaServiceStandIn service = SoichaServiceStandIn.start();
		service.addUser(me + "@example.com", "pw");
		service.setFunction(me + "@example.com", "facebook", true);
		tl = AppUser.signIn(twitter, "u" + me);
		AppUser.nextScreen().finish(); // easy page setup
		assertEquals(200, SoichaUtil.soichaLogin(me + "@example.com", "pw"));
		SoichaConfig config = new SoichaConfig();
		assertEquals(200, SoichaUtil.getFuncList(config.getSoichaToken()));
		config.setFacebookAccessToken(0, facebook.issueToken(me));
		config.setFacebookUserId(0, me);
		config.setFacebookName(0, name);
		config.setBilled("1");
	}

	/** Menu → the Facebook account row → the timeline loads the Facebook pages. */
	private void openFacebookAccount(String name) {
		shadowOf(tl).clickMenuItem(R.id.menuTimelineMenu);
		Activity menu = AppUser.nextScreen();
		ListView accounts = (ListView) menu.findViewById(R.id.timelineBody);
		row(accounts, R.id.smenu_TxtAccount, name).performClick();
		Host.returnResult(menu, tl);
	}

	/** The list row whose text view id shows the text. */
	private static View row(ViewGroup list, int id, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(id);
			if (t != null && t.getText().toString().contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** News feed, wall and notifications load, then newer and older rows. */
	@Test
	public void readsNewsFeedWallAndNotifications() throws Exception {
		signedInAndPaid(300001, "Carol FB");
		facebook.addUser(300002, "Dave FB");
		for (int i = 1; i <= 25; i++) {
			facebook.addPost(300002, 300002, "古い投稿" + i);
		}
		facebook.addPost(300002, 300002, "デイブの近況");
		String carols = facebook.addPost(300001, 300001, "キャロルのウォール").id;
		facebook.addNotification(300001, 300002, "デイブさんがコメントしました", "http://www.facebook.example/x").objectId = carols;

		openFacebookAccount("Carol FB");
		AppUser.await(() -> Host.screenText(tl).contains("デイブの近況"));
		assertEquals(3, Soicha.self.timelines.size());
		ListView feed = Soicha.self.currentTimeline.getListView();
		assertEquals(25 + 2, feed.getAdapter().getCount()); // header, 25 posts, footer

		// Older: the footer loads the next page (its first post repeats the last one shown).
		feed.setSelection(feed.getAdapter().getCount() - 1);
		Host.idle();
		row(feed, R.id.tmlin_footer_txt, "").performClick();
		AppUser.await(() -> feed.getAdapter().getCount() == 27 + 2);
		assertEquals("古い投稿1", ((FacebookFeedElement) feed.getAdapter().getItem(27)).message);

		// Newer: a pull on the list fetches the posts after the newest one.
		facebook.addPost(300002, 300002, "新しい投稿");
		pull(feed);
		AppUser.await(() -> feed.getAdapter().getCount() == 28 + 2);
		assertEquals("新しい投稿", ((FacebookFeedElement) feed.getAdapter().getItem(1)).message);

		jump(1); // wall: only the posts on Carol's wall
		AppUser.await(() -> Host.screenText(tl).contains("キャロルのウォール"));
		assertFalse(Host.screenText(tl).contains("デイブの近況"));

		// Notifications; Reload adds only the newer one.
		jump(2);
		AppUser.await(() -> Host.screenText(tl).contains("デイブさんがコメントしました"));
		facebook.addNotification(300001, 300002, "デイブさんが写真を追加しました", "http://www.facebook.example/y").updatedTime += 60000;
		AppUser.tap(tl, R.id.ReloadArea);
		AppUser.await(() -> Host.screenText(tl).contains("写真を追加"));
		assertEquals(1 + 2, Soicha.self.currentTimeline.getListView().getAdapter().getCount()); // header, 2 rows
	}

	/**
	 * Feed detail and notification detail: like, unlike, comments, post a comment; the
	 * poster's wall (203).
	 */
	@Test
	public void likesAndCommentsInFeedAndNotificationDetail() throws Exception {
		signedInAndPaid(300101, "Erin FB");
		facebook.addUser(300102, "Frank FB");
		FacebookStandIn.Post post = facebook.addPost(300102, 300102, "フランクの投稿");
		facebook.addComment(post.id, 300102, "最初のコメント");
		facebook.addNotification(300101, 300102, "フランクさんが投稿しました", "http://www.facebook.example/z").objectId = post.id;
		openFacebookAccount("Erin FB");
		AppUser.await(() -> Host.screenText(tl).contains("フランクの投稿"));

		row(Soicha.self.currentTimeline.getListView(), R.id.FBElementMessage, "フランクの投稿").performClick();
		Activity detail = AppUser.nextScreen();
		assertEquals(FacebookFeedDetailActivity.class, detail.getClass());
		assertTrue(Host.screenText(detail).contains("最初のコメント"));
		likeAndUnlike(detail, post);
		comment(detail, "フィードからのコメント");
		AppUser.await(() -> Host.screenText(detail).contains("フィードからのコメント"));

		AppUser.tap(detail, R.id.linearLayoutWall);
		Activity wall = AppUser.nextScreen();
		assertEquals(FacebookWallActivity.class, wall.getClass());
		AppUser.await(() -> Host.screenText(wall).contains("フランクの投稿"));
		wall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
		detail.finish();

		jump(2);
		row(Soicha.self.currentTimeline.getListView(), R.id.FBElementMessage, "フランクさんが投稿しました").performClick();
		Activity notice = AppUser.nextScreen();
		assertEquals(FacebookNotificationDetailActivity.class, notice.getClass());
		likeAndUnlike(notice, post);
		comment(notice, "お知らせからのコメント");
		AppUser.await(() -> Host.screenText(notice).contains("お知らせからのコメント"));
		assertEquals(3, post.comments.size());
	}

	/** A comment with "+" and "%" loads and shows as written in the feed detail. */
	@Test
	public void commentWithPlusAndPercentShowsAsWritten() throws Exception {
		signedInAndPaid(300301, "Hana FB");
		facebook.addUser(300302, "Ivan FB");
		FacebookStandIn.Post post = facebook.addPost(300302, 300302, "イワンの投稿");
		facebook.addComment(post.id, 300302, "1+1=2 は100%");
		openFacebookAccount("Hana FB");
		AppUser.await(() -> Host.screenText(tl).contains("イワンの投稿"));
		row(Soicha.self.currentTimeline.getListView(), R.id.FBElementMessage, "イワンの投稿").performClick();
		Activity detail = AppUser.nextScreen();
		assertTrue(Host.screenText(detail).contains("1+1=2 は100%"));
	}

	private void likeAndUnlike(Activity detail, FacebookStandIn.Post post) {
		AppUser.tap(detail, R.id.faced_like_button);
		AppUser.await(() -> Host.screenText(detail).contains("あなたが「いいね！」と言っています。"));
		assertTrue(post.likes.contains(Soicha.self.account.userid));
		AppUser.tap(detail, R.id.faced_like_button);
		AppUser.await(() -> post.likes.isEmpty() && Host.screenText(detail).contains("いいね！"));
	}

	/** The comment button → the post screen in comment mode → its text comes back. */
	private static void comment(Activity detail, String text) {
		AppUser.tap(detail, R.id.linearLayoutComment);
		Activity post = AppUser.nextScreen();
		assertEquals(PostTweetActivity.class, post.getClass());
		AppUser.type(post, R.id.tweet_PostTweetMessage, text);
		AppUser.tap(post, R.id.tweet_Update);
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(post.isFinishing());
		Host.returnResult(post, detail);
	}

	/** Post to Facebook with a tweet, alone from the Facebook account, and a failed post. */
	@Test
	public void postsToFacebookWithTweetAndAlone() throws Exception {
		signedInAndPaid(300201, "Gina FB");
		long gina = twitter.user("u300201").id;

		Activity post = compose("ツイートと投稿");
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE); // both
		AppUser.await(post::isFinishing);
		assertEquals("ツイートと投稿", twitter.tweetsOf(gina).get(0).text);
		assertEquals("ツイートと投稿", facebook.posts().get(0).message);

		openFacebookAccount("Gina FB");
		AppUser.await(() -> Soicha.self.currentTimeline.getListView().getAdapter().getCount() > 0);
		// No notifications: that page loads empty (its header only), not as a failed load.
		ListView notices = Soicha.self.timelines.get(2).getListView();
		AppUser.await(() -> ShadowToast.showedToast("Reload failed") || notices.getAdapter().getCount() == 1);
		assertFalse(ShadowToast.showedToast("Reload failed"));
		Activity alone = compose("Facebookだけ");
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE); // confirm
		AppUser.await(alone::isFinishing);
		assertEquals("Facebookだけ", facebook.posts().get(0).message);
		assertEquals(300201, facebook.posts().get(0).wallId);
		assertEquals(1, twitter.tweetsOf(gina).size());

		// A token Facebook refuses: the error shows and the screen stays.
		new SoichaConfig().setFacebookAccessToken(0, "revoked");
		Activity failed = compose("届かない投稿");
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		AppUser.await(() -> Host.screenText(failed).contains("Facebookに投稿できませんでした。"));
		assertFalse(failed.isFinishing());
	}

	/** The footer's tweet area → the post screen with the text typed and Update tapped. */
	private Activity compose(String text) {
		AppUser.tap(tl, R.id.TimelineTweetArea);
		Activity post = AppUser.nextScreen();
		assertEquals(PostTweetActivity.class, post.getClass());
		AppUser.type(post, R.id.tweet_PostTweetMessage, text);
		AppUser.tap(post, R.id.tweet_Update);
		return post;
	}

	/** The page-jump dialog's entry. */
	private void jump(int page) {
		AppUser.tap(tl, R.id.PageJumpArea);
		((AlertDialog) Host.dialog()).getListView().performItemClick(null, page, page);
		Host.idle();
	}

	/** The user pulls the list down from its top past the refresh header and lets go. */
	private static void pull(ListView list) {
		list.setSelection(0);
		Host.idle();
		long t = SystemClock.uptimeMillis();
		int h = list.getChildAt(0).getHeight();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10 + 3 * h + 30, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10 + 3 * h + 30, 0));
		Host.idle();
	}
}
