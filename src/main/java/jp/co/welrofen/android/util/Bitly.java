/*
 * Shortens URLs with a GET to the bit.ly v3 shorten endpoint, asking for a plain text answer. It
 * also rewrites a message by shortening each URL that SoichaUtil.urlPattern finds in it. shorten
 * falls back to its input on any failure, so getShotenMessage leaves a URL as it was when
 * shortening it fails.
 */
package jp.co.welrofen.android.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;

import jp.co.welrofen.android.soicha.util.SoichaUtil;

/**
 * Shortens URLs through the bit.ly shorten API (plain text answer).
 */
public class Bitly {

	private static final String bitlyLogin = "YOUR_BITLY_LOGIN";
	private static final String bitlyApiKey = "YOUR_BITLY_API_KEY";

	/**
	 * Returns the short URL for longUrl, or longUrl itself when shortening fails.
	 */
	public static String shorten(String longUrl) {
		HttpURLConnection con = null;
		try {
			// Each query value is URL-encoded; the soicha.bitly.url system property can replace
			// the base.
			URL url = new URL(System.getProperty("soicha.bitly.url", "http://api.bitly.com")
					+ "/v3/shorten?login=" + URLEncoder.encode(bitlyLogin, "UTF-8")
					+ "&apiKey=" + URLEncoder.encode(bitlyApiKey, "UTF-8")
					+ "&longUrl=" + URLEncoder.encode(longUrl, "UTF-8")
					+ "&format=txt");
			con = (HttpURLConnection) url.openConnection();
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
				String shortUrl = br.readLine();
				br.close();
				// Only the first line is read, and it must start with "http" after trimming, so an
				// error text in a 200 answer yields longUrl.
				if (shortUrl != null && shortUrl.trim().startsWith("http")) {
					return shortUrl.trim();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return longUrl;
	}

	/**
	 * Returns message with every URL in it replaced by its short URL.
	 */
	public static String getShotenMessage(String message) {
		Matcher matcher = SoichaUtil.urlPattern.matcher(message);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			// quoteReplacement keeps any $ or \ in the result from being read as group references;
			// each URL found costs one blocking request.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(shorten(matcher.group())));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}
