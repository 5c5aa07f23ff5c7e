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

	/** Waits up to 30 s for the app's background work to make the condition true. */
	public static void await(java.util.function.BooleanSupplier condition) {
		if (!Host.waitFor(condition, 30000)) {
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
	 * As the user does it: first start, sign-in screen, PIN from the authorize page, back in
	 * the timeline with the version notice confirmed. Returns the timeline with its pages loading.
	 */
	public static TimeLineActivity signIn(TwitterStandIn twitter, String screenName) throws Exception {
		TimeLineActivity tl = (TimeLineActivity) Host.launch(null);
		Activity account = nextScreen();
		assertEquals(AccountActivity.class, account.getClass());
		signInOn(account, twitter, screenName);
		Host.returnResult(account, tl);
		tapDialog(DialogInterface.BUTTON_POSITIVE);
		return tl;
	}

	/** Taps the row (the clickable view) that shows the text. */
	public static void tapRow(Activity activity, String text) {
		android.view.View row = find(activity.getWindow().getDecorView(), text);
		while (row != null && !row.hasOnClickListeners()) {
			row = (android.view.View) row.getParent();
		}
		assertTrue("no row " + text, row != null && row.performClick());
		Host.idle();
	}

	private static android.view.View find(android.view.View v, String text) {
		if (v.getVisibility() != android.view.View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.view.View found = find(((android.view.ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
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

	/**
	 * The sign-in screen's Twitter path to its end: PIN screen, the PIN read from the authorize
	 * page, the account saved; the sign-in screen has finished with its result.
	 */
	public static void signInOn(Activity account, TwitterStandIn twitter, String screenName) throws Exception {
		Activity oauth = openPinScreen(account, twitter, screenName);
		WebView web = (WebView) oauth.findViewById(R.id.oauth_webview);
		type(oauth, R.id.oauth_pin_input_text, twitter.readPin(shadowOf(web).getLastLoadedUrl()));
		tap(oauth, R.id.oauth_input_execute);
		await(oauth::isFinishing);
		Host.returnResult(oauth, account);
		assertTrue(account.isFinishing());
	}

	/** Picks an item of the activity's options menu, as the user does with the menu key. */
	public static void menu(Activity a, int itemId) {
		a.openOptionsMenu();
		assertTrue(shadowOf(a).getOptionsMenu().performIdentifierAction(itemId, 0));
		Host.idle();
	}

	/** The row of a list on the screen that shows the text, once it shows. */
	public static android.view.View row(Activity a, String text) {
		android.view.View[] found = new android.view.View[1];
		await(() -> (found[0] = findRow(a.getWindow().getDecorView(), text)) != null);
		return found[0];
	}

	private static android.view.View findRow(android.view.View v, String text) {
		if (v.getVisibility() != android.view.View.VISIBLE || !(v instanceof android.view.ViewGroup)) {
			return null;
		}
		android.view.ViewGroup g = (android.view.ViewGroup) v;
		for (int i = 0; i < g.getChildCount(); i++) {
			android.view.View c = g.getChildAt(i);
			android.view.View r = v instanceof android.widget.AdapterView && shows(c, text) ? c : findRow(c, text);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	private static boolean shows(android.view.View v, String text) {
		if (v.getVisibility() != android.view.View.VISIBLE) {
			return false;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				if (shows(g.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Picks an item of the list dialog on top. */
	public static void tapDialogItem(int index) {
		Dialog d = Host.dialog();
		assertNotNull("no dialog", d);
		shadowOf((AlertDialog) d).clickOnItem(index);
		Host.idle();
	}

	/** Presses the back key on the screen. */
	public static void back(Activity a) {
		a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		Host.idle();
	}

	/** Pulls the list down from its top and lets go, as the user does to refresh it. */
	public static void pull(android.widget.ListView list) {
		list.setSelection(0);
		Host.idle();
		long t = android.os.SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		int[] actions = { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE,
				android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP };
		float[] ys = { 5, 10, 10 + 4 * list.getHeight(), 10 + 4 * list.getHeight() };
		for (int i = 0; i < actions.length; i++) {
			android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t + i * 50, actions[i], x, ys[i], 0);
			list.dispatchTouchEvent(e);
			e.recycle();
		}
		Host.idle();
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

	/** The intent of the screen the app asked for last, taken without starting it (another app's screen). */
	public static android.content.Intent nextScreenIntent() {
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * The camera app's part: the editor asked for a photo; the camera writes the image to the
	 * file the request names and comes back with RESULT_OK and no data, as camera apps do.
	 */
	public static void takePhoto(Activity editor, byte[] image) throws java.io.IOException {
		android.content.Intent capture = nextScreenIntent();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		android.net.Uri out = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		java.nio.file.Files.write(new java.io.File(out.getPath()).toPath(), image);
		shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null);
		Host.idle();
	}

	/** Types into the field as a user does, who first taps it: it takes the focus. */
	public static void typeIn(Activity a, int id, String text) {
		assertTrue(a.findViewById(id).requestFocus());
		shadowOf(a).setCurrentFocus(a.findViewById(id));
		type(a, id, text);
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
			if (shows(row, text)) {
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
}
