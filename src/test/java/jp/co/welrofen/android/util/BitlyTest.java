/*
 * Checks that Bitly.shorten returns the URL unchanged when the shortener refuses it or cannot be
 * reached.
 */
package jp.co.welrofen.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import standin.web.WebStandIn;

public class BitlyTest {

	@Test
	public void shortenFallsBackToTheOriginalUrl() {
		WebStandIn.start();
		// The shortener refuses a URL it can't shorten.
		assertEquals("ftp://example.com/a", Bitly.shorten("ftp://example.com/a"));
		// Points the shortener at loopback port 1, which refuses connections; the finally block
		// starts WebStandIn again even if the assert fails.
		System.setProperty("soicha.bitly.url", "http://127.0.0.1:1");
		try {
			assertEquals("http://example.com/a", Bitly.shorten("http://example.com/a"));
		} finally {
			WebStandIn.start();
		}
	}
}
