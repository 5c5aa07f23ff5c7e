/*
 * Robolectric test of Twitter lists. Alice owns friends (with carol as a member), subscribes to
 * bob's bobs, and is a member of carol's team. From her profile, each of the three tabs is checked
 * for the matching list, and friends' timeline is opened and saved as a page. From bob's profile,
 * bob is added to friends and taken out again, and a list is created, first with an empty name
 * that is refused. Membership changes are checked on the twitter object with AppUser.await.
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
import jp.co.welrofen.android.soicha.Soicha;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	/**
	 * Own profile → Lists: own, subscribed and member-of tabs; a list's timeline saved as a
	 * page; bob's profile → add to list: bob put in and taken out of a list; a new list made (an
	 * empty name is refused).
	 */
	@Test
	public void browsesSavesEditsAndCreatesLists() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		long bob = twitter.addUser("bob", "Bob").id;
		long carol = twitter.addUser("carol", "Carol").id;
		int friends = twitter.list(alice, "friends", true, "").id;
		twitter.listMember(friends, carol);
		twitter.listSubscriber(twitter.list(bob, "bobs", true, "").id, alice);
		twitter.listMember(twitter.list(carol, "team", true, "").id, alice);
		twitter.tweet(carol, "キャロルの投稿");
		twitter.follow(alice, bob);
		// Alice follows bob so that his tweet is on her home timeline, where its icon is tapped
		// later.
		twitter.tweet(bob, "ボブの投稿");

		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		AppUser.nextScreen();
		AppUser.menu(tl, R.id.menuTimelineProfile);
		Activity own = AppUser.nextScreen();
		AppUser.await(() -> Host.screenText(own).contains("@alice"));
		AppUser.tap(own, R.id.profl_Lists);
		Activity lists = AppUser.nextScreen();
		// The screen opens on alice's own lists; the other two tabs are reached through their text
		// views.
		AppUser.row(lists, "@alice/friends");
		AppUser.tap(lists, R.id.lstsv_TxtFollow);
		AppUser.row(lists, "@bob/bobs");
		AppUser.tap(lists, R.id.lstsv_TxtFollower);
		AppUser.row(lists, "@carol/team");
		AppUser.tap(lists, R.id.lstsv_TxtMyLists);
		AppUser.row(lists, "@alice/friends").performClick();
		Activity listTl = AppUser.nextScreen();
		assertEquals(ListTimelineActivity.class, listTl.getClass());
		AppUser.row(listTl, "キャロルの投稿");
		AppUser.tap(listTl, R.id.tllst_listadd);
		// The toast confirms the list timeline was saved as a page.
		assertEquals("List @alice/friendsを追加しました", ShadowToast.getTextOfLatestToast());
		AppUser.back(listTl);
		Host.close(listTl);
		// Returning to the home timeline makes it rebuild its pages: four now, with the saved list
		// as the fourth (index 3).
		Host.comeBack(tl);
		assertEquals(4, Soicha.self.timelines.size());
		assertEquals(7, Soicha.self.timelines.get(3).type);

		// performClick returns true only when a click listener ran, so this also checks that the
		// icon responds before the profile is picked up.
		assertTrue(AppUser.row(tl, "ボブの投稿").findViewById(R.id.TLElementUserIcon).performClick());
		Activity profile = AppUser.nextScreen();
		AppUser.await(() -> Host.screenText(profile).contains("@bob"));
		AppUser.tap(profile, R.id.profl_AddList);
		Activity add = AppUser.nextScreen();
		AppUser.row(add, "@alice/friends").performClick();
		// Each tap on the same row toggles membership: the first adds bob and the second removes
		// him, each awaited on alice's first list.
		AppUser.await(() -> twitter.listsOf(alice).get(0).members.contains(bob));
		AppUser.row(add, "@alice/friends").performClick();
		AppUser.await(() -> !twitter.listsOf(alice).get(0).members.contains(bob));

		AppUser.tap(add, R.id.lstsv_ImgMode);
		AppUser.tap(add, R.id.lstsv_add_menu);
		Activity input = AppUser.nextScreen();
		// Executing with the name left empty finishes the input screen with the Twitter access
		// error toast and makes no list.
		AppUser.tap(input, R.id.lstad_execute);
		AppUser.await(input::isFinishing);
		assertEquals("Twitterへのアクセスに失敗しました。", ShadowToast.getTextOfLatestToast());
		Host.returnResult(input, add);
		AppUser.tap(add, R.id.lstsv_add_menu);
		Activity input2 = AppUser.nextScreen();
		AppUser.type(input2, R.id.lstad_listname, "newlist");
		AppUser.tap(input2, R.id.lstad_execute);
		AppUser.await(input2::isFinishing);
		Host.returnResult(input2, add);
		// The new list appears as @alice/newlist once the input screen's result is back.
		AppUser.row(add, "@alice/newlist");
	}
}
