/*
 * Stand-in for the Dropbox SDK (sign-in/upload service), written from the app's calls only.
 */
package com.dropbox.client2.session;

/**
 * Holds the access token pair; linked once the pair has a key and a secret.
 */
public abstract class Session {
	/**
	 * Which part of the account the app reaches.
	 */
	public enum AccessType {
		DROPBOX
	}

	private AccessTokenPair accessTokenPair;

	public boolean isLinked() {
		return accessTokenPair != null && accessTokenPair.key.length() > 0 && accessTokenPair.secret.length() > 0;
	}

	public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
		this.accessTokenPair = accessTokenPair;
	}

	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}
}
