package jp.co.welrofen.android.soicha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.TextView;
import jp.co.welrofen.android.soicha.activity.AccountActivity;
import jp.co.welrofen.android.soicha.activity.SoichaOAuthActivity;
import jp.co.welrofen.android.soicha.activity.TimeLineActivity;
import standin.Host;
import standin.StandIns;
import standin.twitter.TwitterStandIn;
import twitter4j.auth.RequestToken;

/** What a user does again and again in the job tests: start the app fresh and sign in. */
public final class AppUser {

	private AppUser() {
	}

	/** A new process with empty stand-ins; returns the Twitter stand-in. */
	public static TwitterStandIn freshStart() throws Exception {
		Host.newProcess();
		StandIns.startAll();
		TwitterStandIn twitter = TwitterStandIn.start();
		twitter.reset();
		return twitter;
	}

	/** Waits up to 10 s for the app's background work to make the condition true. */
	public static void await(java.util.function.BooleanSupplier condition) {
		if (!Host.waitFor(condition, 10000)) {
			java.io.File report = RuntimeEnvironment.getApplication().getFileStreamPath("bug_report.txt");
			throw new AssertionError("timed out" + (report.exists() ? ", app crashed: " + readText(report) : ""));
		}
	}

	private static String readText(java.io.File f) {
		try {
			return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
		} catch (java.io.IOException e) {
			return e.toString();
		}
	}

	/** The next activity the app opens, once it has asked for one. */
	public static Activity nextScreen() {
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return Host.next();
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static void tap(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
		Host.idle();
	}

	/** Presses a button of the dialog on top. */
	public static void tapDialog(int which) {
		Dialog d = Host.dialog();
		assertNotNull("no dialog", d);
		((AlertDialog) d).getButton(which).performClick();
		Host.idle();
	}

	/**
	 * The sign-in screen's Twitter path up to the PIN screen: returns SoichaOAuthActivity with
	 * the authorize page "shown" after the user picked screenName on it.
	 */
	public static Activity openPinScreen(Activity account, TwitterStandIn twitter, String screenName)
			throws Exception {
		tap(account, R.id.acnt_BtnLogin);
		Activity oauth = nextScreen();
		assertEquals(SoichaOAuthActivity.class, oauth.getClass());
		RequestToken rt = (RequestToken) oauth.getIntent().getSerializableExtra(SoichaOAuthActivity.REQUEST_TOKEN);
		WebView web = (WebView) oauth.findViewById(R.id.oauth_webview);
		assertEquals(rt.getAuthorizationURL(), shadowOf(web).getLastLoadedUrl());
		// On the authorize page the user signs in as screenName, and the page shows the PIN.
		Host.browse(web, rt.getAuthorizationURL() + "&screen_name=" + screenName);
		return oauth;
	}

	/**
	 * J1 as the user does it: first start, sign-in screen, PIN from the authorize page, back in
	 * the timeline with the version notice confirmed. Returns the timeline with its pages loading.
	 */
	public static TimeLineActivity signIn(TwitterStandIn twitter, String screenName) throws Exception {
		TimeLineActivity tl = (TimeLineActivity) Host.launch(null);
		Activity account = nextScreen();
		assertEquals(AccountActivity.class, account.getClass());
		Activity oauth = openPinScreen(account, twitter, screenName);
		WebView web = (WebView) oauth.findViewById(R.id.oauth_webview);
		type(oauth, R.id.oauth_pin_input_text, twitter.readPin(shadowOf(web).getLastLoadedUrl()));
		tap(oauth, R.id.oauth_input_execute);
		await(oauth::isFinishing);
		Host.returnResult(oauth, account);
		assertTrue(account.isFinishing());
		Host.returnResult(account, tl);
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		return tl;
	}

	/** The texts of a page's rows, top to bottom, one a line; a gap row reads "[gap]". */
	public static String rows(android.widget.ListView page) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < page.getAdapter().getCount(); i++) {
			Object row = page.getAdapter().getItem(i);
			if (row instanceof jp.co.welrofen.android.soicha.adapter.TimelineElement) {
				jp.co.welrofen.android.soicha.adapter.TimelineElement e = (jp.co.welrofen.android.soicha.adapter.TimelineElement) row;
				sb.append(e.gapFlg == 1 ? "[gap]\n" : e.message != null ? e.message + "\n" : "");
			}
		}
		return sb.toString();
	}

	/**
	 * Taps the row of a list that shows the text, scrolling it into view first: a row that
	 * handles taps itself gets the tap, any other row is passed to the list's item listener.
	 */
	public static void tapRow(android.widget.ListView list, String text) {
		for (int pos = 0; pos < list.getCount(); pos++) {
			list.setSelection(pos);
			Host.idle();
			android.view.View row = list.getChildAt(pos - list.getFirstVisiblePosition());
			StringBuilder shown = new StringBuilder();
			collectText(row, shown);
			if (shown.toString().contains(text)) {
				if (row.hasOnClickListeners()) {
					assertTrue(row.performClick());
				} else {
					list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
				}
				Host.idle();
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	private static void collectText(android.view.View v, StringBuilder sb) {
		if (v instanceof TextView && v.getVisibility() == android.view.View.VISIBLE) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				collectText(((android.view.ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** Picks an item of the activity's options menu, as the user does with the menu key. */
	public static void menu(Activity a, int itemId) {
		a.openOptionsMenu();
		assertTrue(shadowOf(a).getOptionsMenu().performIdentifierAction(itemId, 0));
		Host.idle();
	}

	/** Picks an item of the list dialog on top. */
	public static void tapDialogItem(int index) {
		Dialog d = Host.dialog();
		assertNotNull("no dialog", d);
		shadowOf((AlertDialog) d).clickOnItem(index);
		Host.idle();
	}

	/** Taps the settings row with the title, as the user picks it in the list. */
	public static void tapPreference(android.preference.PreferenceActivity settings, String title) {
		android.widget.ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof android.preference.Preference && title.equals(((android.preference.Preference) item).getTitle())) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no " + title);
	}

	/** A real PNG image of w x h pixels in one colour, as a camera or a gallery would hold. */
	public static byte[] png(int w, int h, int rgb) throws java.io.IOException {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
