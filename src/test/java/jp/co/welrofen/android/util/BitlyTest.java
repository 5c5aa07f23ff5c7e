package jp.co.welrofen.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.web.WebStandIn;

public class BitlyTest {

	@Test
	public void getShotenMessageReplacesEachUrlAndKeepsOtherText() {
		String base = WebStandIn.start().getBaseUrl();
		String message = Bitly.getShotenMessage("see http://example.com/a?b=1 and https://example.org/c end");
		assertTrue(message, message.matches("see " + base + "/b/\\w+ and " + base + "/b/\\w+ end"));
		assertNotEquals(message.split(" ")[1], message.split(" ")[3]);
		assertEquals("no links here", Bitly.getShotenMessage("no links here"));
	}

	@Test
	public void shortenFallsBackToTheOriginalUrl() {
		WebStandIn.start();
		// The shortener refuses a URL it can't shorten.
		assertEquals("ftp://example.com/a", Bitly.shorten("ftp://example.com/a"));
		System.setProperty("soicha.bitly.url", "http://127.0.0.1:1");
		try {
			assertEquals("http://example.com/a", Bitly.shorten("http://example.com/a"));
		} finally {
			WebStandIn.start();
		}
	}
}
