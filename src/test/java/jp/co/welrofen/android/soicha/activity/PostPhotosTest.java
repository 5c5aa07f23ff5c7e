/*
 * Tests photo attachment in the tweet editor. One picture comes from the gallery through an
 * ACTION_PICK result and two from the camera; the attached list opens one in the viewer, where it
 * is turned and saved, and deletes another. Posting then sends one tweet per remaining photo to
 * TwitterStandIn, whose stored media are decoded with ImageIO to check size and orientation.
 */
package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.SoichaConfig;
import standin.Host;
import standin.MediaStoreStandIn;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class PostPhotosTest {

	/**
	 * A photo from the gallery and two from the camera; the attached list shows one in the
	 * viewer and deletes another; the rest go up through the Twitter upload (provider "3").
	 */
	@Test
	public void attachesPhotosFromGalleryAndCameraAndPostsThem() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// Selects the upload provider the post uses; the checks below read the uploads from
		// TwitterStandIn's media.
		new SoichaConfig().setPhotoProvider(alice, "3");
		// The gallery holds a picture the user took earlier.
		Uri flower = MediaStoreStandIn.add("flower.png", AppUser.png(30, 50, 0xCC3366));

		AppUser.tap(tl, R.id.TimelineTweetArea);
		Activity post = AppUser.nextScreen();
		AppUser.typeIn(post, R.id.tweet_PostTweetMessage, "写真です");
		AppUser.tap(post, R.id.tweet_Media);
		// Entry 1 of the media dialog is the gallery, entry 0 the camera and entry 2 the attached
		// list.
		AppUser.tapDialogItem(1);
		Intent pick = AppUser.nextScreenIntent();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Delivers the gallery's answer to the editor as the result of the pick intent.
		shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(flower));
		for (int i = 0; i < 2; i++) {
			AppUser.tap(post, R.id.tweet_Media);
			AppUser.tapDialogItem(0);
			// Each camera shot is 60 wide and 40 high, landscape.
			AppUser.takePhoto(post, AppUser.png(60, 40, 0x33AA66));
		}
		assertEquals("3", text(post, R.id.tweet_ImageCount));
		// Four typed characters and 30 per attached photo: 140 - 4 - 90 = 46.
		assertEquals(String.valueOf(140 - 4 - 3 * 30), text(post, R.id.tweet_CharacterCount));

		// The attached list: the first photo opens in the viewer, is turned and saved; the third is deleted.
		AppUser.tap(post, R.id.tweet_Media);
		AppUser.tapDialogItem(2);
		Activity list = AppUser.nextScreen();
		ListView rows = (ListView) list.findViewById(R.id.timelineBody);
		assertEquals(3, rows.getChildCount());
		assertTrue(rows.getChildAt(0).performClick());
		Activity viewer = AppUser.nextScreen();
		ImageView image = (ImageView) viewer.findViewById(R.id.imgvi_image);
		AppUser.await(() -> image.getDrawable() != null);
		assertEquals(50, image.getDrawable().getIntrinsicHeight());
		AppUser.tap(viewer, R.id.imgvi_left_rotate_area);
		// A quarter turn swaps the sides, so the 50-high picture becomes 30 high.
		assertEquals(30, image.getDrawable().getIntrinsicHeight());
		AppUser.tap(viewer, R.id.imgvi_menu);
		AppUser.tapDialogItem(0);
		assertEquals("画像を保存しました。", ShadowToast.getTextOfLatestToast());
		viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.returnResult(viewer, list);
		// In this mode a row tap deletes the row once confirmed, which leaves two.
		AppUser.tap(list, R.id.updli_BtnModeChange);
		assertTrue(rows.getChildAt(2).performClick());
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, rows.getAdapter().getCount());
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.returnResult(list, post);
		// Back on the editor, the count follows the deletion.
		assertEquals("2", text(post, R.id.tweet_ImageCount));

		// Posted: one tweet per photo, each with the text; the turned photo goes up turned and the
		// landscape camera photo is stood up.
		AppUser.tap(post, R.id.tweet_Update);
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		AppUser.await(post::isFinishing);
		assertEquals(2, twitter.tweetsOf(alice).size());
		// Newest first, so index 1 is the turned gallery picture, now 50x30, and index 0 the
		// camera shot, stood up to 60 high.
		BufferedImage first = ImageIO.read(new ByteArrayInputStream(twitter.media(twitter.tweetsOf(alice).get(1).mediaId)));
		BufferedImage second = ImageIO.read(new ByteArrayInputStream(twitter.media(twitter.tweetsOf(alice).get(0).mediaId)));
		assertEquals("50x30", first.getWidth() + "x" + first.getHeight());
		assertEquals(60, second.getHeight());
		// The tweet keeps the typed text at its start.
		assertTrue(twitter.tweetsOf(alice).get(0).text.startsWith("写真です"));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
