package jp.co.welrofen.android.soicha.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.co.welrofen.android.soicha.Account;
import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.web.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class GoogleUtilTest {

	@Test
	public void clientLoginAgreesWithTheAccountScreenAndReaderCallsUseIt() {
		WebStandIn standIn = WebStandIn.start();
		standIn.addGoogleAccount("reader@example.com", "secret");
		standIn.addReaderSubscription("reader@example.com", "http://blog.example.com/feed", "Blog");
		standIn.addReaderSubscription("reader@example.com", "http://news.example.com/rss", "News", "daily");
		Soicha.self.account = new Account();
		long userid = Soicha.self.account.userid;
		SoichaConfig config = new SoichaConfig();

		assertTrue(GoogleUtil.clientLogin("reader@example.com", "wrong").startsWith("Error"));
		assertEquals(0, GoogleUtil.getTagList().size());
		assertEquals(0, GoogleUtil.getSubscriptionList().size());

		// Parsed and stored as GoogleAccontActivity does.
		String response = GoogleUtil.clientLogin("reader@example.com", "secret");
		assertTrue(response.startsWith("SID="));
		String sid = response.substring(response.indexOf("SID=") + 4, response.indexOf("LSID=") - 5);
		String authid = response.substring(response.indexOf("Auth=") + 5, response.length());
		config.setGoogleCookieInfo(userid, "Name=SID;SID=" + sid + ";Domain=.google.com;Path=/;Expires=160000000000");
		config.setGoogleAuth(userid, "GoogleLogin auth=" + authid);

		assertFalse(GoogleUtil.getToken().isEmpty());
		assertEquals(1, GoogleUtil.getTagList().size());
		assertEquals("daily", GoogleUtil.getTagList().get(0).title);
		assertEquals(1, GoogleUtil.getSubscriptionList().size());
		assertEquals("Blog", GoogleUtil.getSubscriptionList().get(0).title);
	}
}
