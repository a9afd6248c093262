/*
 * Stand-in for the Facebook SDK (sign-in/upload service), written from the app's calls only.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the service's answers.
 */
public final class Util {
	private Util() {
	}

	/**
	 * Parses an answer into a JSON object.
	 *
	 * @throws JSONException when the text is not a JSON object
	 * @throws FacebookError when the answer is an error: an "error" object (its "message") or an
	 *                       "error_code" (its "error_msg")
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		// The SDK turns the answer "false" into a FacebookError; here it throws JSONException.
		JSONObject json = new JSONObject(response);
		if (json.has("error"))
			throw new FacebookError(json.getJSONObject("error").optString("message"));
		if (json.has("error_code"))
			throw new FacebookError(json.optString("error_msg"));
		return json;
	}
}
