package jp.co.welrofen.android.soicha.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.welrofen.android.soicha.Account;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.TimelineFactory;
import jp.co.welrofen.android.soicha.db.TimelineDao;
import jp.co.welrofen.android.soicha.util.SoichaUtil;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

/**
 * データ引き継ぎ画面
 * Takes over accounts, pages and settings from the file data/SOICHA/soidata.json on external
 * storage (the folder of the image caches). The file is one JSON object:
 * <pre>
 * {"accounts": [{"screen_name": "alice", "user_id": 11, "access_token": "11-tok", "access_secret": "sec",
 *                "timelines": [{"type": 1}, {"type": 100, "search_word": "soicha"},
 *                              {"type": 7, "list_full_name": "@alice/l", "list_login_name": "11", "list_id": 5}]}],
 *  "settings": {"load_tweet_size_key": "100", "update_timelines_key1": true}}
 * </pre>
 * Each account is saved with Account.saveData (ACCOUNT row and "userinfo" preferences, which end up
 * naming the last account) and its pages replace the account's TIMELINE rows in the given order
 * (the TimelineEntity fields, missing ones empty). Each setting goes into the default preferences
 * as a string, a boolean or, for a number, a long, the types SoichaConfig reads. Then
 * Soicha.isTranfered is set, on which TimeLineActivity restarts the process.
 */
public class DataTransferActivity extends Activity {

	public static final String TRANSFER_FILE = "data/SOICHA/soidata.json";

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.data_transfer);

		final File file = new File(Environment.getExternalStorageDirectory(), TRANSFER_FILE);
		((TextView) findViewById(R.id.dtrn_TxtFile)).setText(file.getAbsolutePath());

		findViewById(R.id.dtrn_BtnExecute).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int errorMessageId = transfer(file);
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.dtrn_complete, Toast.LENGTH_LONG).show();
					Soicha.self.isTranfered = true;
					finish();
				}
			}
		});
	}

	/**
	 * Returns 0 on success, else the message id. The whole file is parsed before anything is
	 * written; an account without tokens or a page without a type makes the file invalid.
	 */
	private int transfer(File file) {
		JSONArray accounts;
		JSONObject settings;
		try {
			JSONObject data = new JSONObject(SoichaUtil.readText(new FileInputStream(file)));
			accounts = data.getJSONArray("accounts");
			settings = data.optJSONObject("settings");
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject account = accounts.getJSONObject(i);
				account.getString("access_token");
				account.getString("access_secret");
				account.getLong("user_id");
				JSONArray timelines = account.optJSONArray("timelines");
				for (int j = 0; timelines != null && j < timelines.length(); j++) {
					timelines.getJSONObject(j).getInt("type");
				}
			}
		} catch (IOException e) {
			return R.string.dtrn_error_not_found;
		} catch (JSONException e) {
			Log.d("Soicha", e.toString());
			return R.string.dtrn_error_invalid;
		}

		if (settings != null) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			Iterator<String> keys = settings.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = settings.opt(key);
				// The purchase and the service sign-in are this device's own, never taken over.
				if (key.equals(SoichaConfig.BilledKey) || key.equals(SoichaConfig.SoichaToken)
						|| key.equals(SoichaConfig.SoichaCharges)) {
					continue;
				} else if (value instanceof Boolean) {
					editor.putBoolean(key, (Boolean) value);
				} else if (value instanceof Number) {
					editor.putLong(key, ((Number) value).longValue());
				} else {
					editor.putString(key, String.valueOf(value));
				}
			}
			editor.commit();
		}

		TimelineDao timelineDao = new TimelineDao(getApplicationContext());
		try {
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject entry = accounts.getJSONObject(i);
				AccessToken token = new AccessToken(entry.getString("access_token"), entry.getString("access_secret"));
				Account account = new Account(Account.getTwitterFactory().getInstance(token),
						entry.getLong("user_id"), entry.optString("screen_name", ""), 0);
				int accountId = Account.saveData(account, getApplicationContext());

				JSONArray timelines = entry.optJSONArray("timelines");
				if (timelines != null) {
					timelineDao.deleteAccountId(accountId);
					for (int dispNo = 0; dispNo < timelines.length(); dispNo++) {
						JSONObject t = timelines.getJSONObject(dispNo);
						TimelineFactory.insertTimelineEntity(timelineDao, accountId, dispNo, t.getInt("type"),
								t.optString("usergroup_name", ""), t.optString("search_word", ""),
								t.optString("list_full_name", ""), t.optString("list_login_name", ""),
								t.optLong("list_id", 0));
					}
				}
			}
		} catch (JSONException e) {
			Log.d("Soicha", e.toString());
			return R.string.dtrn_error_invalid;
		} catch (TwitterException e) {
			Log.d("Soicha", e.toString());
			return R.string.dtrn_error_invalid;
		}
		return 0;
	}
}
