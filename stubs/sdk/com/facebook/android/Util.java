/*
 * Replacement for the old Facebook Android SDK's Util (com.facebook.android), written for this
 * project from the app's callers; not the real SDK. openUrl makes a plain HTTP call with
 * HttpURLConnection; parseJson reads a reply and turns an error object into a FacebookError.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	/**
	 * Calls url with the given HTTP method. The params go into the query string for GET and
	 * DELETE and into a form body for POST; params may be null. An HTTP error status throws
	 * IOException (FileNotFoundException for 404).
	 */
	public static String openUrl(String url, String method, Bundle params) throws IOException {
		String query = encodeParams(params);
		boolean hasBody = "POST".equals(method);
		if (!hasBody && query.length() > 0) {
			url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method);
			if (hasBody) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			return read(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Parses a reply as a JSON object. A Graph error ({"error":{...}}) or a REST error
	 * ({"error_code":..., "error_msg":...}) throws FacebookError.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.optJSONObject("error");
			throw new FacebookError(error != null ? error.optString("message") : json.getString("error"));
		}
		if (json.has("error_code")) {
			throw new FacebookError(json.optString("error_msg") + " (" + json.getString("error_code") + ")");
		}
		return json;
	}

	private static String encodeParams(Bundle params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		for (String key : params.keySet()) {
			String value = params.getString(key);
			if (value == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		return sb.toString();
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
