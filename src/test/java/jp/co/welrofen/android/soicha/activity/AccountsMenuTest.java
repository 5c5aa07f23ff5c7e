/*
 * Drives the account menu as a user would. Alice signs in against the TwitterStandIn, then
 * SoichaMenuActivity is opened from the timeline menu to add bob. Picking bob makes the timeline
 * show his tweets. Deleting bob while he is signed in leaves the menu unable to close. The support
 * timeline is opened before and after the support user exists. tapRow finds a list row by the
 * account name it shows, and each step waits with AppUser.await or Host.idle before it asserts.
 */
package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.db.AccountDao;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class AccountsMenuTest {

	/** Add a second account from the menu, switch to it, delete it, open the support timeline. */
	@Test
	public void addSwitchDeleteAccountsAndOpenSupport() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		long bob = twitter.addUser("bob", "Bob").id;
		twitter.tweet(alice, "アリスの声");
		twitter.tweet(bob, "ボブの声");
		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		// Takes the screen that opens right after sign-in off the queue, so the next nextScreen
		// call returns the menu.
		AppUser.nextScreen();
		AppUser.await(() -> Host.screenText(tl).contains("アリスの声"));

		AppUser.menu(tl, R.id.menuTimelineMenu);
		Activity menu = AppUser.nextScreen();
		assertEquals(SoichaMenuActivity.class, menu.getClass());
		AppUser.tap(menu, R.id.smenu_BtnModeChange);
		AppUser.tap(menu, R.id.smenu_ElementAddAcount);
		Activity account = AppUser.nextScreen();
		// The account screen opened from the menu hides its data transfer button.
		assertEquals(View.GONE, account.findViewById(R.id.acnt_BtnDataTransfer).getVisibility());
		AppUser.signInOn(account, twitter, "bob");
		Host.returnResult(account, menu);
		// A newly added account leads straight to PageEasySetupActivity.
		assertEquals(PageEasySetupActivity.class, AppUser.nextScreen().getClass());

		tapRow(menu, "bob");
		assertTrue(menu.isFinishing());
		Host.returnResult(menu, tl);
		// Switching accounts reloads the timeline, so the test waits for bob's tweet and then
		// checks that alice's tweet is gone.
		AppUser.await(() -> Host.screenText(tl).contains("ボブの声"));
		assertEquals("bob", Soicha.self.account.loginname);
		assertFalse(Host.screenText(tl).contains("アリスの声"));

		// Deleting the signed-in account: the menu can't be left until another one is chosen.
		AppUser.menu(tl, R.id.menuTimelineMenu);
		menu = AppUser.nextScreen();
		AppUser.tap(menu, R.id.smenu_BtnModeChange);
		// After the mode button, tapping the row asks whether to delete it, and the positive
		// button confirms.
		tapRow(menu, "bob");
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		// Only alice stays stored, and the saved userid drops to 0, so no account is selected.
		assertEquals(1, new AccountDao(menu).getAllAccount().size());
		assertEquals(0L, Soicha.self.getSharedPreferences("userinfo", 0).getLong("userid", -1));
		// With no account selected, the finish button shows the select-account toast and keeps the
		// menu open.
		AppUser.tap(menu, R.id.smenu_btn_finish);
		assertEquals(menu.getString(R.string.smenu_toast_select_account), ShadowToast.getTextOfLatestToast());
		assertFalse(menu.isFinishing());

		// Support: the support user isn't on Twitter yet, then is.
		AppUser.tap(menu, R.id.smenu_suporttimeline);
		String supportError = menu.getString(R.string.smenu_support_timeline_error);
		// The support user does not exist yet, so await polls until the error toast is the latest
		// one.
		AppUser.await(() -> supportError.equals(ShadowToast.getTextOfLatestToast()));
		// Once the support user is added under this id and name, the same tap opens
		// UserTimelineActivity with its tweet.
		long support = twitter.addUser(236456579L, "soicha_support", "サポート").id;
		twitter.tweet(support, "お知らせです");
		AppUser.tap(menu, R.id.smenu_suporttimeline);
		Activity timeline = AppUser.nextScreen();
		assertEquals(UserTimelineActivity.class, timeline.getClass());
		AppUser.await(() -> Host.screenText(timeline).contains("お知らせです"));
	}

	/** Taps the menu's account row that shows the name. */
	private static void tapRow(Activity menu, String name) {
		ListView list = (ListView) menu.findViewById(R.id.timelineBody);
		// Only the rows that currently exist as list children are searched, so the name must be on
		// screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.smenu_TxtAccount)).getText().toString())) {
				// performClick returns true only when a click listener is set, so this also
				// asserts that the row is tappable.
				assertTrue(row.performClick());
				// Lets the work posted by the click run before the caller asserts.
				Host.idle();
				return;
			}
		}
		// The message includes the screen text, so a failure shows which rows were listed.
		throw new AssertionError("no row " + name + " in " + Host.screenText(menu));
	}
}
