package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import standin.Host;
import standin.twitter.TwitterStandIn;
import standin.web.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class KeywordAnalysisTest {

	/**
	 * A tweet's Other menu → key phrases (with its #tag, link and @name) and words of its
	 * text; a phrase opens a web search, the link opens the page, a place its map.
	 */
	@Test
	public void otherMenuAnalysesTweetTextIntoPhrasesAndWords() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		long bob = twitter.addUser("bob", "Bob").id;
		twitter.addUser("carol", "Carol");
		twitter.follow(alice, bob);
		twitter.tweet(bob, "東京タワーで花火大会 #hanabi http://fireworks.example/ @carol");
		WebStandIn.start().addPlace("東京タワー", "東京都港区芝公園4-2-8", 35.6586, 139.7454);

		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		AppUser.nextScreen();
		AppUser.row(tl, "花火大会").performClick();
		Activity detail = AppUser.nextScreen();
		AppUser.tap(detail, R.id.linearLayout33);
		AppUser.tapDialogItem(2);
		Activity analysis = AppUser.nextScreen();
		assertEquals(YahooSearchActivity.class, analysis.getClass());
		AppUser.row(analysis, "花火大会");
		assertTrue(Host.screenText(analysis).contains(
				"東京タワー\n花火大会\n#hanabi\nhttp://fireworks.example/\n@carol"));

		AppUser.row(analysis, "花火大会").performClick();
		assertEquals("http://search.yahoo.co.jp/search?p=%E8%8A%B1%E7%81%AB%E5%A4%A7%E4%BC%9A&ei=UTF-8&fr=YOUR_YAHOO_FR_TAG",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		AppUser.row(analysis, "http://fireworks.example/").performClick();
		assertEquals("http://fireworks.example/",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		AppUser.tap(analysis, R.id.yahoo_TxtWord);
		// The word list replaces the phrases: single words such as "タワー", no phrase.
		AppUser.await(() -> Host.screenText(analysis).contains("タワー") && !Host.screenText(analysis).contains("東京タワー"));

		// The place tab lists the places in the text; a place opens its map.
		AppUser.tap(analysis, R.id.yahoo_TxtGeo);
		AppUser.await(() -> Host.screenText(analysis).contains("東京都港区芝公園4-2-8"));
		AppUser.row(analysis, "東京都港区芝公園4-2-8").performClick();
		assertEquals("http://maps.google.com/maps?q=35.6586,139.7454",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}
}
