/*
 * Stand-in for the Dropbox SDK (sign-in/upload service), written from the app's calls only.
 */
package com.dropbox.client2.exception;

/**
 * A call made while the session is not signed in.
 */
public class DropboxUnlinkedException extends DropboxException {
	public DropboxUnlinkedException() {
		super("session not linked");
	}
}
