/*
 * Checks that toHtml escapes markup characters, turns newlines into <br/>, links only URLs with
 * the given prefix in front of the href, and gives empty text for null.
 */
package jp.co.welrofen.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConvertTweetMessageTest {

	@Test
	public void toHtmlLinksOnlyUrls() {
		assertEquals("a&lt;b&gt; &amp; &quot;c&quot;<br/>"
				+ "<a href=\"http://m/?u=http://t.co/x?a=1&amp;b=2\">http://t.co/x?a=1&amp;b=2</a> @user #tag",
				ConvertTweetMessage.toHtml("a<b> & \"c\"\nhttp://t.co/x?a=1&b=2 @user #tag", "http://m/?u="));
		assertEquals("", ConvertTweetMessage.toHtml(null, ""));
	}

	@Test
	public void htmlEscapeKeepsJapanese() {
		// The apostrophe and the Japanese text pass through unescaped.
		assertEquals("日本語 &amp; &lt;&gt; '", ConvertTweetMessage.htmlEscape("日本語 & <> '"));
	}
}
