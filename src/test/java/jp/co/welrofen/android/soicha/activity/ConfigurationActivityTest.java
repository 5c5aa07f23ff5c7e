package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.URLClickableSpan;
import jp.co.welrofen.android.soicha.db.AccountDao;
import jp.co.welrofen.android.soicha.db.AccountEntity;
import jp.co.welrofen.android.soicha.db.HomeDao;
import standin.Host;
import standin.twitter.TwitterStandIn;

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

	/**
	 * As the user does it: menu Settings, values picked on the settings list, and back on the
	 * timeline its rows, its reload and the tweet detail read them; the entries open their
	 * screens; the timeline data clear empties the stored and shown rows.
	 */
	@Test
	public void settingsPickedOnTheScreenApplyOnReturn() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		long alice = twitter.addUser("alice", "Alice").id;
		for (int i = 1; i <= 25; i++) {
			twitter.tweet(alice, "ツイート" + i);
		}
		twitter.tweet(alice, "リンク http://example.com/page");
		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		AppUser.nextScreen().finish();
		// The reload leaves the cursor at the end of the new rows.
		assertEquals(LinearLayout.HORIZONTAL, iconColumn(AppUser.row(tl, "ツイート1")).getOrientation());
		assertFalse(Host.screenText(tl).contains("リンク"));

		AppUser.menu(tl, R.id.menuTimelineConfig);
		PreferenceActivity conf = (PreferenceActivity) AppUser.nextScreen();
		choose(conf, R.string.conf_font_size, 5); // 20
		choose(conf, R.string.conf_element_style, 1); // standard
		choose(conf, R.string.conf_load_tweet_size, 0); // 20
		choose(conf, R.string.conf_cursor_location, 1); // top
		tapSetting(conf, R.string.conf_url_expand); // off
		tapSetting(conf, R.string.conf_include_browser); // on
		tapSetting(conf, R.string.conf_mobilizer);
		((EditTextPreference) conf.findPreference("mobilizer_key")).getEditText().setText("http://mob.example/?u=");
		AppUser.tapDialog(AlertDialog.BUTTON_POSITIVE);
		Class<?>[] screens = { SoichaMuteActivity.class, EvernoteAccontActivity.class, GoogleAccontActivity.class };
		int[] titles = { R.string.conf_mute, R.string.conf_evernote, R.string.conf_google };
		for (int i = 0; i < titles.length; i++) {
			tapSetting(conf, titles[i]);
			assertEquals(screens[i], AppUser.nextScreen().getClass());
		}
		conf.finish();
		Host.comeBack(tl);

		TextView message = (TextView) AppUser.row(tl, "ツイート").findViewById(R.id.TLElementMessage);
		assertEquals(20f * message.getResources().getDisplayMetrics().scaledDensity, message.getTextSize(), 0.01f);
		assertEquals(LinearLayout.VERTICAL, iconColumn(AppUser.row(tl, "ツイート")).getOrientation());

		// Timeline data clear: cancelled it keeps the rows; confirmed, the stored and shown rows are gone.
		AppUser.menu(tl, R.id.menuTimelineConfig);
		conf = (PreferenceActivity) AppUser.nextScreen();
		tapSetting(conf, R.string.conf_timeline_data_clear);
		AppUser.tapDialog(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(new HomeDao(tl).findMaxStatusIdByAccountId(Soicha.self.account.account_id) > 0);
		tapSetting(conf, R.string.conf_timeline_data_clear);
		AppUser.tapDialog(AlertDialog.BUTTON_POSITIVE);
		AppUser.await(() -> Host.dialog() == null);
		assertEquals(0, new HomeDao(tl).findMaxStatusIdByAccountId(Soicha.self.account.account_id));
		assertFalse(Host.screenText(tl).contains("ツイート"));
		conf.finish();
		Host.comeBack(tl);

		// The empty page loads again: 20 rows, shown from the top; the link opens in the app's
		// browser through the mobilizer.
		AppUser.row(tl, "リンク").performClick();
		assertEquals(20 + 3, Soicha.self.currentTimeline.getElementCount()); // with the header, ad and footer rows
		Activity detail = AppUser.nextScreen();
		TextView text = (TextView) detail.findViewById(R.id.TxtDetailMessage);
		Spanned spanned = (Spanned) text.getText();
		spanned.getSpans(0, spanned.length(), URLClickableSpan.class)[0].onClick(text);
		assertEquals("http://mob.example/?u=http://example.com/page",
				AppUser.nextScreen().getIntent().getStringExtra(SoichaWebviewActivity.URL));
	}

	/** Picks an item of a list setting's dialog. */
	private static void choose(PreferenceActivity conf, int title, int item) {
		tapSetting(conf, title);
		AppUser.tapDialogItem(item);
	}

	private static void tapSetting(PreferenceActivity conf, int title) {
		AppUser.tapPreference(conf, conf.getString(title));
		Host.idle();
	}

	/** The slim row has the icon beside the text, the standard row above the name. */
	private static LinearLayout iconColumn(View row) {
		return (LinearLayout) row.findViewById(R.id.TLElementUserIcon).getParent().getParent();
	}
}
