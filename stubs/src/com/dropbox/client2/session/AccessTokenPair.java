/*
 * Stand-in for the Dropbox SDK (sign-in/upload service), written from the app's calls only.
 */
package com.dropbox.client2.session;

/**
 * The key and secret a signed-in session holds; the app stores them for the next share.
 */
public class AccessTokenPair {
	public final String key;
	public final String secret;

	public AccessTokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
