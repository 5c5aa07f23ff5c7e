package jp.co.welrofen.android.util;

import java.util.regex.Matcher;

import jp.co.welrofen.android.soicha.util.SoichaUtil;

public class ConvertTweetMessage {

	/**
	 * Escapes the text, turns line breaks into &lt;br/&gt; and links each URL through the
	 * mobilizer. Only URLs become links: callers add the @user and #tag spans themselves. The
	 * result is well-formed XHTML, so it can also go into an Evernote note. null gives "".
	 */
	public static String toHtml(String text, String mobilizer) {
		if (text == null) {
			return "";
		}
		if (mobilizer == null) {
			mobilizer = "";
		}
		StringBuilder sb = new StringBuilder();
		Matcher m = SoichaUtil.urlPattern.matcher(text);
		int last = 0;
		while (m.find()) {
			sb.append(escapeLines(text.substring(last, m.start())));
			String url = m.group();
			sb.append("<a href=\"").append(htmlEscape(mobilizer + url)).append("\">")
					.append(htmlEscape(url)).append("</a>");
			last = m.end();
		}
		sb.append(escapeLines(text.substring(last)));
		return sb.toString();
	}

	private static String escapeLines(String s) {
		return htmlEscape(s).replace("\r\n", "<br/>").replace("\n", "<br/>").replace("\r", "<br/>");
	}

	/**
	 * Escapes only &amp; &lt; &gt; and &quot;; any other character, Japanese included, is kept.
	 */
	public static String htmlEscape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
