/*
 * Replacement for the old Facebook Android SDK's error type (com.facebook.android), written for
 * this project from the app's callers; not the real SDK. Util.parseJson throws it when a reply is
 * a Graph or REST error object.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
