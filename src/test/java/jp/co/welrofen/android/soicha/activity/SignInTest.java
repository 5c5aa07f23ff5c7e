/*
 * Robolectric tests of signing in. The first goes through AppUser.signIn on a fresh start and
 * checks the saved account, the three pages and the setup screen that follows. The second starts
 * from the launcher's account screen: an empty PIN is refused, a wrong PIN brings an error dialog
 * whose retry loads a different authorize URL and clears the box, and the PIN read from that page
 * finishes with RESULT_OK. The third revokes access, restarts, and empties the USER table so the
 * start cannot load alice. The sign-in screen then opens for its result, and signing in there
 * builds the pages.
 */
package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.TextView;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.db.AccountDao;
import jp.co.welrofen.android.soicha.db.DBConnection;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/** First start, sign in with the PIN, pages load, then the easy page setup opens. */
	@Test
	public void firstStartSignsInWithPinAndLoadsPages() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		twitter.tweet(alice, "はじめてのツイート");

		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		Activity setup = AppUser.nextScreen();
		assertEquals(PageEasySetupActivity.class, setup.getClass());
		// The signed-in account is saved through AccountDao.
		assertEquals("alice", new AccountDao(tl).getAllAccount().get(0).screen_name);
		assertEquals(3, Soicha.self.timelines.size());
		AppUser.await(() -> Host.screenText(tl).contains("はじめてのツイート"));
	}

	/**
	 * The launcher shows the sign-in screen; an empty PIN is refused, a wrong PIN offers the
	 * retry, which opens a new authorize page whose PIN signs in.
	 */
	@Test
	public void wrongPinOffersRetryWithNewAuthorizePage() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		twitter.addUser("alice", "Alice");
		// Starts the app with a null intent, as the launcher would; with no saved account, the
		// sign-in screen comes next.
		Host.launch(null);
		Activity account = AppUser.nextScreen();
		assertTrue(Host.screenText(account).contains(account.getString(R.string.acnt_login)));

		Activity oauth = AppUser.openPinScreen(account, twitter, "alice");
		WebView web = (WebView) oauth.findViewById(R.id.oauth_webview);
		// The first authorize URL is kept so the retry can be seen to load a different one.
		String firstPage = shadowOf(web).getLastLoadedUrl();
		AppUser.tap(oauth, R.id.oauth_input_execute);
		assertEquals(oauth.getString(R.string.oauth_pin_no_input), ShadowToast.getTextOfLatestToast());

		// A PIN that is not the one issued, so the next steps expect the error dialog.
		AppUser.type(oauth, R.id.oauth_pin_input_text, "0000000");
		AppUser.tap(oauth, R.id.oauth_input_execute);
		// Skips the progress dialog and waits for the dialog that follows it.
		AppUser.await(() -> Host.dialog() != null && !(Host.dialog() instanceof ProgressDialog));
		assertTrue(Host.screenText(oauth).contains(oauth.getString(R.string.oauth_pin_code_error_title)));
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		AppUser.await(() -> !firstPage.equals(shadowOf(web).getLastLoadedUrl()));
		assertEquals("", ((TextView) oauth.findViewById(R.id.oauth_pin_input_text)).getText().toString());

		String page = shadowOf(web).getLastLoadedUrl();
		// Opens the new authorize page as alice, so readPin can give the PIN issued on that page.
		Host.browse(web, page + "&screen_name=alice");
		AppUser.type(oauth, R.id.oauth_pin_input_text, twitter.readPin(page, "alice"));
		AppUser.tap(oauth, R.id.oauth_input_execute);
		AppUser.await(oauth::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
		assertEquals("alice", new AccountDao(oauth).getAllAccount().get(0).screen_name);
	}

	/**
	 * When the saved account can't be loaded at start, the sign-in screen opens for its
	 * result, and signing in again builds the pages.
	 */
	@Test
	public void signInAgainAfterLoadErrorBuildsPages() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		twitter.tweet(alice, "また読める");
		AppUser.signIn(twitter, "alice");
		AppUser.nextScreen();
		// Alice revoked the app on Twitter and her cached profile is gone: the start can't look her up.
		twitter.revokeAccess(alice);
		Host.restartProcess();
		DBConnection.getInstance(Soicha.self).getWritableDatabase().delete("USER", null, null);
		TimeLineActivity tl = (TimeLineActivity) Host.launch(null);
		// Confirms the dialog shown at start; the load error toast and the sign-in screen follow.
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		AppUser.await(() -> tl.getString(R.string.tmlin_error_get_user).equals(ShadowToast.getTextOfLatestToast()));
		Activity account = AppUser.nextScreen();
		assertEquals(AccountActivity.class, account.getClass());
		AppUser.signInOn(account, twitter, "alice");
		// Returns the sign-in result to the timeline, which then builds its pages.
		Host.returnResult(account, tl);
		// After the dialog is confirmed, the easy page setup screen opens as on a first sign-in.
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(PageEasySetupActivity.class, AppUser.nextScreen().getClass());
		assertEquals(3, Soicha.self.timelines.size());
		AppUser.await(() -> Host.screenText(tl).contains("また読める"));
	}
}
