/*
 * Robolectric tests of the paged user lists. Alice follows 105 accounts, so the first load shows
 * 100 of them plus a "more" row (101 rows), and tapping "more" appends the last 5 (105 rows, with
 * the "more" row gone). The first test reaches the list from alice's profile, reloads it after a
 * new follow, switches to followers and opens a profile. The second test gets the same paging
 * through the post screen's user picker and checks that the picked name goes into the message.
 */
package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.widget.ListView;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class FollowFollowerTest {

	/** Own profile → following (100, then "more"), reload after "more", followers, tap → profile. */
	@Test
	public void followingPagesByMoreAndReloadsAndOpensProfiles() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		// 105 is past one page of 100, so both the first load and the "more" load are exercised.
		for (int i = 0; i < 105; i++) {
			twitter.follow(alice, twitter.addUser("user" + i, "User " + i).id);
		}
		// Bob follows alice, making him her only follower for the followers tab.
		twitter.follow(twitter.addUser("bob", "Bob").id, alice);

		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		AppUser.nextScreen();
		AppUser.menu(tl, R.id.menuTimelineProfile);
		Activity profile = AppUser.nextScreen();
		AppUser.await(() -> Host.screenText(profile).contains("@alice"));
		AppUser.tap(profile, R.id.profl_Follow);
		Activity list = AppUser.nextScreen();
		assertEquals(FollowFollowerActivity.class, list.getClass());
		ListView lv = (ListView) list.findViewById(R.id.timelineBody);
		AppUser.await(() -> lv.getCount() == 101);
		// Scrolls to index 100, the "more" row at the end of the first page, before that row is
		// looked up and clicked.
		lv.setSelection(100);
		AppUser.row(list, "さらに読み込む").performClick();
		AppUser.await(() -> lv.getCount() == 105);

		twitter.follow(alice, twitter.addUser("newbie", "Newbie").id);
		AppUser.tap(list, R.id.fllst_ImgReload);
		// Reload drops the appended rows and shows the first page again (101 rows); finding Newbie
		// shows the new follow is in it.
		AppUser.await(() -> lv.getCount() == 101);
		AppUser.row(list, "Newbie");

		AppUser.tap(list, R.id.fllst_TxtFollower);
		AppUser.row(list, "Bob").performClick();
		Activity bob = AppUser.nextScreen();
		AppUser.await(() -> Host.screenText(bob).contains("@bob"));
	}

	/** The editor's user picker lists the followed accounts 100 at a time; "more" adds the rest. */
	@Test
	public void userPickerPagesFollowedAccountsByMore() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		for (int i = 0; i < 105; i++) {
			twitter.follow(alice, twitter.addUser("user" + i, "User " + i).id);
		}
		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		AppUser.nextScreen();
		AppUser.tap(tl, R.id.TimelineTweetArea);
		Activity post = AppUser.nextScreen();
		AppUser.tap(post, R.id.tweet_User);
		Activity picker = AppUser.nextScreen();
		assertEquals(UserSelectActivity.class, picker.getClass());
		ListView lv = (ListView) picker.findViewById(R.id.timelineBody);
		AppUser.await(() -> lv.getCount() == 101);
		lv.setSelection(100);
		AppUser.row(picker, "さらに読み込む").performClick();
		AppUser.await(() -> lv.getCount() == 105);
		AppUser.row(picker, "user0").performClick();
		Host.returnResult(picker, post);
		// The picked name comes back into the empty message as "@user0 " with a trailing space.
		assertEquals("@user0 ", ((android.widget.TextView) post.findViewById(R.id.tweet_PostTweetMessage)).getText().toString());
	}
}
