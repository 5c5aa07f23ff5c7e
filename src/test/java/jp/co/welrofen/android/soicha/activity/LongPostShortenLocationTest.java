/*
 * Drives the tweet editor end to end against TwitterStandIn. A signed-in account opens the editor
 * from the timeline footer, and the test checks the Geo button with and without a location fix,
 * the link shortener and its redirect, an over-long text posted through TwitLonger, and a
 * geotagged post. The editor and send helpers are shared by both editors; send confirms only the
 * first dialog, so the test answers any later dialog itself.
 */
package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.SoichaConfig;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class LongPostShortenLocationTest {

	/** A maps link and a geotag from the location fix, a shortened link, and a long text through TwitLonger. */
	@Test
	public void addsLocationShortensLinksAndPostsLongTextThroughTwitLonger() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		// Empties Robolectric's record of activities started during sign-in, so the next screen
		// read is the editor opened below.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// The Geo button reads the fine location, so the permission is granted before any editor
		// opens.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		new SoichaConfig().setChkLocation(alice, true);

		// Without a fix the Geo button says so; with one it adds a maps link.
		Activity post = editor(tl);
		AppUser.tap(post, R.id.tweet_Geo);
		// No location has been simulated yet, so the tap only raises the error toast and leaves
		// the text alone.
		assertEquals(post.getString(R.string.tweet_post_location_error_message), ShadowToast.getTextOfLatestToast());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.5);
		fix.setLongitude(139.25);
		fix.setAccuracy(10);
		// Hands the fix to the shadow LocationManager; the next Geo tap appends its latitude and
		// longitude, 35.5 and 139.25, as a maps query after a space.
		shadowOf((LocationManager) post.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		AppUser.type(post, R.id.tweet_PostTweetMessage, "いまここ");
		AppUser.tap(post, R.id.tweet_Geo);
		assertEquals("いまここ http://maps.google.com/maps?q=35.5,139.25", text(post, R.id.tweet_PostTweetMessage));

		// Shorten turns the link into a short one that leads back to it.
		String longUrl = twitter.getBaseUrl() + "/alice/status/1234567890";
		AppUser.type(post, R.id.tweet_PostTweetMessage, "見て " + longUrl);
		AppUser.tap(post, R.id.tweet_URLShoten);
		// Drops the three leading characters, the two typed ones and the space, which leaves only
		// the shortened link.
		String shortUrl = text(post, R.id.tweet_PostTweetMessage).substring(3);
		assertTrue(shortUrl.startsWith(System.getProperty("soicha.bitly.url")));
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(shortUrl).openConnection();
		// Redirects are not followed, so the Location header of the shortener's reply can be
		// compared with the original link.
		c.setInstanceFollowRedirects(false);
		assertEquals(longUrl, c.getHeaderField("Location"));

		// Over 140 characters: TwitLonger keeps the text; the tweet is its head and the link.
		String longText = new String(new char[150]).replace('\0', '長');
		AppUser.type(post, R.id.tweet_PostTweetMessage, longText);
		assertEquals("-10", text(post, R.id.tweet_CharacterCount));
		send(post);
		// send has already accepted the confirmation, so this answers the dialog that follows it.
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		// Waits until a dialog is up and the screen shows the cut tweet ending in (cont), then
		// accepts it.
		AppUser.await(() -> Host.dialog() != null && Host.screenText(post).contains("(cont)"));
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		AppUser.await(post::isFinishing);
		String tweet = twitter.tweetsOf(alice).get(0).text;
		// Seven is the length of "(cont) " with its space, so what remains is the link the tweet
		// carries.
		String link = tweet.substring(tweet.indexOf("(cont) ") + 7);
		assertTrue(tweet.startsWith("長長長"));
		// The first line fetched from that link must be the whole 150-character text.
		assertEquals(longText, new java.util.Scanner(new java.net.URL(link).openStream(), "UTF-8").nextLine());

		// With geotags on for the account, the Geo button switches the tag on and the tweet carries the fix.
		new SoichaConfig().setGeoTag(alice, true);
		Activity tagged = editor(tl);
		AppUser.tap(tagged, R.id.tweet_Geo);
		AppUser.type(tagged, R.id.tweet_PostTweetMessage, "ジオタグ付き");
		send(tagged);
		AppUser.await(tagged::isFinishing);
		assertEquals(35.5, twitter.tweetsOf(alice).get(0).latitude, 0.001);
		assertEquals(139.25, twitter.tweetsOf(alice).get(0).longitude, 0.001);
	}

	/**
	 * Taps the timeline footer and returns the editor screen it starts.
	 */
	private static Activity editor(TimeLineActivity tl) {
		AppUser.tap(tl, R.id.TimelineTweetArea);
		return AppUser.nextScreen();
	}

	private static void send(Activity post) {
		AppUser.tap(post, R.id.tweet_Update);
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
