/*
 * Stand-in for the SessionEvents helper that apps kept beside the Facebook SDK (sign-in/upload
 * service), written from the app's calls only.
 */
package com.facebook.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes sign-in results to the registered listeners.
 */
public class SessionEvents {
	/**
	 * Told how a sign-in ended.
	 */
	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	/**
	 * Told when a sign-out begins and ends.
	 */
	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}

	private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();

	public static synchronized void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static synchronized void onLoginSuccess() {
		for (AuthListener listener : authListeners)
			listener.onAuthSucceed();
	}

	public static synchronized void onLoginError(String error) {
		for (AuthListener listener : authListeners)
			listener.onAuthFail(error);
	}
}
