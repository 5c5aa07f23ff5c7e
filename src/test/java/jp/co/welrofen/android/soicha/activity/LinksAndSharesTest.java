package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class LinksAndSharesTest {

	/**
	 * Shares and twitter.com links from other apps open the post, tweet, profile and search
	 * screens, at once while the app runs or after the account has loaded on a cold start.
	 */
	@Test
	public void sharesAndLinksOpenTheirScreens() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		// "Exit" from the widget ends the process; Robolectric records the kill and goes on, so
		// the sign-in screen asked for after it is dropped.
		Host.launch(new Intent().putExtra(Intent.EXTRA_TEXT, "Exit"));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		shadowOf(Soicha.self).clearNextStartedActivities();

		twitter.addUser("alice", "Alice");
		long bob = twitter.addUser("bob", "Bob").id;
		long status = twitter.tweet(bob, "リンクされたツイート").id;
		AppUser.signIn(twitter, "alice");
		AppUser.nextScreen();
		assertEquals(TimeLineActivity.class.getName(),
				Soicha.self.getPackageManager().resolveActivity(view("http://mobile.twitter.com/bob"), 0).activityInfo.name);

		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "件名")
				.putExtra(Intent.EXTRA_TEXT, "本文");
		assertEquals("件名 本文", message(open(send, PostTweetActivity.class)));
		assertEquals("hi http://x.example/a",
				message(open(view("https://twitter.com/intent/tweet?text=hi&url=http%3A%2F%2Fx.example%2Fa"), PostTweetActivity.class)));
		assertEquals("", message(open(new Intent().putExtra(Intent.EXTRA_TEXT, "tweet"), PostTweetActivity.class)));
		Activity detail = open(view("https://twitter.com/bob/status/" + status), TweetDetailActivity.class);
		assertTrue(Host.screenText(detail).contains("リンクされたツイート"));
		Activity profile = open(view("http://mobile.twitter.com/bob"), ProfileDetailActivity.class);
		AppUser.await(() -> Host.screenText(profile).contains("Bob"));
		Activity search = open(view("https://twitter.com/search?q=%E3%83%AA%E3%83%B3%E3%82%AF"), SearchMainActivity.class);
		AppUser.await(() -> Host.screenText(search).contains("リンクされたツイート"));
		open(new Intent().putExtra(Intent.EXTRA_TEXT, "soidata"), DataTransferActivity.class);

		// A link to a tweet that is gone: a toast, and no screen opens.
		Activity tl = Host.launch(view("https://twitter.com/bob/status/999999"));
		assertEquals(tl.getString(R.string.tmlin_error_get_status), ShadowToast.getTextOfLatestToast());
		assertTrue(tl.isFinishing());
		assertNull(Host.next());

		// A photo shared while the app is not running: the account loads, then the post screen opens with it.
		File png = new File(Soicha.self.getFilesDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Host.restartProcess();
		Activity cold = Host.launch(new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png)));
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		Activity post = AppUser.nextScreen();
		assertEquals(PostTweetActivity.class, post.getClass());
		assertTrue(cold.isFinishing());
		assertEquals("1", ((TextView) post.findViewById(R.id.tweet_ImageCount)).getText().toString());
		// Rebuilt from its saved state, as after its process was ended behind another app, it still has one.
		android.os.Bundle state = new android.os.Bundle();
		org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(post, state);
		Activity rebuilt = org.robolectric.Robolectric.buildActivity(PostTweetActivity.class, post.getIntent()).setup(state).get();
		assertEquals("1", ((TextView) rebuilt.findViewById(R.id.tweet_ImageCount)).getText().toString());
		rebuilt.finish();

		// Opened from the launcher after that, in the same process: the account's pages are built.
		post.finish();
		Activity home = Host.launch(null);
		AppUser.await(() -> Host.screenText(home).startsWith("ホーム\n@alice"));
	}

	private static Intent view(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	/** Starts the app as another app does; the timeline hands over to the screen and closes. */
	private static Activity open(Intent intent, Class<?> screen) {
		Activity tl = Host.launch(intent);
		Activity next = AppUser.nextScreen();
		assertEquals(screen, next.getClass());
		assertTrue(tl.isFinishing());
		return next;
	}

	private static String message(Activity post) {
		return ((TextView) post.findViewById(R.id.tweet_PostTweetMessage)).getText().toString();
	}
}
