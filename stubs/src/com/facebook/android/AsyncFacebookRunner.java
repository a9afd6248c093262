/*
 * Stand-in for the Facebook SDK (sign-in/upload service), written from the app's calls only.
 * An upload copies the file named by the "filepath" parameter into the folder named by the
 * system property "stubs.facebook.dir" (default "target/stub-facebook") and answers
 * {"id":"<stored file name>"}. While the system property "stubs.facebook.error" is set, its text
 * (e.g. {"error":{"message":"..."}}) is the answer instead and nothing is stored.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

/**
 * Runs service requests off the caller's thread.
 */
public class AsyncFacebookRunner {
	/**
	 * Told how a request ended, on the request's own thread.
	 */
	public interface RequestListener {
		/**
		 * The SDK's RequestListener also has onFileNotFoundException, onMalformedURLException and
		 * onFacebookError; this one has only two.
		 */
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	/**
	 * Uploads the file at parameter "filepath" on a new thread and hands the answer text to
	 * listener.onComplete; a file that cannot be read goes to listener.onIOException. graphPath and
	 * httpMethod are not used here.
	 */
	public void request(String graphPath, final Bundle parameters, String httpMethod, final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				String error = System.getProperty("stubs.facebook.error");
				if (error != null) {
					listener.onComplete(error, state);
					return;
				}
				if (!facebook.isSessionValid()) {
					listener.onComplete("{\"error\":{\"type\":\"OAuthException\",\"message\":\"not signed in\"}}", state);
					return;
				}
				try {
					File source = new File(parameters.getString("filepath"));
					File dir = new File(System.getProperty("stubs.facebook.dir", "target/stub-facebook"));
					dir.mkdirs();
					Files.copy(source.toPath(), new File(dir, source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
					listener.onComplete("{\"id\":" + JSONObject.quote(source.getName()) + "}", state);
				} catch (IOException e) {
					listener.onIOException(e, state);
				}
			}
		}.start();
	}
}
