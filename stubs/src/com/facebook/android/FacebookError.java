/*
 * Stand-in for the Facebook SDK (sign-in/upload service), written from the app's calls only.
 */
package com.facebook.android;

/**
 * An error answered by the service.
 */
public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
