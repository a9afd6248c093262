/*
 * Stand-in for the Dropbox SDK (sign-in/upload service), written from the app's calls only.
 */
package com.dropbox.client2.session;

/**
 * The app's own key and secret.
 */
public class AppKeyPair {
	public final String key;
	public final String secret;

	public AppKeyPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
