/*
 * Robolectric tests that drive the app's Facebook sign-in through its real screens, after the
 * twitter, facebook and service objects are given the accounts those screens look up. Each tap is
 * followed by AppUser.nextScreen, which picks up the activity that tap started. Host.returnResult
 * then hands a finished screen's result to the one below it, so taps and returns must keep their
 * order. The first test signs in and reads the token, name and user id back from SoichaConfig,
 * then logs out. The second starts the authorize screen directly with no Facebook user to sign in.
 */
package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.widget.ImageView;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.SoichaConfig;
import standin.Host;
import standin.facebook.FacebookStandIn;
import standin.service.SoichaServiceStandIn;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

	/**
	 * Menu → service login → status screen → Facebook sign-in (token and `me` saved) → the
	 * Facebook row in the menu once paid → logout through the status screen's icon.
	 */
	@Test
	public void signsInToFacebookFromServiceStatusAndOut() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		twitter.addUser("alice", "Alice");
		FacebookStandIn facebook = FacebookStandIn.start();
		facebook.reset();
		facebook.addUser(100001, "Alice FB");
		// The authorize tap later signs in as user 100001, whose name "Alice FB" is what the
		// config and the menu row are checked for.
		facebook.setSignInUser(100001);
		SoichaServiceStandIn service = SoichaServiceStandIn.start();
		service.addUser("alice@example.com", "pw");
		// The facebook function is on for this service account; the test later switches it off and
		// on again to show that the menu row follows it.
		service.setFunction("alice@example.com", "facebook", true);

		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		// Finishing the screen that signIn opened leaves the timeline on top, so the menu opened
		// next is what nextScreen returns.
		AppUser.nextScreen().finish(); // easy page setup
		shadowOf(tl).clickMenuItem(R.id.menuTimelineMenu);
		Activity menu = AppUser.nextScreen();
		assertEquals(SoichaMenuActivity.class, menu.getClass());

		AppUser.tap(menu, R.id.smenu_soicha_service);
		Activity login = AppUser.nextScreen();
		assertEquals(SoichaServiceActivity.class, login.getClass());
		AppUser.type(login, R.id.soser_EditEmail, "alice@example.com");
		AppUser.type(login, R.id.soser_EditPassword, "pw");
		AppUser.tap(login, R.id.soser_save);
		// Saving the login finishes asynchronously, so this waits until a dialog is up and the
		// screen text holds 同期, then dismisses the dialog with its negative button.
		AppUser.await(() -> Host.dialog() != null && Host.screenText(login).contains("同期"));
		AppUser.tapDialog(DialogInterface.BUTTON_NEGATIVE);
		Host.returnResult(login, menu);

		AppUser.tap(menu, R.id.smenu_soicha_service);
		Activity status = AppUser.nextScreen();
		// With the service login stored, the same menu item now opens SoichaFuncListActivity
		// instead of the login screen.
		assertEquals(SoichaFuncListActivity.class, status.getClass());
		AppUser.tap(status, R.id.soslt_login_logout_image);
		Activity authorize = AppUser.nextScreen();
		assertEquals(FacebookAuthorizeActivity.class, authorize.getClass());
		AppUser.tap(authorize, R.id.facea_login_logout_image);
		// The authorize screen finishes itself after a successful sign-in, so waiting for that
		// means the config values read below have been written.
		AppUser.await(authorize::isFinishing);
		SoichaConfig config = new SoichaConfig();
		assertTrue(facebook.isTokenValid(config.getFacebookAccessToken(0)));
		assertEquals("Alice FB", config.getFacebookName(0));
		assertEquals(100001, config.getFacebookUserId(0));
		Host.returnResult(authorize, status);
		assertTrue(Host.screenText(status).contains("Facebookにログイン済みです"));
		// Once signed in, the status icon is the logout drawable; icon() reports which resource
		// the drawable was made from.
		assertEquals(R.drawable.facebook_logout_button, icon(status));

		// Free build: no Facebook row. Paid: the row shows on the next list.
		Host.returnResult(status, menu);
		assertFalse(Host.screenText(menu).contains("Alice FB"));
		// Billing alone does not redraw the menu, so the status screen is opened and its result
		// returned to make the menu rebuild its list.
		config.setBilled("1");
		AppUser.tap(menu, R.id.smenu_soicha_service);
		Host.returnResult(AppUser.nextScreen(), menu);
		assertTrue(Host.screenText(menu).contains("Alice FB"));
		// The service turns the Facebook function off: the status screen's refresh drops the row.
		service.setFunction("alice@example.com", "facebook", false);
		AppUser.tap(menu, R.id.smenu_soicha_service);
		Host.returnResult(AppUser.nextScreen(), menu);
		assertFalse(Host.screenText(menu).contains("Alice FB"));

		// With the function back on, the status screen's icon opens the authorize screen to log out.
		service.setFunction("alice@example.com", "facebook", true);
		AppUser.tap(menu, R.id.smenu_soicha_service);
		status = AppUser.nextScreen();
		AppUser.tap(status, R.id.soslt_login_logout_image);
		Activity logout = AppUser.nextScreen();
		assertEquals(FacebookAuthorizeActivity.class, logout.getClass());
		// The token is read before logging out, because afterwards slot 0 holds null and only the
		// saved value can show that the facebook object no longer accepts it.
		String token = config.getFacebookAccessToken(0);
		AppUser.tap(logout, R.id.facea_login_logout_image);
		AppUser.await(logout::isFinishing);
		assertEquals("Facebookからログアウトしました。", ShadowToast.getTextOfLatestToast());
		assertFalse(facebook.isTokenValid(token));
		assertNull(config.getFacebookAccessToken(0));
		Host.returnResult(logout, status);
		assertEquals(R.drawable.facebook_login_button, icon(status));
		assertTrue(Host.screenText(status).contains("ボタンを押してFacebookにログインしてください"));
	}

	/**
	 * Reads the status screen's login/logout ImageView and asks Robolectric's drawable shadow
	 * which resource id the drawable was created from.
	 */
	private static int icon(Activity status) {
		return shadowOf(((ImageView) status.findViewById(R.id.soslt_login_logout_image)).getDrawable()).getCreatedFromResId();
	}

	/** A sign-in the Facebook stand-in refuses shows the error and saves nothing. */
	@Test
	public void refusedSignInShowsErrorAndSavesNothing() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		twitter.addUser("bob", "Bob");
		// With no user added, the authorize tap has nobody to sign in as.
		FacebookStandIn.start().reset(); // no Facebook user to sign in
		AppUser.signIn(twitter, "bob");
		// The authorize screen is started from a plain Intent, without going through the menu or
		// status screens.
		Activity authorize = Host.start(new Intent(RuntimeEnvironment.getApplication(), FacebookAuthorizeActivity.class));
		AppUser.tap(authorize, R.id.facea_login_logout_image);
		AppUser.await(() -> "Facebookへのログインに失敗しました。".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure the screen stays open and slot 0 holds no token.
		assertFalse(authorize.isFinishing());
		assertNull(new SoichaConfig().getFacebookAccessToken(0));
	}
}
