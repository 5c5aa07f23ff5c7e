package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.db.AccountDao;
import jp.co.welrofen.android.soicha.db.AccountEntity;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {

	@SuppressWarnings("deprecation")
	@Test
	public void settingsMenuEditsWhatSoichaConfigReadsAndDeleteAllWipesAndEnds() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AccountDao accountDao = new AccountDao(app);
		AccountEntity entity = new AccountEntity();
		entity.screen_name = "alice";
		entity.user_id = 11L;
		entity.access_token = "11-token";
		entity.access_secret = "secret";
		accountDao.insertOrReplace(entity);

		ActivityController<TimeLineActivity> tl = Robolectric.buildActivity(TimeLineActivity.class).setup();
		shadowOf(tl.get()).clickMenuItem(R.id.menuTimelineConfig);
		Intent started = shadowOf(tl.get()).getNextStartedActivity();
		assertEquals(ConfigurationActivity.class.getName(), started.getComponent().getClassName());
		ConfigurationActivity conf = Robolectric.buildActivity(ConfigurationActivity.class, started).setup().get();

		// The screen stores every default with its preference's type; each getter must read them.
		SoichaConfig config = new SoichaConfig();
		for (Method m : SoichaConfig.class.getMethods()) {
			if (m.getName().startsWith("get") && m.getDeclaringClass() == SoichaConfig.class) {
				m.invoke(config, m.getParameterTypes().length == 0 ? new Object[0] : new Object[] { 0L });
			}
		}
		((ListPreference) conf.findPreference("load_tweet_size_key")).setValue("200");
		assertEquals(200, config.getLoadTweetSize(0));

		Preference delete = conf.findPreference(ConfigurationActivity.ALL_DATA_DELETE_KEY);
		delete.getOnPreferenceClickListener().onPreferenceClick(delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(conf.isFinishing());
		assertEquals(0, accountDao.getAllAccount().size());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertFalse(prefs.contains("load_tweet_size_key"));

		// Back on the timeline screen the process ends.
		tl.pause().resume();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
