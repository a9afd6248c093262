/*
 * Signs in to the YouTube service with a user ID and password, once, inside the constructor, and
 * leaves the outcome in two public fields for the caller to read afterwards.
 */
package com.renrador.tool;

import android.util.Log;

import com.google.gdata.client.youtube.YouTubeService;
import com.google.gdata.util.AuthenticationException;

public class Login_Youtube {

	/**
	 * Stays -1 unless setUserCredentials returns without an AuthenticationException, in which case
	 * it becomes 0 and result_str holds the success text.
	 */
	public int result_int=-1;
	public String result_str="";
	
	// Please fill with your clientID and developerKey
	private final String clientID = "YOUR_CLIENT_ID";
	private final String developer_key = "YOUR_DEVELOPER_KEY";

	public Login_Youtube(String userID,String pw) {
		
		// Create our YouTubeService
		YouTubeService service = new YouTubeService(clientID, developer_key);
		
		try {
			service.setUserCredentials(userID, pw);
			result_str = "Login Youtube success!!!";
			result_int = 0;
			
		} catch (AuthenticationException e) {
			result_str = "1. "+e.getMessage();
			result_int = -1;
			Log.e("err","1. Login_Youtube.java failed!!! "+e.getMessage());
		} 

	}

}
