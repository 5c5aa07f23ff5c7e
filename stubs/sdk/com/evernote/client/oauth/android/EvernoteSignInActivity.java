/*
 * Sign-in stand-in for the Evernote Android SDK replacement, written for this project; not the
 * real SDK and no login screen. Started by EvernoteSession.authenticate, it posts the consumer
 * key to the session's token URL, keeps the returned oauth_token, edam_noteStoreUrl and
 * edam_userId in the session, and finishes with RESULT_OK (RESULT_CANCELED on failure).
 */
package com.evernote.client.oauth.android;

import android.app.Activity;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class EvernoteSignInActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final EvernoteSession session = EvernoteSession.getSession();
		new Thread(new Runnable() {
			public void run() {
				int result = RESULT_CANCELED;
				try {
					Map<String, String> reply = post(session.tokenUrl(), "oauth_consumer_key=" + URLEncoder.encode(session.consumerKey, "UTF-8"));
					session.setAuthenticationResult(new AuthenticationResult(reply.get("oauth_token"),
							reply.get("edam_noteStoreUrl"), Integer.parseInt(reply.get("edam_userId"))));
					result = RESULT_OK;
				} catch (Exception e) {
					e.printStackTrace();
				}
				final int resultCode = result;
				runOnUiThread(new Runnable() {
					public void run() {
						setResult(resultCode);
						finish();
					}
				});
			}
		}).start();
	}

	private static Map<String, String> post(String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
			in.close();
			Map<String, String> reply = new HashMap<String, String>();
			for (String pair : bytes.toString("UTF-8").split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					reply.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			return reply;
		} finally {
			conn.disconnect();
		}
	}
}
