package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import standin.Host;
import standin.MediaStoreStandIn;
import standin.twitter.TwitterStandIn;

/* The camera's file: Uri is shown through ImageDecoder on a file descriptor, which only native graphics decode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProfileTest {

	/**
	 * Own profile → edit: a too long name is refused, then the profile is saved; the icon is
	 * changed from the gallery and from the camera (none chosen: nothing to upload).
	 */
	@Test
	public void editsProfileAndIconFromGalleryAndCamera() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		TwitterStandIn.User alice = twitter.addUser("alice", "Alice");
		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		// Discards the screen that sign-in opens first, so the next nextScreen returns the
		// profile.
		AppUser.nextScreen();
		AppUser.menu(tl, R.id.menuTimelineProfile);
		Activity profile = AppUser.nextScreen();
		AppUser.await(() -> Host.screenText(profile).contains("プロフィール編集"));
		AppUser.tap(profile, R.id.profl_Block_Edit);
		Activity edit = AppUser.nextScreen();
		assertEquals(ProfileEditActivity.class, edit.getClass());
		// The form fills in asynchronously; waiting for the loaded name keeps the later typing
		// from being overwritten.
		AppUser.await(() -> ((TextView) edit.findViewById(R.id.prled_EditName)).getText().toString().equals("Alice"));

		AppUser.tap(edit, R.id.prled_Linerar_Layout_Image);
		Activity icon = AppUser.nextScreen();
		// Saving before any image is chosen only shows a toast; nothing is uploaded.
		AppUser.tap(icon, R.id.imged_save);
		assertEquals("アイコン画像が変更されていません。", ShadowToast.getTextOfLatestToast());
		byte[] png = image("png");
		AppUser.tap(icon, R.id.imged_icon);
		// Item 1 is the gallery, as the ACTION_PICK check on the started intent confirms; item 0
		// below is the camera.
		AppUser.tapDialogItem(1);
		IntentForResult pick = shadowOf(icon).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Hands back RESULT_OK with the Uri MediaStoreStandIn registers for the PNG bytes, as a
		// gallery app would.
		shadowOf(icon).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(MediaStoreStandIn.add("icon.png", png)));
		AppUser.tap(icon, R.id.imged_save);
		AppUser.await(icon::isFinishing);
		assertEquals("アイコン画像を変更しました。", ShadowToast.getTextOfLatestToast());
		// The upload must carry the picked bytes unchanged.
		assertArrayEquals(png, twitter.user(alice.id).image);

		AppUser.tap(edit, R.id.prled_Linerar_Layout_Image);
		Activity icon2 = AppUser.nextScreen();
		AppUser.tap(icon2, R.id.imged_icon);
		AppUser.tapDialogItem(0);
		byte[] jpeg = image("jpeg");
		AppUser.takePhoto(icon2, jpeg);
		AppUser.tap(icon2, R.id.imged_save);
		AppUser.await(icon2::isFinishing);
		assertArrayEquals(jpeg, twitter.user(alice.id).image);

		// The service refuses this name; the error dialog is dismissed and the form stays open for
		// the second attempt.
		AppUser.type(edit, R.id.prled_EditName, "とても長い名前をつけてみたらどうなるかを試す");
		AppUser.tap(edit, R.id.prled_save);
		AppUser.await(() -> Host.screenText(edit).contains("プロフィールの保存に失敗しました。"));
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE);
		AppUser.type(edit, R.id.prled_EditName, "Alice B");
		AppUser.type(edit, R.id.prled_EditPosition, "東京");
		AppUser.type(edit, R.id.prled_EditIntroduceMyself, "こんにちは");
		AppUser.type(edit, R.id.prled_EditWeb, "http://alice.example/");
		AppUser.tap(edit, R.id.prled_save);
		AppUser.await(edit::isFinishing);
		assertEquals("プロフィールを保存しました。", ShadowToast.getTextOfLatestToast());
		// The fields are read from the User object returned by addUser, so the save must update
		// that same record.
		assertEquals("Alice B 東京 こんにちは http://alice.example/",
				alice.name + " " + alice.location + " " + alice.description + " " + alice.url);
	}

	/** Real image bytes, as a gallery or camera would hand over. */
	private static byte[] image(String format) throws Exception {
		// A 48×48 RGB image with one coloured pixel, so the picture is not uniform.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
		img.setRGB(3, 3, 0xFF8800);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO.write returns false when it has no writer for the format; the assertion turns
		// that into a failure.
		assertTrue(javax.imageio.ImageIO.write(img, format, out));
		return out.toByteArray();
	}
}
