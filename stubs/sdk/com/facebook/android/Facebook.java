/*
 * Replacement for the old Facebook Android SDK's Facebook class (com.facebook.android), written
 * for this project from the app's callers; not the real SDK. Graph and REST calls are real HTTP
 * calls to the bases named by the system properties soicha.facebook.graph and
 * soicha.facebook.rest (defaults: the public Graph and REST hosts). Sign-in is not rebuilt:
 * authorize is a plain stand-in that fetches a token from the Graph base's oauth/access_token
 * with no login dialog.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	/** Callbacks of authorize; they run on the main thread. */
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;
	private String accessToken = null;
	// Absolute time in milliseconds; 0 means the token does not expire.
	private long accessExpires = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/** Graph API call: graphPath is relative to the Graph base, e.g. "me/feed". */
	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		return Util.openUrl(graphBase() + graphPath, httpMethod, withSession(params));
	}

	/** Old REST API call; params carry "method" (e.g. fql.query) and its arguments. */
	public String request(Bundle params) throws IOException {
		return Util.openUrl(System.getProperty("soicha.facebook.rest", "https://api.facebook.com/restserver.php"),
				"GET", withSession(params));
	}

	/**
	 * Sign-in stand-in: asks the Graph base for a token for this app and the given permissions,
	 * keeps it in this object, and reports to the listener on the main thread.
	 */
	public void authorize(Activity activity, final String[] permissions, final DialogListener listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				try {
					Bundle params = new Bundle();
					params.putString("client_id", appId);
					params.putString("scope", join(permissions));
					JSONObject json = Util.parseJson(Util.openUrl(graphBase() + "oauth/access_token", "GET", params));
					final String token = json.getString("access_token");
					final long expiresIn = json.optLong("expires_in", 0);
					main.post(new Runnable() {
						public void run() {
							setAccessToken(token);
							setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);
							Bundle values = new Bundle();
							values.putString("access_token", token);
							values.putString("expires_in", String.valueOf(expiresIn));
							listener.onComplete(values);
						}
					});
				} catch (final FacebookError e) {
					main.post(new Runnable() {
						public void run() {
							listener.onFacebookError(e);
						}
					});
				} catch (final IOException | JSONException e) {
					main.post(new Runnable() {
						public void run() {
							listener.onError(new DialogError(e.getMessage(), e));
						}
					});
				}
			}
		}).start();
	}

	/** authorize opens no activity, so there is no result to take over here. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	private static String graphBase() {
		return System.getProperty("soicha.facebook.graph", "https://graph.facebook.com/");
	}

	private Bundle withSession(Bundle params) {
		Bundle all = new Bundle();
		if (params != null) {
			all.putAll(params);
		}
		all.putString("format", "json");
		if (accessToken != null) {
			all.putString("access_token", accessToken);
		}
		return all;
	}

	private static String join(String[] values) {
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(value);
		}
		return sb.toString();
	}
}
