/*
 * Checks that expandUrl returns an empty string rather than throwing when the connection is
 * refused (loopback port 1) or the URL cannot be parsed.
 */
package jp.co.welrofen.android.soicha.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlExpandUtilTest {

	@Test
	public void expandUrlGivesEmptyWhenTheRequestFails() {
		assertEquals("", UrlExpandUtil.expandUrl("http://127.0.0.1:1/x"));
		assertEquals("", UrlExpandUtil.expandUrl("not a url"));
	}
}
