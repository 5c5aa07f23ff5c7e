package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import jp.co.welrofen.android.soicha.AppUser;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.util.SoichaUtil;
import standin.Host;
import standin.service.SoichaServiceStandIn;
import standin.twitter.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProAndAdsTest {

	/**
	 * A free build shows the ad row on the pages and no Facebook row in the menu, even
	 * signed in to the service (it reports no charges) and to Facebook; once a test sets paid the
	 * timeline drops the ad row on its next return and the menu offers the Facebook account.
	 */
	@Test
	public void adRowWhileFreeFacebookRowOnlyWithPro() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		twitter.tweet(twitter.addUser("alice", "Alice").id, "こんにちは");
		SoichaServiceStandIn service = SoichaServiceStandIn.start();
		service.addUser("pro@service.example", "secret");
		service.setFunction("pro@service.example", "facebook", true);
		SoichaConfig config = new SoichaConfig();
		// Signed in to the service and to Facebook, as their screens store it.
		assertEquals(200, SoichaUtil.soichaLogin("pro@service.example", "secret"));
		assertEquals(200, SoichaUtil.getFuncList(config.getSoichaToken()));
		config.setFacebookAccessToken(0, "fb-token");
		config.setFacebookName(0, "Alice FB");

		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		AppUser.nextScreen().finish();
		AppUser.row(tl, "こんにちは");
		String ad = tl.getString(R.string.list_element_ad_text);
		assertTrue(Host.screenText(tl).contains(ad));
		assertFalse(openMenuAndBack(tl).contains("Alice FB"));
		AppUser.await(() -> Host.screenText(tl).contains(ad));

		config.setBilled("1");
		assertTrue(openMenuAndBack(tl).contains("Alice FB"));
		AppUser.row(tl, "こんにちは");
		assertFalse(Host.screenText(tl).contains(ad));
	}

	/** Paid before the first sign-in: the first page, still empty, shows its footer and no ad row. */
	@Test
	public void proFromTheFirstPageHasNoAdRow() throws Exception {
		TwitterStandIn twitter = AppUser.freshStart();
		twitter.addUser("alice", "Alice");
		new SoichaConfig().setBilled("1");
		TimeLineActivity tl = AppUser.signIn(twitter, "alice");
		AppUser.nextScreen().finish();
		AppUser.row(tl, tl.getString(R.string.tmlin_footer_more));
		assertFalse(Host.screenText(tl).contains(tl.getString(R.string.list_element_ad_text)));
	}

	/** Opens the accounts menu, returns its text, and goes back to the timeline. */
	private static String openMenuAndBack(TimeLineActivity tl) {
		AppUser.menu(tl, R.id.menuTimelineMenu);
		Activity menu = AppUser.nextScreen();
		AppUser.row(menu, "alice");
		String text = Host.screenText(menu);
		AppUser.tap(menu, R.id.smenu_btn_finish);
		Host.returnResult(menu, tl);
		Host.comeBack(tl);
		return text;
	}
}
