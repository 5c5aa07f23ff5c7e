package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.db.AccountDao;
import standin.Host;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class DataTransferActivityTest {

	/**
	 * Another app starts the timeline with "soidata"; the transfer screen takes over the
	 * file's account, pages and settings (a missing or broken file first), the running timeline
	 * ends the process on return, and the next start loads the transferred account's pages.
	 */
	@Test
	public void soidataStartTakesOverAccountsPagesAndSettings() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		twitter.addUser("alice", "Alice");
		long bob = twitter.addUser("bob", "Bob").id;
		twitter.tweet(bob, "ボブのツイート");
		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		AppUser.nextScreen().finish();

		Activity launched = Host.launch(new Intent().putExtra(Intent.EXTRA_TEXT, "soidata"));
		assertTrue(launched.isFinishing());
		Activity transfer = AppUser.nextScreen();
		assertEquals(DataTransferActivity.class, transfer.getClass());

		// A missing or broken file shows why and changes nothing.
		File file = new File(Environment.getExternalStorageDirectory(), DataTransferActivity.TRANSFER_FILE);
		file.getParentFile().mkdirs();
		file.delete();
		AppUser.tap(transfer, R.id.dtrn_BtnExecute);
		assertEquals(transfer.getString(R.string.dtrn_error_not_found), ShadowToast.getTextOfLatestToast());
		write(file, "{\"accounts\": [{\"user_id\": " + bob + ", \"access_token\": \"t\"}]}");
		AppUser.tap(transfer, R.id.dtrn_BtnExecute);
		assertEquals(transfer.getString(R.string.dtrn_error_invalid), ShadowToast.getTextOfLatestToast());
		assertFalse(transfer.isFinishing());
		assertNull(new AccountDao(transfer).findByUserId(bob).user_id);

		String[] token = twitter.accessToken(bob);
		write(file, "{\"accounts\": [{\"screen_name\": \"bob\", \"user_id\": " + bob + ", \"access_token\": \"" + token[0]
				+ "\", \"access_secret\": \"" + token[1] + "\", \"timelines\": [{\"type\": 1}, {\"type\": 100, \"search_word\": \"soicha\"}]}],"
				+ " \"settings\": {\"load_tweet_size_key\": \"100\", \"update_timelines_key1\": true,"
				+ " \"billed_key\": \"1\", \"soicha_token\": \"t\", \"soicha_charges\": \"1\"}}");
		AppUser.tap(transfer, R.id.dtrn_BtnExecute);
		assertTrue(transfer.isFinishing());

		// Back on the running timeline the process ends; the next start runs on the new data.
		Host.comeBack(tl);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		Host.restartProcess();
		TimeLineActivity next = (TimeLineActivity) Host.launch(null);
		AppUser.tapDialog(DialogInterface.BUTTON_POSITIVE); // the version notice of a first start with an account
		AppUser.await(() -> Host.screenText(next).contains("ボブのツイート"));
		assertEquals("bob", Soicha.self.account.loginname);
		assertEquals(2, Soicha.self.timelines.size());
		assertEquals("soicha", Soicha.self.timelines.get(1).getSearchQuery().getQuery());
		assertEquals(100, new SoichaConfig().getLoadTweetSize(bob));
		assertTrue(new SoichaConfig().getUpdateTimelinesHome(bob));
		// The purchase and the service sign-in are not taken over.
		assertFalse(jp.co.welrofen.android.soicha.util.SoichaUtil.isSoichaPro());
		assertEquals(2, new AccountDao(next).getAllAccount().size());
	}

	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
