/*
 * Robolectric test of user search, opened from the menu's search dialog as item 1. A blank word
 * draws a toast. "bob" finds users by screen name and by name and leaves out carol, and tapping a
 * result opens that user's profile.
 */
package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
public class SearchUsersTest {

	/** Menu Search, second item → users found by name → tap → profile; a blank word is refused. */
	@Test
	public void searchesUsersAndOpensProfile() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		twitter.addUser("alice", "Alice");
		twitter.addUser("bob", "Bobby Brown");
		// "bob" matches this user by name and the previous one by screen name.
		twitter.addUser("robert", "Bob Smith");
		twitter.addUser("carol", "Carol");

		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		AppUser.nextScreen();
		AppUser.menu(tl, R.id.menuTimelineSearch);
		AppUser.tapDialogItem(1);
		Activity search = AppUser.nextScreen();
		assertEquals(UserSearchMainActivity.class, search.getClass());
		// The user taps the word box: it takes the focus (Robolectric tracks it apart).
		org.robolectric.Shadows.shadowOf(search).setCurrentFocus(search.findViewById(R.id.search_user_EditKeyword));
		// A single space counts as a blank word; the test only waits for some toast to appear.
		AppUser.type(search, R.id.search_user_EditKeyword, " ");
		AppUser.tap(search, R.id.search_user_BtnSearch);
		AppUser.await(() -> ShadowToast.getTextOfLatestToast() != null); // the search API refuses it
		AppUser.type(search, R.id.search_user_EditKeyword, "bob");
		AppUser.tap(search, R.id.search_user_BtnSearch);
		AppUser.row(search, "Bob Smith");
		assertFalse(Host.screenText(search).contains("Carol"));
		// Tapping the result opens the profile whose screen name and name are then awaited.
		AppUser.row(search, "Bobby Brown").performClick();
		Activity profile = AppUser.nextScreen();
		assertEquals(ProfileDetailActivity.class, profile.getClass());
		AppUser.await(() -> Host.screenText(profile).contains("@bob\nBobby Brown"));
	}
}
