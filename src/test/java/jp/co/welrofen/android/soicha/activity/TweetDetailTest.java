/*
 * Checks the tweet detail screen through its clickable spans, buttons and dialogs, with
 * TwitterStandIn supplying users and tweets and the URL shortener at the soicha.bitly.url property
 * supplying the short link. The first test follows one tweet from the timeline into the detail and
 * out to a profile, a tag search, link expansion, the status page, share, the image viewer and
 * word search. Each screen it opens is read by next, which also returns to the detail, so every
 * step starts from the detail. The second test taps the hashtag with a real touch after the
 * word-search bar has been closed.
 */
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
import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.HashTagClickableSpan;
import jp.co.welrofen.android.soicha.ImageClickableSpan;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.URLClickableSpan;
import jp.co.welrofen.android.soicha.UserClickableSpan;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class TweetDetailTest {

	/** A row opens the detail; its links, names, tags, date, share, word search and image work. */
	@Test
	public void detailOpensLinksNamesTagsSearchesAndImage() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		long bob = twitter.addUser("bob", "Bob").id;
		twitter.follow(alice, bob);
		// The long URL is bob's page on TwitterStandIn. It is shortened through the /v3/shorten
		// text endpoint, so the tweet carries a short link that the detail must expand.
		String longUrl = twitter.getBaseUrl() + "/bob";
		String shortUrl = new java.util.Scanner(new java.net.URL(System.getProperty("soicha.bitly.url")
				+ "/v3/shorten?login=l&apiKey=k&format=txt&longUrl=" + java.net.URLEncoder.encode(longUrl, "UTF-8"))
				.openStream()).nextLine();
		// The tweet holds one span of each kind (mention, tag, URL and image), as span() requires.
		// The attached PNG is 40 by 20 pixels in colour ff8800.
		TwitterStandIn.Tweet tweet = twitter.tweetWithMedia(bob, "@alice 夕焼け #sunset " + shortUrl, AppUser.png(40, 20, 0xFF8800));

		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		// Drops the activities started during sign-in, so the next screen read is the detail.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// Turns on the app's own browser for alice, so links below open in SoichaWebviewActivity
		// and carry its URL extra.
		new SoichaConfig().setIncludeBrowser(alice, true);
		assertTrue(AppUser.row(tl, "夕焼け").performClick());
		TweetDetailActivity detail = (TweetDetailActivity) AppUser.nextScreen();
		TextView message = (TextView) detail.findViewById(R.id.TxtDetailMessage);
		assertEquals("@bob", ((TextView) detail.findViewById(R.id.TxtUserName)).getText().toString());

		// @alice → her profile; #sunset → a search.
		span(message, UserClickableSpan.class).onClick(message);
		assertEquals("alice", next(detail).getStringExtra("screenName"));
		span(message, HashTagClickableSpan.class).onClick(message);
		assertEquals("#sunset", next(detail).getStringExtra("extras_search_word_key"));

		// The short link, expanded, is the long URL; OK opens it.
		span(message, URLClickableSpan.class).onClick(message);
		// Item 1 of the link menu asks for expansion; the test waits for a dialog that shows the
		// long URL before accepting it.
		AppUser.tapDialogItem(1);
		AppUser.await(() -> Host.dialog() != null && Host.screenText(detail).contains(longUrl));
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(longUrl, next(detail).getStringExtra(SoichaWebviewActivity.URL));

		// The date opens the status page in the app's browser; share sends the text.
		AppUser.tap(detail, R.id.TxtDetailDateTime);
		// The status page URL is built from the author's screen name and the tweet id.
		assertEquals("https://twitter.com/bob/status/" + tweet.id, next(detail).getStringExtra(SoichaWebviewActivity.URL));
		AppUser.tap(detail, R.id.linearLayoutCommon);
		// Share goes through a chooser, so the text is in the intent wrapped in EXTRA_INTENT.
		Intent share = next(detail).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("夕焼け"));

		// The photo opens in the viewer: it turns, is saved to the gallery turned, opens in the browser.
		span(message, ImageClickableSpan.class).onClick(message);
		ImageViewerActivity viewer = (ImageViewerActivity) AppUser.nextScreen();
		ImageView image = (ImageView) viewer.findViewById(R.id.imgvi_image);
		AppUser.await(() -> image.getDrawable() != null);
		assertEquals(40, image.getDrawable().getIntrinsicWidth());
		AppUser.tap(viewer, R.id.imgvi_right_rotate_area);
		// The drawable was 40 wide before the turn and is 40 high after one right turn, so the
		// 40x20 image now shows as 20x40.
		assertEquals(40, image.getDrawable().getIntrinsicHeight());
		AppUser.tap(viewer, R.id.imgvi_menu);
		AppUser.tapDialogItem(0);
		// Saving adds a MediaStore row with the file path in _data and 90 in orientation. The file
		// itself keeps its 40x20 pixels and colour, so the turn is recorded in the orientation
		// column.
		android.database.Cursor saved = viewer.getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { "_data", "orientation" }, null, null, null);
		assertTrue(saved.moveToFirst());
		assertEquals(90, saved.getInt(1));
		java.awt.image.BufferedImage file = javax.imageio.ImageIO.read(new java.io.File(saved.getString(0)));
		// Masking with 0xFFFFFF drops the alpha byte, so the pixel prints as the six hex digits
		// ff8800.
		assertEquals("40x20 ff8800", file.getWidth() + "x" + file.getHeight() + " " + Integer.toHexString(file.getRGB(5, 5) & 0xFFFFFF));
		AppUser.tap(viewer, R.id.imgvi_menu);
		AppUser.tapDialogItem(1);
		// Menu item 1 opens the photo's media URL, built from the tweet's media id, in the app's
		// browser.
		assertEquals("http://pbs.twimg.com/media/" + tweet.mediaId + ".png", next(viewer).getStringExtra(SoichaWebviewActivity.URL));
		Host.comeBack(detail);

		// Word search: nothing selected is an error; "夕焼け" selected searches tweets.
		AppUser.tap(detail, R.id.ImgSearchWord);
		// The first tap enters word search; the second tap, with nothing selected, shows the
		// error.
		AppUser.tap(detail, R.id.ImgSearchWord);
		assertTrue(Host.screenText(detail).contains(detail.getString(R.string.twtdl_searchword_error_message)));
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		int at = message.getText().toString().indexOf("夕焼け");
		// Selects the three characters of the word, from at to at + 3.
		Selection.setSelection((Spannable) message.getText(), at, at + 3);
		AppUser.tap(detail, R.id.ImgSearchWord);
		AppUser.tapDialogItem(0);
		assertEquals("夕焼け", next(detail).getStringExtra("extras_search_word_key"));
		// The same word dragged from its end back to its start searches the same.
		AppUser.tap(detail, R.id.ImgSearchWord);
		// The selection is set backwards, from at + 3 to at, and the expected word is the same, so
		// reversed bounds must give the same range.
		Selection.setSelection((Spannable) message.getText(), at + 3, at);
		AppUser.tap(detail, R.id.ImgSearchWord);
		AppUser.tapDialogItem(0);
		assertEquals("夕焼け", next(detail).getStringExtra("extras_search_word_key"));
	}

	/** Once the word search is left, a tap on the message's #tag opens its search again. */
	@Test
	public void tagTapWorksAfterWordSearch() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		long bob = twitter.addUser("bob", "Bob").id;
		twitter.follow(alice, bob);
		twitter.tweet(bob, "夕焼け #sunset");
		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		assertTrue(AppUser.row(tl, "夕焼け").performClick());
		TweetDetailActivity detail = (TweetDetailActivity) AppUser.nextScreen();
		AppUser.tap(detail, R.id.ImgSearchWord);
		// Enters word search and leaves it with its close button before the tag is tapped.
		AppUser.tap(detail, R.id.twtbtn_select_close);

		TextView message = (TextView) detail.findViewById(R.id.TxtDetailMessage);
		// The offset is three characters past the start of #sunset, so it lies inside the tag and
		// not on its edge.
		int at = message.getText().toString().indexOf("#sunset") + 3;
		Layout layout = message.getLayout();
		int line = layout.getLineForOffset(at);
		float x = message.getTotalPaddingLeft() + layout.getPrimaryHorizontal(at);
		// Turns the text offset into view coordinates: the horizontal position at the offset and
		// the vertical middle of its line, both shifted by the text padding.
		float y = message.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
		long t = SystemClock.uptimeMillis();
		message.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down and an up 50 ms apart at the same point make a tap that goes through the
		// TextView's own touch handling, unlike calling onClick on the span.
		message.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals("#sunset", AppUser.nextScreenIntent().getStringExtra("extras_search_word_key"));
	}

	/** The screen the detail opened; the user then comes back to the detail. */
	private static Intent next(Activity detail) {
		Intent i = AppUser.nextScreenIntent();
		Host.comeBack(detail);
		return i;
	}

	private static ClickableSpan span(TextView view, Class<? extends ClickableSpan> type) {
		Spannable text = (Spannable) view.getText();
		ClickableSpan[] spans = text.getSpans(0, text.length(), type);
		// Fails, naming the span type, unless the message holds exactly one span of that type.
		assertEquals(type.getSimpleName(), 1, spans.length);
		return spans[0];
	}
}
