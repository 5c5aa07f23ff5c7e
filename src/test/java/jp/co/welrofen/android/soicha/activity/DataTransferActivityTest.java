package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.db.AccountDao;
import jp.co.welrofen.android.soicha.db.AccountEntity;
import jp.co.welrofen.android.soicha.db.TimelineDao;
import jp.co.welrofen.android.soicha.db.TimelineEntity;

@RunWith(RobolectricTestRunner.class)
public class DataTransferActivityTest {

	@Test
	public void soidataStartTakesOverAccountsPagesAndSettings() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(app, TimeLineActivity.class).putExtra(Intent.EXTRA_TEXT, "soidata");
		ActivityController<TimeLineActivity> tl = Robolectric.buildActivity(TimeLineActivity.class, launch).create();
		assertTrue(tl.get().isFinishing());
		Intent started = shadowOf(tl.get()).getNextStartedActivity();
		assertEquals(DataTransferActivity.class.getName(), started.getComponent().getClassName());

		File file = new File(Environment.getExternalStorageDirectory(), DataTransferActivity.TRANSFER_FILE);
		file.getParentFile().mkdirs();
		file.delete();
		DataTransferActivity transfer = Robolectric.buildActivity(DataTransferActivity.class, started).setup().get();

		// A missing or broken file shows why and changes nothing.
		transfer.findViewById(R.id.dtrn_BtnExecute).performClick();
		assertEquals(app.getString(R.string.dtrn_error_not_found), ShadowToast.getTextOfLatestToast());
		write(file, "{\"accounts\": [{\"user_id\": 21, \"access_token\": \"21-token\"}]}");
		transfer.findViewById(R.id.dtrn_BtnExecute).performClick();
		assertEquals(app.getString(R.string.dtrn_error_invalid), ShadowToast.getTextOfLatestToast());
		assertFalse(transfer.isFinishing());
		assertNull(new AccountDao(app).findByUserId(21L).user_id);

		write(file, "{\"accounts\": [{\"screen_name\": \"bob\", \"user_id\": 21, \"access_token\": \"21-token\","
				+ " \"access_secret\": \"secret\", \"timelines\": [{\"type\": 1}, {\"type\": 100, \"search_word\": \"soicha\"}]}],"
				+ " \"settings\": {\"load_tweet_size_key\": \"100\", \"update_timelines_key1\": true}}");
		transfer.findViewById(R.id.dtrn_BtnExecute).performClick();
		assertTrue(transfer.isFinishing());
		assertTrue(Soicha.self.isTranfered);

		AccountEntity account = new AccountDao(app).findByUserId(21L);
		assertEquals("bob", account.screen_name);
		ArrayList<TimelineEntity> pages = new TimelineDao(app).findByAccountId(account.accountid);
		assertEquals(2, pages.size());
		assertEquals(1, pages.get(0).type);
		assertEquals("soicha", pages.get(1).search_word);
		assertEquals("21-token", app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("AccessTokenPublic", ""));
		assertEquals(100, new SoichaConfig().getLoadTweetSize(21L));
		assertTrue(new SoichaConfig().getUpdateTimelinesHome(21L));
	}

	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
