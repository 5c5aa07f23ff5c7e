/*
 * Follows the ways the app opens other users' timelines: from a tweet's detail to a combined
 * timeline of its author and mentioned users, from a profile to that user's tweets and favourites,
 * and from the user's own profile to the retweets of their tweets. TwitterStandIn sets up one
 * tweet per timeline, so each screen is checked by the row it must show or leave out.
 */
package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class UserTimelinesTest {

	/**
	 * A tweet's TL button → composite timeline of its users (one not found); a profile's
	 * Timeline and Favorites; own profile → retweets of me.
	 */
	@Test
	public void opensUserCompositeFavoriteAndRetweetTimelines() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		long bob = twitter.addUser("bob", "Bob").id;
		long carol = twitter.addUser("carol", "Carol").id;
		twitter.follow(alice, bob);
		twitter.favorite(bob, twitter.tweet(carol, "キャロルの投稿").id);
		twitter.retweet(carol, twitter.tweet(alice, "アリスのツイート").id);
		twitter.tweet(bob, "ボブの発言");
		// Mentions carol and nobody, a name TwitterStandIn has no user for, which gives the
		// not-found case.
		twitter.tweet(bob, "@carol @nobody 三人で");

		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		AppUser.nextScreen();
		AppUser.row(tl, "三人で").performClick();
		Activity detail = AppUser.nextScreen();
		AppUser.tap(detail, R.id.linearLayoutTimeline);
		// The TL button lists the author, each mentioned user and a final entry for all of them
		// together; item 3 picks that entry.
		assertTrue(Host.screenText(detail).contains("bob\ncarol\nnobody\n全員の複合タイムライン"));
		AppUser.tapDialogItem(3);
		Activity composite = AppUser.nextScreen();
		// Nobody is dropped with a toast, and the screen title joins the names that were found
		// with a plus sign.
		assertEquals("見つからなかったユーザーを除いて表示します。", ShadowToast.getTextOfLatestToast());
		assertEquals(UserTimelineActivity.class, composite.getClass());
		AppUser.row(composite, "キャロルの投稿");
		AppUser.row(composite, "ボブの発言");
		assertTrue(Host.screenText(composite).startsWith("@bob+carol\nBob+Carol"));
		AppUser.back(composite);
		Host.comeBack(detail);

		AppUser.tap(detail, R.id.linearLayoutProfile);
		Activity profile = AppUser.nextScreen();
		AppUser.await(() -> Host.screenText(profile).contains("@bob"));
		AppUser.tap(profile, R.id.profl_Timeline);
		Activity bobs = AppUser.nextScreen();
		AppUser.row(bobs, "ボブの発言");
		// Bob's own timeline holds his tweets but not carol's tweet, which he only favourited.
		assertTrue(!Host.screenText(bobs).contains("キャロルの投稿"));
		AppUser.back(bobs);
		Host.comeBack(profile);
		AppUser.tap(profile, R.id.profl_Favorites);
		Activity favorites = AppUser.nextScreen();
		assertEquals(FavoritesActivity.class, favorites.getClass());
		AppUser.row(favorites, "キャロルの投稿");
		AppUser.back(favorites);

		AppUser.menu(tl, R.id.menuTimelineProfile);
		Activity own = AppUser.nextScreen();
		AppUser.await(() -> Host.screenText(own).contains("RTされたツイート"));
		// On the user's own profile, the Following button opens ReTweetTimelineActivity.
		AppUser.tap(own, R.id.profl_Following);
		Activity retweets = AppUser.nextScreen();
		assertEquals(ReTweetTimelineActivity.class, retweets.getClass());
		AppUser.row(retweets, "アリスのツイート");
	}
}
