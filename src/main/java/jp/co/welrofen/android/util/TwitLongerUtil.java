/*
 * Sends a long message to the TwitLonger API as a form-encoded POST and returns the text between
 * the first <content> and </content> tags of the reply. Messages under 141 characters are not sent
 * and give null. So does any reply missing either tag, including an empty one left by a failed
 * connection.
 */
package jp.co.welrofen.android.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.Soicha;

public class TwitLongerUtil {

	private static final String twitlongerApiKey = "YOUR_TWITLONGER_API_KEY";
	/**
	 * Read from the application object when this class is first loaded, so Soicha.self must
	 * already be set by then.
	 */
	private static final String appName = Soicha.self.getString(R.string.app_name);
	/**
	 * A system property can replace the endpoint; the literal is only the fallback.
	 */
	private static final String twitLongerApiUrl = System.getProperty("soicha.twitlonger.url", "http://www.twitlonger.com/api_post");

	public static String updateMessage(String message, String userName, Long inReplyToStatusId) {
		String resultStr = null;
		if(message.length() >= 141) {
			StringBuffer strbuff = new StringBuffer();
			Map<String, String> param = new HashMap<String, String>();
			param.put("application", appName);
			param.put("username", userName);
			param.put("message", message);
			param.put("api_key", twitlongerApiKey);
			// 返信の場合
			if(inReplyToStatusId != null && !inReplyToStatusId.equals(-1L)) {
				param.put("in_reply", inReplyToStatusId.toString());
			}
			
			HttpURLConnection con = null;
			try {
				/* URL接続設定 */
				URL url = new URL(twitLongerApiUrl);
				con = (HttpURLConnection)url.openConnection();
			
				/* 接続方法指定：HTTP POST */
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	 		
				// Requesting output is what turns this HttpURLConnection into a POST; without it
				// getOutputStream fails.
				con.setDoOutput(true);
				OutputStream os = con.getOutputStream();
				DataOutputStream out = new DataOutputStream(os);
				boolean firstFlg = true;
				// HashMap order is unspecified, so fields go out in no fixed order, joined by &
				// with each value URL-encoded as UTF-8.
				for(String key : param.keySet()) {
					if(!firstFlg) {
						out.writeBytes("&");
					}
					firstFlg = false;
					out.writeBytes(key + "=" + URLEncoder.encode(param.get(key),"UTF-8"));
				}
				// 　ここでPOSTデータ送信
				os.flush();
				os.close();
			
				// データ受付
				BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
				BufferedReader br = new BufferedReader(new InputStreamReader(bis, "UTF-8"));
				String line = "";
				while ((line = br.readLine()) != null) {
					strbuff.append(line).append("\n");
				}
				br.close();
				bis.close();

				} catch (MalformedURLException e) {
				e.printStackTrace();
				} catch (IOException e) {
				e.printStackTrace();
				} finally {
				if(con != null) {
					con.disconnect();
				}
				}
			Log.d("Soicha", "TwitLonger xml: " + strbuff.toString());
			String twitLongerStr = strbuff.toString();
			if(twitLongerStr != null && twitLongerStr.length() > 0) {
				int contentStart = twitLongerStr.indexOf("<content>");
				int contentEnd = twitLongerStr.indexOf("</content>");
				if(contentStart != -1 && contentEnd != -1) {
					// Skips the opening tag: for "<content>abc</content>", contentStart goes from
					// 0 to 9 and contentEnd is 12, giving "abc".
					contentStart += "<content>".length();
					resultStr = twitLongerStr.substring(contentStart, contentEnd);
				}
			}
		}
		return resultStr;
	}

}
