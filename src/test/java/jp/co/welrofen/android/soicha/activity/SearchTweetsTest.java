/*
 * Robolectric test of tweet search, opened from the menu's search dialog as item 0. The test
 * checks each of these in turn: an empty word adds no page, results for "#soicha" appear, a
 * favourited result opens favourited, and pull to refresh brings new tweets. It then saves the
 * search as a page and to Twitter, uses the memo list to run and delete saved searches, and taps a
 * hashtag in a tweet. After leaving search, the saved page is the fourth timeline, stored with its
 * word, while the shown page stays at index 0.
 */
package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ImageView;
import android.widget.TextView;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class SearchTweetsTest {

	/**
	 * Menu Search → tweets (an empty word searches nothing), pull to refresh, save as a page
	 * and to Twitter; Memo: pick a saved search, delete one; a #tag in a tweet searches it.
	 */
	@Test
	public void searchesRefreshesSavesAndUsesMemo() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		long bob = twitter.addUser("bob", "Bob").id;
		long carol = twitter.addUser("carol", "Carol").id;
		twitter.follow(alice, bob);
		// Alice favourites carol's tagged tweet, so its detail later shows the favourited icon.
		twitter.favorite(alice, twitter.tweet(carol, "#soicha キャロルです").id);
		twitter.tweet(bob, "#soicha はじめまして");
		twitter.tweet(carol, "ランチに行こう");
		// This saved search comes first, so "#soicha", saved later, is at index 1.
		twitter.savedSearch(alice, "ランチ");

		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		AppUser.nextScreen();
		AppUser.menu(tl, R.id.menuTimelineSearch);
		AppUser.tapDialogItem(0);
		Activity search = AppUser.nextScreen();
		assertEquals(SearchMainActivity.class, search.getClass());
		// The user taps the word box: it takes the focus (Robolectric tracks it apart).
		org.robolectric.Shadows.shadowOf(search).setCurrentFocus(search.findViewById(R.id.search_timeline_EditKeyword));
		AppUser.tap(search, R.id.search_timeline_BtnSearch);
		// Searching with an empty word leaves the page count at three.
		assertEquals(3, Soicha.self.timelines.size());
		AppUser.type(search, R.id.search_timeline_EditKeyword, "#soicha");
		AppUser.tap(search, R.id.search_timeline_BtnSearch);
		AppUser.row(search, "キャロルです");
		AppUser.row(search, "はじめまして");
		// A found tweet the user favourited opens its detail as favourited.
		AppUser.row(search, "キャロルです").performClick();
		Activity favorited = AppUser.nextScreen();
		assertEquals(R.drawable.favon, org.robolectric.Shadows.shadowOf(((ImageView) favorited.findViewById(R.id.ImgFavorires)).getDrawable()).getCreatedFromResId());
		AppUser.back(favorited);
		// Hands the detail screen's result back to the search screen.
		Host.returnResult(favorited, search);
		twitter.tweet(carol, "#soicha 新しい投稿");
		// The search list is now the current timeline, so pulling it fetches carol's newer tagged
		// tweet.
		AppUser.pull(Soicha.self.currentTimeline.getListView());
		AppUser.row(search, "新しい投稿");

		// The mode button is tapped before the two save entries that follow.
		AppUser.tap(search, R.id.search_timeline_ImgMode);
		AppUser.tap(search, R.id.search_timeline_page_add_menu);
		assertEquals("Search #soichaを追加しました", ShadowToast.getTextOfLatestToast());
		AppUser.tap(search, R.id.search_timeline_twitter_add_menu);
		// The Twitter save finishes later, so the test waits for its toast.
		AppUser.await(() -> "Search #soichaをTwitterに保存しました".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("#soicha", twitter.savedSearchesOf(alice).get(1).query);

		AppUser.tap(search, R.id.search_timeline_BtnMemo);
		Activity memo = AppUser.nextScreen();
		AppUser.row(memo, "#soicha");
		// Picking "ランチ" returns it to the search screen, which then shows carol's lunch tweet.
		AppUser.row(memo, "ランチ").performClick();
		Host.returnResult(memo, search);
		AppUser.row(search, "ランチに行こう");
		Host.comeBack(search);
		AppUser.tap(search, R.id.search_timeline_BtnMemo);
		Activity memo2 = AppUser.nextScreen();
		// In this mode, tapping a row asks to delete it; the confirmation leaves one saved search
		// and removes the row.
		AppUser.tap(memo2, R.id.search_memo_ImgMode);
		AppUser.row(memo2, "ランチ").performClick();
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, twitter.savedSearchesOf(alice).size());
		assertTrue(!Host.screenText(memo2).contains("ランチ"));

		AppUser.back(search);
		Host.comeBack(tl);
		// The added page is the fourth timeline (index 3), titled with the "検索:" prefix, and it is
		// stored for the account with its search word.
		assertEquals(4, Soicha.self.timelines.size());
		assertEquals("検索:#soicha", Soicha.self.timelines.get(3).title);
		assertEquals(0, Soicha.self.currentTimelineIndex);
		assertEquals("#soicha", new jp.co.welrofen.android.soicha.db.TimelineDao(tl)
				.findByAccountId(Soicha.self.account.account_id).get(3).search_word);

		AppUser.row(tl, "はじめまして").performClick();
		Activity detail = AppUser.nextScreen();
		TextView text = (TextView) detail.findViewById(R.id.TxtDetailMessage);
		((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
		Activity tag = AppUser.nextScreen();
		AppUser.row(tag, "キャロルです");
	}
}
