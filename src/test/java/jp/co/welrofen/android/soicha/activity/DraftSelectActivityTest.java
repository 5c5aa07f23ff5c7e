package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.db.AccountDao;
import jp.co.welrofen.android.soicha.db.AccountEntity;
import jp.co.welrofen.android.soicha.db.DraftDao;
import jp.co.welrofen.android.soicha.db.DraftEntity;

@RunWith(RobolectricTestRunner.class)
public class DraftSelectActivityTest {

	@Test
	public void draftButtonDeletesInDeleteModeAndPicksInSelectMode() {
		Context app = RuntimeEnvironment.getApplication();
		AccountEntity entity = new AccountEntity();
		entity.screen_name = "carol";
		entity.user_id = 31L;
		entity.access_token = "31-token";
		entity.access_secret = "secret";
		int accountId = new AccountDao(app).insertOrReplace(entity);
		app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putLong("userid", 31L).commit();
		DraftDao draftDao = new DraftDao(app);
		draftDao.insert(draft(accountId, "older draft", 1000L));
		draftDao.insert(draft(accountId, "newer draft", 2000L));

		PostTweetActivity post = Robolectric.buildActivity(PostTweetActivity.class).setup().get();
		post.findViewById(R.id.tweet_Draft).performClick();
		IntentForResult started = shadowOf(post).getNextStartedActivityForResult();
		assertEquals(DraftSelectActivity.class.getName(), started.intent.getComponent().getClassName());

		DraftSelectActivity select = Robolectric.buildActivity(DraftSelectActivity.class, started.intent).setup().get();
		ListView list = (ListView) select.findViewById(R.id.dftsl_list);
		assertEquals(2, list.getAdapter().getCount());

		// Delete mode: the newest row goes after the confirmation.
		select.findViewById(R.id.dftsl_BtnMode).performClick();
		list.getAdapter().getView(0, null, list).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, draftDao.findByAccountId(accountId, DraftDao.TYPE_TWEET).size());

		// Select mode: the tap returns the draft, which the post screen loads and removes.
		select.findViewById(R.id.dftsl_BtnMode).performClick();
		list.getAdapter().getView(0, null, list).performClick();
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		shadowOf(post).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		assertEquals("older draft", ((EditText) post.findViewById(R.id.tweet_PostTweetMessage)).getText().toString());
		assertEquals(0, draftDao.findByAccountId(accountId, DraftDao.TYPE_TWEET).size());
	}

	private static DraftEntity draft(int accountId, String text, long time) {
		DraftEntity draft = new DraftEntity();
		draft.accountid = accountId;
		draft.type = DraftDao.TYPE_TWEET;
		draft.text = text;
		draft.create_at = new Date(time);
		return draft;
	}
}
