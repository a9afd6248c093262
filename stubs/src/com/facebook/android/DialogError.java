/*
 * Stand-in for the Facebook SDK (sign-in/upload service), written from the app's calls only.
 */
package com.facebook.android;

/**
 * A sign-in dialog that failed to load.
 */
public class DialogError extends Exception {
	public DialogError(String message) {
		super(message);
	}
}
