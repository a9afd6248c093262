/*
 * Stand-in for the Facebook SDK (sign-in/upload service), written from the app's calls only.
 * Sign-in always succeeds: authorize opens no dialog and answers the listener at once.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Sign-in to the service for one app id.
 */
public class Facebook {
	/**
	 * Told how a sign-in ended.
	 */
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private String accessToken;

	/**
	 * A null appId is accepted here; the Facebook SDK throws IllegalArgumentException.
	 */
	public Facebook(String appId) {
	}

	/**
	 * @return true once a sign-in has set an access token
	 */
	public boolean isSessionValid() {
		return accessToken != null;
	}

	/**
	 * Signs in with a new access token and hands it to listener.onComplete ("access_token").
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = UUID.randomUUID().toString();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	/**
	 * authorize starts no activity here, so there is no result to take.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}
}
