/*
 * Robolectric test of Google sign-in from settings and of the Google Reader choice in page setup.
 * The web and service objects hold bob's Google account, two Reader subscriptions and the
 * google_reader function. The test logs into the service through SoichaUtil directly, then signs
 * in to Google, first with a wrong password and then the right one. It then walks from page jump
 * through page setup and page choice to the Reader list, and checks that picking a Reader label
 * adds no page.
 */
package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;

import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import standin.Host;
import standin.service.SoichaServiceStandIn;
import standin.twitter.TwitterStandIn;
import standin.web.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class GoogleReaderTest {

	/** Sign in to Google in settings, then page setup lists the Reader tags and subscriptions. */
	@Test
	public void signInThenPageSetupListsReaderTagsAndSubscriptions() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		twitter.addUser("bob", "Bob");
		WebStandIn web = WebStandIn.start();
		web.addGoogleAccount("bob@example.com", "secret");
		web.addReaderSubscription("bob@example.com", "http://blog.example.com/feed", "Blog");
		// This subscription carries the label daily; the Reader list shows labels and unfiled
		// subscriptions, so daily appears and News does not.
		web.addReaderSubscription("bob@example.com", "http://news.example.com/rss", "News", "daily");
		SoichaServiceStandIn service = SoichaServiceStandIn.start();
		service.addUser("bob@example.com", "service");
		service.setFunction("bob@example.com", "google_reader", true);

		TimeLineActivity tl = AppUser.signIn(twitter, "bob");
		AppUser.nextScreen().finish();
		// The service login as SoichaServiceActivity makes it turns the Reader function on.
		assertEquals(200, SoichaUtil.soichaLogin("bob@example.com", "service"));
		// getFuncList uses the token that soichaLogin stored in SoichaConfig, so it has to come
		// after the login.
		assertEquals(200, SoichaUtil.getFuncList(new SoichaConfig().getSoichaToken()));

		// Settings → Google: a wrong password first, then the right one.
		shadowOf(tl).clickMenuItem(R.id.menuTimelineConfig);
		PreferenceActivity settings = (PreferenceActivity) AppUser.nextScreen();
		AppUser.tapPreference(settings, settings.getString(R.string.conf_google));
		Activity google = AppUser.nextScreen();
		assertEquals(GoogleAccontActivity.class, google.getClass());
		AppUser.type(google, R.id.googl_EditMail, "bob@example.com");
		AppUser.type(google, R.id.googl_EditPassword, "wrong");
		AppUser.tap(google, R.id.googl_save);
		String badAuth = google.getString(R.string.google_login_bad_authentication);
		// The failure is recognised by its toast text; after it the screen stays open and the
		// signed-in account's Google token is still empty.
		AppUser.await(() -> badAuth.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(google.isFinishing());
		assertEquals("", new SoichaConfig().getGoogleToken(Soicha.self.account.userid));
		// Only the password is retyped; the mail field keeps its earlier text.
		AppUser.type(google, R.id.googl_EditPassword, "secret");
		AppUser.tap(google, R.id.googl_save);
		AppUser.await(google::isFinishing);
		assertEquals(google.getString(R.string.google_login_success), ShadowToast.getTextOfLatestToast());

		// Page jump → page setup → add a page: Google Reader is offered; its list shows the
		// labels and the unfiled subscriptions.
		AppUser.tap(tl, R.id.PageJumpArea);
		((AlertDialog) Host.dialog()).getListView().performItemClick(null, 3, 3);
		// Clicking index 3 of the page-jump dialog's list opens the page setup screen picked up
		// here.
		Activity setup = AppUser.nextScreen();
		AppUser.tap(setup, R.id.pgset_LinearAddPageMenu);
		Activity choice = AppUser.nextScreen();
		ListView kinds = (ListView) choice.findViewById(R.id.single_choice_body);
		// Eight kinds are offered; executing index 7 shows the Reader area on the same screen
		// instead of leaving it.
		assertEquals(8, kinds.getAdapter().getCount());
		kinds.performItemClick(null, 7, 7);
		AppUser.tap(choice, R.id.pgcho_execute_button);
		assertEquals(View.VISIBLE, choice.findViewById(R.id.pgcho_google_reader_area).getVisibility());
		AppUser.tap(choice, R.id.pgcho_BtnGoogleReader);
		Activity reader = AppUser.nextScreen();
		AppUser.await(() -> Host.screenText(reader).contains("Blog"));
		String shown = Host.screenText(reader);
		// The screen text is the failure message, so a mismatch prints what was shown.
		assertTrue(shown, shown.contains("daily") && !shown.contains("News"));
		AppUser.tapRow(reader, "daily");
		Host.returnResult(reader, choice);

		// No page is built for it: saving adds nothing and nothing crashes.
		AppUser.tap(choice, R.id.pgcho_execute_button);
		// Executing with a Reader label picked leaves pageSetupTaskList empty.
		assertEquals(0, Soicha.self.pageSetupTaskList.size());
		choice.finish();
		Host.returnResult(choice, setup);
		AppUser.tap(setup, R.id.pgset_ImgSavePage);
		Host.returnResult(setup, tl);
		// After the save the timeline still holds 3 timelines; the Reader choice added none.
		assertEquals(3, Soicha.self.timelines.size());
	}
}
