/*
 * Checks the first start of TimeLineActivity with no stored account. It must start AccountActivity
 * for a result under the ACCOUNT request code, and backing out of that screen without signing in
 * must end both screens.
 */
package jp.co.welrofen.android.soicha.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

	@Test
	public void firstStartOpensSignInAndBackWithoutAccountEndsTheApp() {
		// setup() runs the whole create, start and resume cycle, so the sign-in screen is
		// requested here.
		ActivityController<TimeLineActivity> tl = Robolectric.buildActivity(TimeLineActivity.class).setup();
		IntentForResult started = shadowOf(tl.get()).getNextStartedActivityForResult();
		assertEquals(AccountActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(TimeLineActivity.ACCOUNT, started.requestCode);

		// The account screen is built from the exact intent the timeline sent, so it gets the same
		// extras.
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class, started.intent).setup().get();
		account.onBackPressed();
		assertTrue(account.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(account).getResultCode());

		// Robolectric does not pass results back by itself, so receiveResult hands the cancelled
		// result to the timeline, which then finishes.
		shadowOf(tl.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertTrue(tl.get().isFinishing());
	}
}
