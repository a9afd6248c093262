/*
 * Stand-in for the Dropbox SDK (sign-in/upload service), written from the app's calls only.
 */
package com.dropbox.client2.exception;

/**
 * A failed service call.
 */
public class DropboxException extends Exception {
	public DropboxException(String message) {
		super(message);
	}
}
