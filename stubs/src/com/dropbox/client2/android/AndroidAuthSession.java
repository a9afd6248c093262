/*
 * Stand-in for the Dropbox SDK (sign-in/upload service), written from the app's calls only.
 * Sign-in always succeeds: startAuthentication opens nothing and only marks the sign-in pending;
 * when the app resumes, authenticationSuccessful reports it and finishAuthentication makes a new
 * access token pair.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

/**
 * Session signed in from an Android screen.
 */
public class AndroidAuthSession extends Session {
	private boolean pending;

	/**
	 * The app's key pair and access type are not checked here.
	 */
	public AndroidAuthSession(AppKeyPair appKeyPair, Session.AccessType type) {
	}

	/**
	 * Starts signing in; the app finishes it when its screen resumes.
	 */
	public void startAuthentication(Context context) {
		pending = true;
	}

	/**
	 * @return true while a started sign-in waits for finishAuthentication
	 */
	public boolean authenticationSuccessful() {
		return pending;
	}

	/**
	 * Ends the started sign-in and links the session with a new access token pair.
	 *
	 * @throws IllegalStateException when no sign-in was started
	 */
	public void finishAuthentication() throws IllegalStateException {
		if (!pending)
			throw new IllegalStateException("no authentication started");
		pending = false;
		setAccessTokenPair(new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString()));
	}
}
