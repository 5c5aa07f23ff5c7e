/*
 * Replacement for the Evernote Android SDK's sign-in result, written for this project from the
 * app's callers; not the real SDK. It holds what the sign-in stand-in received.
 */
package com.evernote.client.oauth.android;

public class AuthenticationResult {

	private final String authToken;
	private final String noteStoreUrl;
	private final int userId;

	AuthenticationResult(String authToken, String noteStoreUrl, int userId) {
		this.authToken = authToken;
		this.noteStoreUrl = noteStoreUrl;
		this.userId = userId;
	}

	public String getAuthToken() {
		return authToken;
	}

	public String getNoteStoreUrl() {
		return noteStoreUrl;
	}

	public int getUserId() {
		return userId;
	}
}
