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

	/** The list row (a child of a list) that shows the text, once the screen shows it. */
	public static android.view.View row(Activity a, String text) {
		android.view.View[] found = new android.view.View[1];
		await(() -> (found[0] = rowOf(a.getWindow().getDecorView(), text)) != null);
		return found[0];
	}

	private static android.view.View rowOf(android.view.View v, String text) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) {
			for (android.view.View r = v; r.getParent() instanceof android.view.View; r = (android.view.View) r.getParent()) {
				if (r.getParent() instanceof android.widget.AdapterView) {
					return r;
				}
			}
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.view.View r = rowOf(((android.view.ViewGroup) v).getChildAt(i), text);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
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

	/** The user comes back to the screen from the one it opened, which pauses and resumes it. */
	public static void backTo(Activity a) {
		android.app.Instrumentation i = new android.app.Instrumentation();
		i.callActivityOnPause(a);
		i.callActivityOnResume(a);
		Host.idle();
	}

	/** Picks an item of the list dialog on top. */
	public static void pick(int item) {
		((AlertDialog) Host.dialog()).getListView().performItemClick(null, item, item);
		Host.idle();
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
}
