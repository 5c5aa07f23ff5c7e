package jp.co.welrofen.android.soicha.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import jp.co.welrofen.android.soicha.Avatar;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.db.DBConnection;
import jp.co.welrofen.android.soicha.util.Image;

/**
 * 設定画面
 * Edits the default shared preferences that SoichaConfig reads (res/xml/configuration.xml: each
 * key has the type its getter reads). TimeLineActivity applies the changes when it resumes.
 */
public class ConfigurationActivity extends PreferenceActivity {

	public static final String ALL_DATA_DELETE_KEY = "all_data_delete_key";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.configuration);

		findPreference(ALL_DATA_DELETE_KEY).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				new AlertDialog.Builder(ConfigurationActivity.this)
						.setTitle(R.string.conf_all_data_delete_title)
						.setMessage(R.string.conf_all_data_delete_message)
						.setPositiveButton(R.string.conf_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								allDataDelete();
							}
						})
						.setNegativeButton(R.string.conf_cancel, null)
						.show();
				return true;
			}
		});
	}

	/**
	 * Empties the database, every preference file and both image caches. TimeLineActivity ends
	 * the process on its next resume, so nothing stale stays in memory.
	 */
	private void allDataDelete() {
		try {
			DBConnection.getInstance(getApplicationContext()).allDropCreate();
			new SoichaConfig().allDeleteSharedPreferences(getApplicationContext());
			Avatar.getInstance().allClearCache();
			new Image().allClearCache();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Soicha.self.isAllDelData = true;
		finish();
	}
}
