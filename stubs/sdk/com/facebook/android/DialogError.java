/*
 * Replacement for the old Facebook Android SDK's sign-in error type (com.facebook.android),
 * written for this project from the app's callers; not the real SDK. Facebook.authorize hands it
 * to DialogListener.onError when the sign-in stand-in cannot be reached.
 */
package com.facebook.android;

public class DialogError extends Exception {

	private static final long serialVersionUID = 1L;

	public DialogError(String message, Throwable cause) {
		super(message, cause);
	}
}
