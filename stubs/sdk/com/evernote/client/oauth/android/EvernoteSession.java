/*
 * Replacement for the Evernote Android SDK's EvernoteSession, written for this project from the
 * app's callers; not the real SDK. Sign-in (OAuth) is not rebuilt: authenticate starts
 * EvernoteSignInActivity, a plain stand-in that fetches a token and note store URL from
 * <base>/oauth, where <base> is the system property soicha.evernote.url (default
 * "https://" + host), and returns RESULT_OK for request code 10101.
 */
package com.evernote.client.oauth.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;

public class EvernoteSession {

	static final int REQUEST_CODE = 10101;

	private static EvernoteSession session;

	final String consumerKey;
	private final String host;
	private AuthenticationResult mAuthenticationResult;

	private EvernoteSession(String consumerKey, String consumerSecret, String host) {
		this.consumerKey = consumerKey;
		this.host = host;
	}

	/** Creates the process-wide session; the secret and dataDirectory are not used. */
	public static EvernoteSession init(Context context, String consumerKey, String consumerSecret, String host, File dataDirectory) {
		session = new EvernoteSession(consumerKey, consumerSecret, host);
		return session;
	}

	public static EvernoteSession getSession() {
		return session;
	}

	/** context must be the Activity that receives the result in onActivityResult. */
	public void authenticate(Context context) {
		((Activity) context).startActivityForResult(new Intent(context, EvernoteSignInActivity.class), REQUEST_CODE);
	}

	public AuthenticationResult getmAuthenticationResult() {
		return mAuthenticationResult;
	}

	void setAuthenticationResult(AuthenticationResult result) {
		mAuthenticationResult = result;
	}

	String tokenUrl() {
		return System.getProperty("soicha.evernote.url", "https://" + host) + "/oauth";
	}
}
