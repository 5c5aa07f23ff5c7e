/*
 * Replaces each URL that SoichaUtil.urlPattern finds with what Bitly.shorten returns for it; text
 * with no match comes back unchanged.
 */
package jp.co.welrofen.android.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrofen.android.soicha.util.SoichaUtil;

public class UrlExtractor {
	
	public static String extract(String text) {
		Pattern pattern = SoichaUtil.urlPattern;
		
		Matcher matcher = pattern.matcher(text);
		String result = text;
		String replaced = text;
		
		// (1)URLを全て取得
		while(matcher.find()) {
			String url = matcher.group();
			String shortUrl = Bitly.shorten(matcher.group());
			// Matching runs over the original text, so replacements never shift it; String.replace
			// swaps every occurrence of that URL.
			replaced = replaced.replace(url,shortUrl);
			result = replaced;
		}
		return result;
	}

}
