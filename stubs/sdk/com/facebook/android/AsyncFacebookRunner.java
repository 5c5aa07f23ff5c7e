/*
 * Replacement for the old Facebook Android SDK's AsyncFacebookRunner (com.facebook.android),
 * written for this project from the app's callers; not the real SDK. Only logout is provided: it
 * expires the session with the REST call auth.expireSession on a background thread, then clears
 * the token of the Facebook object.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;

public class AsyncFacebookRunner {

	/** Callbacks of the asynchronous calls; they run on the background thread. */
	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void logout(Context context, final RequestListener listener) {
		new Thread(new Runnable() {
			public void run() {
				try {
					Bundle params = new Bundle();
					params.putString("method", "auth.expireSession");
					String response = facebook.request(params);
					if (response.trim().startsWith("{")) {
						Util.parseJson(response);
					}
					facebook.setAccessToken(null);
					facebook.setAccessExpires(0);
					listener.onComplete(response, null);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, null);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, null);
				} catch (IOException e) {
					listener.onIOException(e, null);
				} catch (FacebookError e) {
					listener.onFacebookError(e, null);
				} catch (JSONException e) {
					listener.onFacebookError(new FacebookError(e.getMessage()), null);
				}
			}
		}).start();
	}
}
