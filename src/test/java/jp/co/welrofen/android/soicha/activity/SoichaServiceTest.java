/*
 * Drives the external service's login flow end to end through AppUser's taps and typing and Host's
 * screen handling, with TwitterStandIn and SoichaServiceStandIn answering as the two backends. The
 * first test goes through a refused and an accepted login, the sync confirmation, the function
 * list and logout, then checks the account and pages the timeline loads. The second test checks
 * that an account with no pages on the service is left out while the account after it still syncs.
 * Both tests use awaitAnswer to wait out the progress dialog before reading the message dialog,
 * and text to read a TextView by id.
 */
package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.TextView;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.db.AccountDao;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import standin.Host;
import standin.service.SoichaServiceStandIn;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class SoichaServiceTest {

	/**
	 * As the user does it: menu → service login (a wrong password first), the accounts and
	 * pages of the service replace the app's, the function list shows the service's functions,
	 * logout; back on the timeline the service's account and pages load, still a free build.
	 */
	@Test
	public void loginSyncsAccountsAndPagesThenFunctionListAndLogout() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		twitter.addUser("alice", "Alice");
		// Alice is the local account signed in before the login, while bob exists on both sides so
		// the synced account can later load his tweet.
		long bob = twitter.addUser("bob", "Bob").id;
		twitter.tweet(bob, "ボブのツイート");
		SoichaServiceStandIn service = SoichaServiceStandIn.start();
		service.addUser("bob@service.example", "secret");
		// Only the sync function is switched on, so the function list later reads it as OK, and
		// facebook, never set, reads as NG.
		service.setFunction("bob@service.example", "sync", true);
		// The service account carries bob's real token pair from TwitterStandIn, so the synced
		// account can fetch his timeline afterwards.
		String[] token = twitter.accessToken(bob);
		service.addTwitterAccount("bob@service.example", bob, "bob", token[0], token[1]);
		// Two pages for bob: kind 1 with no settings and kind 4 with a search query in JSON. After
		// the sync the second one is timelines.get(1), whose query is "soicha".
		service.addColumn("bob@service.example", bob, 1, null);
		service.addColumn("bob@service.example", bob, 4, "{\"q\":\"soicha\"}");

		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		// Closes the screen the sign-in opens next, so the following nextScreen call returns the
		// menu.
		AppUser.nextScreen().finish();
		AppUser.menu(tl, R.id.menuTimelineMenu);
		Activity menu = AppUser.nextScreen();
		// Before login this menu row shows the login title; after login it shows the status title.
		assertEquals(menu.getString(R.string.smenu_title_soicha_login), text(menu, R.id.semu_soicha_login));
		AppUser.tap(menu, R.id.smenu_soicha_service);
		Activity login = AppUser.nextScreen();
		assertEquals(SoichaServiceActivity.class, login.getClass());

		AppUser.type(login, R.id.soser_EditEmail, "bob@service.example");
		AppUser.type(login, R.id.soser_EditPassword, "wrong");
		AppUser.tap(login, R.id.soser_save);
		awaitAnswer();
		// The wrong password makes the service answer 401, which is shown as the error-code title
		// followed by the code, and no token is stored.
		assertTrue(Host.screenText(login).contains(login.getString(R.string.soser_error_title_error_code) + "401"));
		assertTrue(SoichaUtil.isEmpty(new SoichaConfig().getSoichaToken()));
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);

		// The email typed earlier stays in its field, so only the password is typed again.
		AppUser.type(login, R.id.soser_EditPassword, "secret");
		AppUser.tap(login, R.id.soser_save);
		awaitAnswer();
		assertTrue(Host.screenText(login).contains(login.getString(R.string.soser_synchronize_confirm_message)));
		// Accepting the confirmation starts the sync request, and its success message arrives in a
		// separate dialog.
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		awaitAnswer();
		assertTrue(Host.screenText(login).contains(login.getString(R.string.soser_synchronize_sucsess_message)));
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		// Acknowledging success finishes the login screen; returnResult and comeBack hand its
		// result to the menu as a real return would.
		assertTrue(login.isFinishing());
		Host.returnResult(login, menu);
		Host.comeBack(menu);
		// The row lookup finds bob, and alice is gone from the screen, so the service's accounts
		// have replaced the app's.
		AppUser.row(menu, "bob");
		assertFalse(Host.screenText(menu).contains("alice"));
		assertEquals(menu.getString(R.string.smenu_title_soicha_status), text(menu, R.id.semu_soicha_login));

		// The function list shows the service's functions; logout forgets the token.
		AppUser.tap(menu, R.id.smenu_soicha_service);
		Activity functions = AppUser.nextScreen();
		assertEquals(SoichaFuncListActivity.class, functions.getClass());
		// The function list fills in after a request, so the test waits for the sync status to
		// read OK.
		AppUser.await(() -> menu.getString(R.string.scflt_status_ok).equals(text(functions, R.id.scflt_status_sync)));
		assertEquals(menu.getString(R.string.scflt_status_ng), text(functions, R.id.scflt_status_facebook));
		AppUser.tap(functions, R.id.scflt_logout_button);
		Host.returnResult(functions, menu);
		Host.comeBack(menu);
		assertEquals(menu.getString(R.string.smenu_title_soicha_login), text(menu, R.id.semu_soicha_login));

		// The synced account opens with the service's pages; the service reports no charges.
		AppUser.row(menu, "bob").performClick();
		Host.returnResult(menu, tl);
		AppUser.await(() -> Host.screenText(tl).contains("ボブのツイート"));
		// One account and two pages, exactly what was synced; alice's own account and pages are
		// not kept.
		assertEquals(1, new AccountDao(tl).getAllAccount().size());
		assertEquals(2, Soicha.self.timelines.size());
		assertEquals("soicha", Soicha.self.timelines.get(1).getSearchQuery().getQuery());
		assertFalse(SoichaUtil.isSoichaPro());
	}

	/** An account with no pages on the service does not stop the accounts after it syncing. */
	@Test
	public void syncKeepsTheAccountsAfterOneWithoutPages() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		twitter.addUser("alice", "Alice");
		SoichaServiceStandIn service = SoichaServiceStandIn.start();
		service.addUser("carol@service.example", "secret");
		service.setFunction("carol@service.example", "sync", true);
		for (String name : new String[] { "carol", "dan", "erin" }) {
			long id = twitter.addUser(name, name).id;
			String[] token = twitter.accessToken(id);
			service.addTwitterAccount("carol@service.example", id, name, token[0], token[1]);
			// Dan gets no page, which makes him the account without pages in the middle of the
			// three.
			if (!name.equals("dan")) {
				service.addColumn("carol@service.example", id, 1, null);
			}
		}

		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		AppUser.nextScreen().finish();
		AppUser.menu(tl, R.id.menuTimelineMenu);
		Activity menu = AppUser.nextScreen();
		AppUser.tap(menu, R.id.smenu_soicha_service);
		Activity login = AppUser.nextScreen();
		AppUser.type(login, R.id.soser_EditEmail, "carol@service.example");
		AppUser.type(login, R.id.soser_EditPassword, "secret");
		AppUser.tap(login, R.id.soser_save);
		awaitAnswer();
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		awaitAnswer();
		assertTrue(Host.screenText(login).contains(login.getString(R.string.soser_synchronize_sucsess_message)));
		// Three accounts were offered and two are kept: dan is left out, and erin, who comes after
		// him, still arrives.
		assertEquals(2, new AccountDao(login).getAllAccount().size());
	}

	/** Waits for the service's answer: the progress dialog gives way to a message. */
	private static void awaitAnswer() {
		// ProgressDialog is a subclass of AlertDialog, so the second check is what tells a message
		// dialog apart from the spinner that is still showing.
		AppUser.await(() -> Host.dialog() instanceof AlertDialog && !(Host.dialog() instanceof ProgressDialog));
	}

	/**
	 * The cast fails if the view with this id is not a TextView.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
