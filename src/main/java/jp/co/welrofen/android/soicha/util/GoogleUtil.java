package jp.co.welrofen.android.soicha.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.co.welrofen.android.soicha.Soicha;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.adapter.GoogleReaderSelectElement;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google account login (ClientLogin) and the Google Reader calls made with it.
 */
public class GoogleUtil {

	/** Joins the lines of the ClientLogin answer; GoogleAccontActivity cuts the SID 5 characters before "LSID=". */
	private static final String LINE_SEPARATOR = "<br/>";

	private static String getBaseUrl() {
		return System.getProperty("soicha.google.url", "https://www.google.com");
	}

	/**
	 * Logs in with ClientLogin for the Reader service. Returns the answer's lines
	 * (SID=..., LSID=..., Auth=... or Error=...) joined by LINE_SEPARATOR, or null on a network
	 * error.
	 */
	public static String clientLogin(String mail, String password) {
		HttpURLConnection con = null;
		try {
			String body = "accountType=HOSTED_OR_GOOGLE&Email=" + URLEncoder.encode(mail, "UTF-8")
					+ "&Passwd=" + URLEncoder.encode(password, "UTF-8")
					+ "&service=reader&source=soicha";
			con = (HttpURLConnection) new URL(getBaseUrl() + "/accounts/ClientLogin").openConnection();
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setDoOutput(true);
			OutputStream os = con.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
			// A refused login comes with status 403 and its Error= line in the error stream.
			InputStream is = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
			if (is == null) {
				return null;
			}
			return readLines(is, LINE_SEPARATOR);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Returns a Reader edit token for the login stored for the current account, or "" on failure.
	 */
	public static String getToken() {
		String token = get("/reader/api/0/token");
		return token == null ? "" : token.trim();
	}

	/**
	 * Returns the Reader labels of the stored login; empty on failure.
	 */
	public static ArrayList<GoogleReaderSelectElement> getTagList() {
		ArrayList<GoogleReaderSelectElement> list = null;
		try {
			String json = get("/reader/api/0/tag/list?output=json");
			if (json != null) {
				list = GoogleReaderSelectElement.getTaglistElement(new JSONObject(json));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list == null ? new ArrayList<GoogleReaderSelectElement>() : list;
	}

	/**
	 * Returns the Reader subscriptions of the stored login that have no label; empty on failure.
	 */
	public static ArrayList<GoogleReaderSelectElement> getSubscriptionList() {
		ArrayList<GoogleReaderSelectElement> list = null;
		try {
			String json = get("/reader/api/0/subscription/list?output=json");
			if (json != null) {
				list = GoogleReaderSelectElement.getSubscriptionlistElement(new JSONObject(json));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list == null ? new ArrayList<GoogleReaderSelectElement>() : list;
	}

	/**
	 * GETs path with the auth and cookie that GoogleAccontActivity stored, and returns the body,
	 * or null unless the status is 200.
	 */
	private static String get(String path) {
		HttpURLConnection con = null;
		try {
			SoichaConfig config = new SoichaConfig();
			long userid = Soicha.self.account.userid;
			con = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
			con.setRequestProperty("Authorization", config.getGoogleAuth(userid));
			con.setRequestProperty("Cookie", config.getGoogleCookieInfo(userid));
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return readLines(con.getInputStream(), "\n");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	private static String readLines(InputStream is, String separator) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(line);
		}
		br.close();
		return sb.toString();
	}
}
