package jp.co.welrofen.android.soicha.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Expands a shortened URL by following its redirects.
 */
public class UrlExpandUtil {

	private static final int MAX_REDIRECTS = 10;

	/**
	 * Follows the redirects of url one by one and returns the URL where they end, or "" when a
	 * request fails or the chain is longer than MAX_REDIRECTS.
	 */
	public static String expandUrl(String url) {
		try {
			URL current = new URL(url);
			for (int i = 0; i <= MAX_REDIRECTS; i++) {
				HttpURLConnection con = (HttpURLConnection) current.openConnection();
				int status;
				String location;
				try {
					con.setInstanceFollowRedirects(false);
					con.setRequestMethod("HEAD");
					status = con.getResponseCode();
					location = con.getHeaderField("Location");
				} finally {
					con.disconnect();
				}
				if (status < 300 || status >= 400 || location == null) {
					return current.toString();
				}
				// Location may be relative to the URL that answered.
				current = new URL(current, location);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
}
