package jp.co.welrofen.android.soicha.util;

import static org.junit.Assert.assertEquals;

import jp.co.welrofen.android.util.Bitly;

import org.junit.Test;

import standin.web.WebStandIn;

public class UrlExpandUtilTest {

	@Test
	public void expandUrlFollowsTheChainOrGivesEmpty() {
		String target = WebStandIn.start().getBaseUrl() + "/show/1";
		// A short URL of a short URL: two redirects.
		assertEquals(target, UrlExpandUtil.expandUrl(Bitly.shorten(Bitly.shorten(target))));
		assertEquals(target, UrlExpandUtil.expandUrl(target));
		assertEquals("", UrlExpandUtil.expandUrl("http://127.0.0.1:1/x"));
		assertEquals("", UrlExpandUtil.expandUrl("not a url"));
	}
}
