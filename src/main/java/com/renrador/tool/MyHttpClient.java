/*
 * Sends camera control requests as Config.cgi URLs to the device at my.ip and interprets each text
 * reply in parse_read(int, String), which picks its case from the numeric command type that
 * write() passes along with the URL. Replies are split into space-separated tokens: an "OK" token
 * marks success, and property tokens carry values that are stored in the shared MyData object
 * (connected, currentMode, currentResMode, cameraSettings, wifiInfo and others). Many reply
 * handlers issue the next request themselves, forming chains such as mode change, then record
 * status, then the first mode choice, or SSID, then crypto key, then encryption type. The Callback
 * must be set before any reply is parsed, because the handlers call it without null checks.
 * sendTCPMessage is a separate path that sends a raw line over a socket and reports through
 * configureResult.
 */
package com.renrador.tool;

import android.content.Context;
import android.util.Log;

import com.renrador.MyData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import velbetor.lib.MyLogger;

public class MyHttpClient {
	private final static String TAG = "MyHttpClient";
	/**
	 * A compile-time constant that gates the debug logging; while true, the extra MyLogger and
	 * Log.d calls run on every reply.
	 */
	private final static boolean isDebug = true;
	private MyData my;
	private Callback callback;
	/**
	 * Tokens are compared whole after splitting on single spaces, so "OK" counts as success only
	 * when it stands as its own token.
	 */
	private final static String RESPONSE_OK = "OK";
	private final static String RESPONSE_ERROR = "ERROR";
	private final static String RESPONSE_UNSUPPORTED = "Unknown";
	private final static int CHECK_CONNECT_STATUS = 0;

	private int timeout;

	/**
	 * Stays true until the first record status reply after a (re)connect has chosen the starting
	 * mode through watchFirstMode, and parse_write sets it back to true; while it is false, a
	 * failed camera settings reply switches to mode 3.
	 */
	public boolean firstFlag = true;

	/**
	 * Stored by sendPreviewMode, sendPlaybackMode and sendRecordMode from their argument.
	 */
	private boolean watch_f = false;
	/**
	 * Set by watchPreviewMode_Setting and cleared by setCallback.
	 */
	private boolean watchPreview_f = false;
	private int watchSendMode = 0;
	/**
	 * The mode requested by the last sendPreviewMode, sendPreviewMode_Setting, sendPlaybackMode or
	 * sendRecordMode call; the REC_STOP reply copies it into my.currentMode.
	 */
	private int sendMode = 0;
	/**
	 * The resolution index sent by sendResMode; the SET_RES_MODE reply stores it in cameraSettings
	 * and my.currentResMode only when the camera answered OK.
	 */
	private int sendResMode;
	/**
	 * Set by sendResMode, sendRecMode and sendTimer; the SET_RES_MODE reply clears it and only
	 * then reports funcOk and closes the dialog.
	 */
	private boolean setFunc = false;
	/**
	 * Reset to false at the start of every parse_read(int, String) call and set when an OK token
	 * is seen; each case reads it after its token loop.
	 */
	private boolean result = false;
	/**
	 * Held from sendWifiSettings until the SET_WIFI_SETTINGS reply, which reads its crypto key for
	 * the next step.
	 */
	private MyWifiInfo newWifiInfo;
	/**
	 * Created on the first GET_VOLUME reply and reset on each later one, so values from an earlier
	 * reply do not carry over when a key is missing.
	 */
	private VolumeInfo volumeInfo;
	private VolumeInfo newVolumeInfo;

	public MyHttpClient(final MyData my) {
		this.my = my;
		// Sets a process-wide system property that the platform's URL connection handling reads,
		// so HTTP connections are not kept open for reuse.
		System.setProperty("http.keepAlive", "false");
	}

	/**
	 * parse_read and sendTCPMessage call the callback directly, so it must be set before any
	 * request is sent.
	 */
	public void setCallback(Callback callback) {
		this.callback = callback;
		this.watchPreview_f = false;
	}



	public void parse_read(byte[] result) {
	}

	/**
	 * Prepares a new session: the timeout is copied from my.timeout, firstFlag is set so the next
	 * record status reply picks the starting mode, and getCurrentMode(true) only shows the dialog.
	 */
	public void parse_write() {
		setTimeout(my.timeout);
		firstFlag = true;
		getCurrentMode(true);
	}

	/**
	 * Takes the reply text for one command type. Each case splits it on single spaces, treats a
	 * token equal to "OK" as success, and reads property tokens by cutting the known prefix plus
	 * one separator character. For example, "Camera.Menu.CurrentValue.BatteryLife=80" yields "80".
	 * Integer.parseInt throws NumberFormatException out of this method for a non-numeric value.
	 * Unknown types fall to the default case and do nothing.
	 */
	public void parse_read(int type, String res) {
		result = false;
		Log.d(TAG, "parse type: " + type + " msg: " + res);
		String[] response;
		switch(type){
		case MyUnity.GET_CAMERA_SETTINS: // default camera settings
			
			response = res.split(" ");
			for (String feedback : response) {
				if (feedback.equals(RESPONSE_OK)) {
					result = true;
				}else if(feedback.startsWith("Camera.Menu.DefaultValue")){
					// cameraSettings is created lazily here, by the battery and card cases, and
					// nowhere else in this class; the G-sensor, exposure and SET_RES_MODE handlers
					// rely on it already existing.
					if (my.cameraSettings == null) { 
                        my.cameraSettings = new CameraSettings();
                    }
					
					// Skips the prefix and the character after it; for example,
					// "Camera.Menu.DefaultValue.AWB=3" becomes "AWB=3", which the split below
					// turns into key "AWB" and value "3".
					feedback = feedback.substring("Camera.Menu.DefaultValue".length()+1);
					if(feedback.contains("=")){
						String[] underFeedback = feedback.split("=");
						if (isDebug)
							Log.d(TAG, "params[0]:" + underFeedback[0] + "["
									+ 1 + "]:" + underFeedback[1]);
						// Keys not listed here are ignored; only the first two parts of the split
						// are read.
						if (underFeedback[0].equals("AWB")) {
							my.cameraSettings.setAWB(Integer.parseInt(underFeedback[1]));
                        } else if (underFeedback[0].equals("EV")) {
							my.cameraSettings.setEV(Integer.parseInt(underFeedback[1]));
                        } else if (underFeedback[0].equals("FWversion")) {
							my.cameraSettings.setFWVersion(underFeedback[1]);
                        } else if (underFeedback[0].equals("Flicker")) {
							my.cameraSettings.setFlicker(Integer.parseInt(underFeedback[1]));
                        } else if (underFeedback[0].equals("ImageRes")) {
							my.cameraSettings.setImageRes(Integer.parseInt(underFeedback[1]));
                        } else if (underFeedback[0].equals("IsStreaming")) {
							my.cameraSettings.setIsStreaming(Integer.parseInt(underFeedback[1]));
                        } else if (underFeedback[0].equals("MTD")) {
							my.cameraSettings.setMTD(Integer.parseInt(underFeedback[1]));
                        } else if (underFeedback[0].equals("VideoRes")) {
                            // Any nonzero value collapses to 1, so a reported 0 stays 0 and a
                            // reported 2 becomes 1.
                            int resolution=0;
							if(Integer.parseInt(underFeedback[1]) == 0){
                                resolution = 0;
                            }else{
                                resolution = 1;
                            }
							my.cameraSettings.setVideoRes(resolution);
							// currentResMode is 0 or 1 for a video resolution and 2 when the
							// camera is not in Videomode. It only changes once a
							// GET_MJPEG_STATUS_MODE reply has set mjpeg_status_mode.
							if(my.mjpeg_status_mode != null){
								if (my.mjpeg_status_mode.equals("Videomode")) {
                                    my.currentResMode = resolution;
                                }else {
									my.currentResMode = 2;
								}
							}
						}
						
                 
					}else{
						// A DefaultValue token without "=" is stored as the status, and the debug
						// dump below runs only once such a status has been stored.
						my.cameraSettings.setStatus(feedback);
					}

				}
			}
			if(my.cameraSettings != null){
				if(my.cameraSettings.getStatus() != null){
					if(isDebug){
						Log.d(TAG, "AWB: " + my.cameraSettings.getAWB() + 
								" EV: " + my.cameraSettings.getEV() + 
								" FW_V: " + my.cameraSettings.getFWVersion() + 
								" Flicker: " + my.cameraSettings.getFlicker() + 
								" ImageRes: " + my.cameraSettings.getImageRes() + 
								" IsStreaming: " + my.cameraSettings.getIsStreaming() + 
								" MTD: "+ my.cameraSettings.getMTD() + 
								" VIDEO_RES: " + my.cameraSettings.getVideoRes());
					}
				}
			}
            Log.e(TAG, "currentMode: " + my.currentMode + " result: " + result);

			// The connection state comes from this reply alone, so a reply without an OK token
			// marks the camera as disconnected.
			my.connected = result;

			// Sends the phone's time only on the first successful connect. The reply goes to
			// TIME_SETTINGS, which clears firstSyncTime. The 1 s sleep blocks the thread that
			// delivered this reply.
			if (my.connected) {
				if (my.firstSyncTime) {
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
							"yyyy$MM$dd$HH$mm$ss");
					my.client.setSetting(MyUnity.TIME_SETTINGS, "TimeSettings", simpleDateFormat.format(new Date()));
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// In settings mode the outcome goes to the settings screen and the mode chain stops
			// here.
			if (my.currentMode == MyUnity.MODE_SETTING) {

                callback.resetCameraSetting(result);

			} else {

                if (my.connected) {

                    // Continues the chain: the GET_REC_STATUS reply either picks the starting mode
                    // (while firstFlag is true) or reports the record status.
                    getRecordStatus();

                } else {

                    // During the first pass after parse_write, a failure changes no mode; later
                    // failures switch to mode 3 through watchMode.
                    if (!firstFlag) {
                        watchMode(3);
                    }
                }
            }

			break;
		case MyUnity.GET_WIFI_SETTINGS: // Wi-Fi AP SSID
			
			response = res.split(" ");
			for (String feedback : response) {
				if (feedback.equals(RESPONSE_OK))
					result = true;
				else if (feedback.startsWith("Net.WIFI_AP.SSID")) {
					// The prefix plus its separator is cut off, leaving the SSID text that
					// follows.
					String ssidString = feedback
							.substring("Net.WIFI_AP.SSID".length() + 1);
                    if (my.wifiInfo == null) { 
                        my.wifiInfo = new MyWifiInfo();
                    }
                    my.wifiInfo.setSSID(ssidString);
				}
			}

			// Wi-Fi info is read in a chain: SSID, then crypto key, then encryption type.
			// Each step only runs if the one before it got OK.
			if (result) {
				getSettings(MyUnity.GET_CRYPTOKEY, "Net.WIFI_AP.CryptoKey");
			}
			break;

		case MyUnity.GET_CRYPTOKEY: // Wi-Fi AP crypto key

			response = res.split(" ");

			for (String feedback : response) {
				if (feedback.equals(RESPONSE_OK)) {
					result = true;
				} else if (feedback.startsWith("Net.WIFI_AP.CryptoKey")) {
					String strKey = feedback
							.substring("Net.WIFI_AP.CryptoKey".length() + 1);
                    // The SSID reply creates wifiInfo; the log below reads it without a null check.
                    if (my.wifiInfo != null) {
                        my.wifiInfo.setCryptToKey(strKey);
                    }
				}
			}
            Log.e(TAG, "get result: " + result + " cryptokey: " + my.wifiInfo.getCryptToKey());

			if(result) {
                getSettings(MyUnity.GET_ENCTYPE, "Net.WIFI_AP.EncType");
			}
			break;

		case MyUnity.GET_ENCTYPE: // Wi-Fi AP encryption type

			response = res.split(" ");

			for (String feedback : response) {
				if (feedback.equals(RESPONSE_OK)) {
					result = true;
				} else if (feedback.startsWith("Net.WIFI_AP.EncType")) {
					String strKey = feedback
							.substring("Net.WIFI_AP.EncType".length() + 1);
                    if (my.wifiInfo != null) {
                        my.wifiInfo.setEncType(strKey);
                    }
				}
			}
            Log.e(TAG, "get result: " + result + " encType: " + my.wifiInfo.getEncType());

			if (result) {
				// The callback receives the same object stored in my.wifiInfo, now filled with the
				// SSID, the key and the encryption type from this chain.
				callback.setWifiInfo(my.wifiInfo);
			}
			break;

		case MyUnity.GET_G_SENSOR: // g-sensor
			response = res.split(" ");

			for (String feedback : response) {
				if (feedback.equals(RESPONSE_OK)) {
					result = true;
				} else if (feedback.startsWith("Camera.Menu.CurrentValue.Gsensor")) {
					String strKey = feedback
							.substring("Camera.Menu.CurrentValue.Gsensor".length() + 1);
                    Log.e(TAG, "g-sensor status: " + strKey);
                    // Needs my.cameraSettings to have been created by a GET_CAMERA_SETTINS reply,
                    // as GET_EXPOSURE does.
                    my.cameraSettings.setGsensor(Integer.parseInt(strKey));
				}
			}
            if (result) {
                callback.gSensorStatus(my.cameraSettings.getGsensor());
            }
			break;

		case MyUnity.GET_EXPOSURE: // exposure
			response = res.split(" ");

			for (String feedback : response) {
				if (feedback.equals(RESPONSE_OK)) {
					result = true;
				} else if (feedback.startsWith("Camera.Menu.DefaultValue.EV")) {
					String strKey = feedback
							.substring("Camera.Menu.DefaultValue.EV".length() + 1);
                    Log.e(TAG, "exposure status: " + strKey);
                    // Needs my.cameraSettings to exist, which only the camera settings, battery
                    // and card replies create.
                    my.cameraSettings.setEV(Integer.parseInt(strKey));
				}
			}
            if (result) {
                callback.ExposureStatus(my.cameraSettings.getEV());
            }

			break;

		case MyUnity.GET_VOLUME: // volume

			// One VolumeInfo is reused across GET_VOLUME replies and is cleared before each parse.
			if (volumeInfo == null) {
				volumeInfo = new VolumeInfo();
			}else{
				volumeInfo.reset();
			}

			response = res.split(" ");

			for (String feedback : response) {
				if (feedback.equals(RESPONSE_OK)) {
					result = true;
				}else if(feedback.startsWith("Audio.Input.Volume")){
					String subFeedback = feedback.substring("Audio.Input.Volume".length() + 1);
					if(subFeedback.contains("=")){
						String[] params = subFeedback.split("=");
						if (isDebug)
							Log.d(TAG, "params[0]:" + params[0] + "["
									+ 1 + "]:" + params[1]);
						if (params[0].equals("Default")) {
							volumeInfo.setDefaultVolume(Integer.parseInt(params[1]));
						} else if (params[0].equals("Max")) {
							volumeInfo.setMaxVolume(Integer.parseInt(params[1]));
						} else if (params[0].equals("Min")) {
							volumeInfo.setMinVolume(Integer.parseInt(params[1]));
						}
					}
                }else if(feedback.startsWith("Camera.Menu.CurrentValue.Audio")){
					// The current audio level comes from a separate CurrentValue token, not from
					// the Audio.Input.Volume group.
					int volumeValue = Integer.parseInt(feedback.substring("Camera.Menu.CurrentValue.Audio".length()+1));
	                volumeInfo.setValue(volumeValue);
				}
			}
            if(isDebug)MyLogger.log("get result: " + result +
                    " default : " + volumeInfo.getDefaultVolume() +
					" max: " + volumeInfo.getMaxVolume() +
					" min: " + volumeInfo.getMinVolume() +
					" value: " + volumeInfo.getValue());
            if (result) {
				// The callback gets the shared volumeInfo instance, which the next GET_VOLUME
				// reply resets and refills.
				callback.volumeStatus(volumeInfo);
			}
			break;

		case MyUnity.GET_BATTERY_STATUS: // battery
			response = res.split(" ");

			for (String feedback : response) {
				if (feedback.equals(RESPONSE_OK)) {
					result = true;
				} else if (feedback.startsWith("Camera.Menu.CurrentValue.BatteryLife")) {
					String strKey = feedback
							.substring("Camera.Menu.CurrentValue.BatteryLife".length() + 1);
                    Log.e(TAG, "battery status: " + strKey);
					// Created here as well, so a battery reading works before the default settings
					// have been loaded.
					if (my.cameraSettings == null)
						my.cameraSettings = new CameraSettings();
                    my.cameraSettings.setBattery(Integer.parseInt(strKey));
				}
			}
            if (result) {
                Log.e(TAG, "my.battery: " + my.cameraSettings.getBattery());
                callback.battery(my.cameraSettings.getBattery());
            }

			break;
		case MyUnity.GET_CARD_STATUS: // SD card free space
			response = res.split(" ");

			for (String feedback : response) {
				if (feedback.equals(RESPONSE_OK)) {
					result = true;
				} else if (feedback.startsWith("Camera.Menu.CurrentValue.SDSpacePercent")) {
					String strKey = feedback.substring("Camera.Menu.CurrentValue.SDSpacePercent"
							.length() + 1);
                    Log.e(TAG, "card status: " + strKey);
					if (my.cameraSettings == null)
						my.cameraSettings = new CameraSettings();
					my.cameraSettings.setCardFree(Integer.parseInt(strKey));
				}
			}
            if (result) {
                Log.e(TAG, "my.cardFreeSpace: " + my.cameraSettings.getCardFree());
                callback.cardFree(my.cameraSettings.getCardFree());
            }
			break;
		case MyUnity.GET_REC_STATUS: // record status

			response = res.split(" ");

			for (String feedback : response) {
				if (feedback.equals(RESPONSE_OK)) {
					result = true;
				} else if (feedback.startsWith("Camera.Preview.MJPEG.status.record")) {
					// The record state becomes the index of the matching entry in
					// VALUES_REC_STATUS; a string matching no entry leaves my.currentRecStatus
					// unchanged from before.
					String strStatus = feedback.substring("Camera.Preview.MJPEG.status.record".length()+1);
					for (int i = 0; i < MyUnity.VALUES_REC_STATUS.length; ++i) {
						if (strStatus.equals(MyUnity.VALUES_REC_STATUS[i])) {
                            my.currentRecStatus = i;
                            break;
						}
					}
                }

			}
            if(isDebug)MyLogger.log("get rec status firstFlag: " + firstFlag + " my.currentRecStatus: " + my.currentRecStatus);

			if (result) {
				// The first status after a connect picks the starting mode: standby leads to
				// preview, and any other state leads to record mode; watchFirstMode clears
				// firstFlag, so later replies go to recordStatus instead.
				if (firstFlag) {
                    if (my.currentRecStatus == MyUnity.REC_STATUS_STANDY) {
						watchFirstMode(MyUnity.MODE_PREVIEW);
					} else {
						watchFirstMode(MyUnity.MODE_REC);
					}
				} else {
                    callback.recordStatus(my.currentRecStatus);
                    callback.SendDialog(false);
				}
			}
			break;

		// Setting new Wi-Fi values is a chain: SSID, then crypto key, then Net reset.
		// Any failure stops it with commandFail.
		case MyUnity.SET_WIFI_SETTINGS: // new SSID set, continue with the crypto key

			response = res.split(" ");
			for (String feedback : response) {
				if(feedback.equals(RESPONSE_OK)){
					result = true;
				}
			}
			if(result){
				// Second step of the Wi-Fi chain; it uses the key from the newWifiInfo that
				// sendWifiSettings stored.
				setSetting(MyUnity.SET_CRYPTOKEY, "Net.WIFI_AP.CryptoKey", newWifiInfo.getCryptToKey());
			}else{
				callback.commandFail();
			}
			break;

		case MyUnity.SET_CRYPTOKEY: // new crypto key set, restart the network

			response = res.split(" ");
			for (String feedback : response) {
				if(feedback.equals(RESPONSE_OK)){
					result = true;
				}
			}
			if(result){
				// Last step: setting property "Net" to "reset" makes the camera apply the new SSID
				// and key.
				setSetting(MyUnity.RESET_WIFI_SETTING, "Net", "reset");
			}else{
				callback.commandFail();
			}
			break;

		case MyUnity.RESET_WIFI_SETTING: // network reset

			String[] ss = res.split(" ");
			for (String feedback : ss) {
				if(feedback.equals(RESPONSE_OK)){
					result = true;
				}
			}
			if(result){
				callback.resetWifiSetting();
			}else{
				callback.commandFail();
			}
			break;

		case MyUnity.REC_STOP: // stop recording

			ss = res.split(" ");

			for (String feedback : ss) {
				if(feedback.equals(RESPONSE_OK)){
					result = true;
				}
			}
            if(isDebug)MyLogger.log("stop result: " + result + " first: " + firstFlag);

			// Waits 1 s before reading the record status again after stop (REC_STOP) or start
			// (REC_START), so the camera's state has time to change.
			if (result) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(isDebug)MyLogger.log("REC STOP getRecordStatus");
				// sendMode holds the mode that sendPreviewMode requested before the record was
				// stopped, so currentMode moves to it before the record state is read again.
				my.currentMode = sendMode;
				getRecordStatus();
			}else{
				callback.SendDialog(false);
			}
			break;

		case MyUnity.FORMAT: // format card

            // Starts as FAILED, and the last matching token decides; for example, the tokens "OK"
            // then "ERROR" give FAILED. formatStatus is reported in every outcome.
            MyData.FORMAT_STATUS format = MyData.FORMAT_STATUS.FAILED;

			ss = res.split(" ");

			for (String feedback : ss) {
				if (feedback.equals(RESPONSE_OK)) {
                    format = MyData.FORMAT_STATUS.OK;
				}else if (feedback.equals(RESPONSE_ERROR)) {
                    format = MyData.FORMAT_STATUS.FAILED;
				}else if (feedback.contains("Unknown")) {
                    format = MyData.FORMAT_STATUS.UNSUPPORTED;
				}
			}
			Log.e(TAG, "format result: " + format);
			callback.formatStatus(format);

			break;

		case MyUnity.GET_MJPEG_STATUS_MODE: // MJPEG status mode

			response = res.split(" ");

			for (String feedback : response) {
				if (feedback.equals(RESPONSE_OK))
					result = true;
				else if (feedback.startsWith("Camera.Preview.MJPEG.status.mode")) {
					String strStatus = feedback
							.substring("Camera.Preview.MJPEG.status.mode".length() + 1);
                    if(isDebug)MyLogger.log("get mjpeg status mode: " + strStatus);
                    // "NotVideomode" forces currentResMode to 2; any other mode takes the stored
                    // video resolution, but only once cameraSettings exists.
                    my.mjpeg_status_mode = strStatus;
					if (my.mjpeg_status_mode.equals("NotVideomode")) {
                        my.currentResMode = 2;
					} else {
						if (my.cameraSettings != null)
                            my.currentResMode = my.cameraSettings.getVideoRes();
					}
				}
			}
			// After the MJPEG mode, the time lapse is read. SET_TIMELAPES starts the same
			// chain once a time lapse value has been set.
			if(result){
				getSettings(MyUnity.GET_TIMELAPES, "Camera.Menu.CurrentValue.TimeLapes");
			}

			break;
            
        // The dialog closes whatever the result; on success the MJPEG mode is read again, and its
        // reply then reads the time lapse value.
        case MyUnity.SET_TIMELAPES: // time lapse set
            if(isDebug)MyLogger.log("msg: " + res);
            ss = res.split(" ");
        
            for (String feedback : ss) {
                if(isDebug)MyLogger.log("line: " + feedback);
                if (feedback.equals(RESPONSE_OK)) {
                    result = true;
                }
            }
            if (result) {
                getSettings(MyUnity.GET_MJPEG_STATUS_MODE, "Camera.Preview.MJPEG.status.mode");
            }
            callback.SendDialog(false);
            
            break;

		case MyUnity.GET_TIMELAPES: // time lapse
			ss = res.split(" ");

			for (String feedback : ss) {
				if (feedback.equals(RESPONSE_OK)) {
					result = true;
                }else if(feedback.startsWith("Camera.Menu.CurrentValue.TimeLapes")){
                    String getValue = feedback.substring("Camera.Menu.CurrentValue.TimeLapes".length() + 1);
                    if(isDebug)MyLogger.log("timelapes status: " + getValue);

                    int value = Integer.parseInt(getValue);
                    // Only 1 to 4 are kept; 0 or any other number, for example 7, is stored as 0,
                    // which sendResMode later uses as an index into TIMELAPES_VALUE.
                    if (value == 1 || value == 2 || value == 3 || value == 4) {
                    	my.currentTimeLapes = value;
                    } else {
                    	my.currentTimeLapes = 0;
                    }
                }
			}
            if (result) {
                callback.setTimelapes(my.currentTimeLapes);
            }
			break;

		case MyUnity.CHECK_CONECTED: // connection test

			ss = res.split(" ");

			for (String feedback : ss) {
				if(feedback.equals(RESPONSE_OK)){
					result = true;
				}
			}
            Log.e(TAG, "connect test result: " + result);

            // The connection test overwrites my.connected with its own outcome before reporting
            // it.
            my.connected = result;

			callback.connectStatus(result);
			break;

		// These simple set commands share one ending: the dialog closes, and commandFail follows
		// when no OK token was found.
		case MyUnity.TAKE_PICTURE:
		case MyUnity.SET_VOLUME:
		case MyUnity.SET_G_SENSOR:
		case MyUnity.SET_EXPOSURE:

			ss = res.split(" ");

			for (String feedback : ss) {
				if(feedback.equals(RESPONSE_OK)){
					result = true;
				}
			}
			callback.SendDialog(false);
			if(!result)callback.commandFail();

			break;
		// On success the new resolution is stored and the MJPEG mode is read again, which also
		// reads the time lapse value. funcOk is sent only in preview mode, and the dialog closes
		// here only when setFunc was pending.
		case MyUnity.SET_RES_MODE: // video resolution set

			ss = res.split(" ");

			for (String feedback : ss) {
				if(feedback.equals(RESPONSE_OK)){
					result = true;
				}
			}
            if(isDebug)MyLogger.log("set res mode result: " + result + " first: " + firstFlag + " sendResMode: " + sendResMode);
			if(result){
                my.cameraSettings.setVideoRes(sendResMode);
                my.currentResMode = sendResMode;
				getSettings(MyUnity.GET_MJPEG_STATUS_MODE, "Camera.Preview.MJPEG.status.mode");
				if (setFunc) {
					setFunc = false;
					if (my.currentMode == MyUnity.MODE_PREVIEW) {
						callback.funcOk(sendResMode, 0);
					}
                    callback.SendDialog(false);
				}
			}else{
                callback.SendDialog(false);
			}

			break;

		case MyUnity.REC_START: // start recording

			ss = res.split(" ");

			for (String feedback : ss) {
				if(feedback.equals(RESPONSE_OK)){
					result = true;
				}
			}
			// Waits before reading the state again; since firstFlag is false by now, the status
			// reply reports recordStatus and closes the dialog.
			if (result) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(isDebug)MyLogger.log("REC START getRecordStatus");
				getRecordStatus(); 
			}else{
                callback.SendDialog(false);
			}
			break;
		case MyUnity.TIME_SETTINGS: // time sync
			ss = res.split(" ");

			for (String feedback : ss) {
				if (feedback.equals(RESPONSE_OK)) {
					result = true;
				}
			}
            // The first sync, started from the camera settings reply, finishes silently; later
            // time settings close the dialog and report a failure.
            if (my.firstSyncTime) {
				my.firstSyncTime = false;
			} else {
                callback.SendDialog(false);
				if (!result) {
					callback.commandFail();
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * changeMode receives the old mode and then the new one, before the new mode is stored in
	 * my.currentMode.
	 */
	private void watchMode(int mode){
		callback.changeMode(my.currentMode, mode);
        my.currentMode = mode;
        callback.SendDialog(false);
	}
    /**
     * Picks the starting mode once firstFlag has served its purpose. Outside
     * MODE_REFRESH_PLAYBACK, record and preview switch at once, while playback schedules
     * sendPreviewMode(false) on a Timer thread 100 ms later. In refresh-playback, a playback
     * request switches at once and any other mode requests the playback list instead.
     */
    private void watchFirstMode(final int mode){
		firstFlag = false;
        if(my.currentMode != MyUnity.MODE_REFRESH_PLAYBACK){
        	switch (mode) {
        	case MyUnity.MODE_REC:
        		watchMode(mode);
        		break;
        	case MyUnity.MODE_PREVIEW:
        		watchMode(mode);
        		break;
        	case MyUnity.MODE_PLAYBACK:
        		Timer timer = new Timer();
        		timer.schedule(new TimerTask() {
        			
        			@Override
        			public void run() {
        				sendPreviewMode(false);
        			}
        		}, 100);
        		break;

        	}
        }else{
        	if(mode == MyUnity.MODE_PLAYBACK){
        		watchMode(mode);
        	}else{
        		sendPlaybackMode(false);
        	}
        }
	}

	/**
	 * Only shows or hides the dialog through the callback; nothing is sent to the camera.
	 */
	public void getCurrentMode(boolean isShow){
		callback.SendDialog(isShow);
	}
	
	/**
	 * Nothing is sent when value equals currentResMode. Values 0 and 1 send the matching
	 * VALUES_RES entry as "Videores". Value 2 sets the time lapse from my.currentTimeLapes; for
	 * example, going from 0 to 2 sends TIMELAPES_VALUE[currentTimeLapes].
	 */
	public void sendResMode(int value){
        if(isDebug)MyLogger.log( "currendResMode: " + my.currentResMode +
                ", mode: " + value);
        if (my.currentResMode != value) {
            if (value < 2) {
                callback.SendDialog(true);
                sendResMode = value;
                setFunc = true;
                MyLogger.log( "SET_RES_MODE");
                write(MyUnity.SET_RES_MODE, String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s",
                        my.ip, "set", "Videores",
                        MyUnity.VALUES_RES[value]));
            } else if (value == 2) {
                callback.SendDialog(true);
                setSetting(MyUnity.SET_TIMELAPES, "TimeLapes", MyUnity.TIMELAPES_VALUE[my.currentTimeLapes]);
            }
		}
	}

	/**
	 * Nothing is sent when mode equals my.currentResMode; otherwise a raw "SET MODE:" line goes
	 * out with command type 0.
	 */
	public void sendRecMode(int mode) {
        if (my.currentResMode != mode) {
            callback.SendDialog(true);
            setFunc = true;
            MyLogger.log( "CMD_SET_MODE");
            write(0, "SET MODE:" + MyUnity.recModeCmd[mode] + "\r\n");
		}
	}

	/**
	 * Nothing is sent when the timer already equals my.currentTimer; otherwise a raw "SET TIMER:"
	 * line goes out with command type 0.
	 */
	public void sendTimer(final int timer) {
        if (my.currentTimer != timer) {
            callback.SendDialog(true);
			setFunc = true;
			write(0, "SET TIMER:"
					+ timer + "\r\n");
		}
	}

    /**
     * Marks the preview watch and only hides the dialog through getCurrentMode(false).
     */
    public void watchPreviewMode_Setting() {
        watchPreview_f = true;
        getCurrentMode(false);
    }

	/**
	 * Records preview as the requested mode before the raw text is written with command type 0.
	 */
	public void sendPreviewMode_Setting() {

		sendMode = MyUnity.MODE_PREVIEW;
		write(0, "PREVIEW START\r\n");
	}
	
	public void sendPreviewMode(boolean watch_f) {
		this.watch_f = watch_f;
		if(isDebug)MyLogger.log("currentMode: " + my.currentMode);
        // Leaving record mode (2) sends the same "Video=record" set command as starting, which
        // makes it a toggle, and the reply goes to REC_STOP. Any other mode reloads the
        // default settings through GET_CAMERA_SETTINS.
        if (my.currentMode != MyUnity.MODE_PREVIEW) {
            callback.SendDialog(true);
            sendMode = MyUnity.MODE_PREVIEW;
            if (my.currentMode == MyUnity.MODE_REC) {
                MyLogger.log( "stop record");
                write(MyUnity.REC_STOP, String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s",
                        my.ip, "set", "Video",
                        "record"));
            }else{
				try {
					if(isDebug)MyLogger.log("get camera settings");
					write(MyUnity.GET_CAMERA_SETTINS, String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s",
                            my.ip, "get", URLEncoder.encode("Camera.Menu.DefaultValue", "UTF-8")));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
            }
		}
	}

	/**
	 * Nothing is sent when already in playback mode; otherwise it lists up to 40 DCIM entries
	 * starting at index 0.
	 */
	public void sendPlaybackMode(boolean watch_f) {
		this.watch_f = watch_f;
        if (my.currentMode != MyUnity.MODE_PLAYBACK) {
            callback.SendDialog(true);
			sendMode = MyUnity.MODE_PLAYBACK;
			if(isDebug)MyLogger.log("sendPlaybackMode");
			write(MyUnity.GET_FILE_LIST, String.format(
					"http://%s/cgi-bin/Config.cgi?action=dir&property=DCIM&format=all&from=%d&count=40", my.ip, 0));
		}
	}

	/**
	 * Sends the same "Video=record" set that sendPreviewMode uses to stop recording, here with the
	 * REC_START reply type.
	 */
	public void sendRecordMode(boolean watch_f) {
		this.watch_f = watch_f;
        if (my.currentMode != MyUnity.MODE_REC) {
            callback.SendDialog(true);
			sendMode = MyUnity.MODE_REC;
			if(isDebug)MyLogger.log("sendRecordMode");
			write(MyUnity.REC_START, String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s",
					my.ip, "set", "Video",
					"record"));
		}
	}

	public void getBatteryStatus() {
		if(isDebug)MyLogger.log("getBatteryStatus");
		write(MyUnity.GET_BATTERY_STATUS, String.format(
				"http://%s/cgi-bin/Config.cgi?action=%s&property=%s", my.ip, "get",
				"Camera.Menu.CurrentValue.BatteryLife"));
	}
	
	public void getCardStatus() {
		if(isDebug)MyLogger.log("getCardStatus");
		write(MyUnity.GET_CARD_STATUS, String.format(
				"http://%s/cgi-bin/Config.cgi?action=%s&property=%s", my.ip, "get",
				"Camera.Menu.CurrentValue.SDSpacePercent"));
	}

	/**
	 * Its reply either picks the starting mode or updates the record status, depending on
	 * firstFlag.
	 */
	public void getRecordStatus() {
		if(isDebug)MyLogger.log("GET_REC_STATUS");
		write(MyUnity.GET_REC_STATUS, String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s",
				my.ip, "get", "Camera.Preview.MJPEG.status.record"));
	}

	/**
	 * Outside record mode, the preview path runs with watch_f true; in record mode there is
	 * nothing to send, so the dialog just closes.
	 */
	public void sendRecordRestart() {
		if(isDebug)MyLogger.log("restart mode: " + my.currentMode);

        if (my.currentMode != MyUnity.MODE_REC) {
            sendPreviewMode(true);
		} else {
            callback.SendDialog(false);
		}
	}

	public void sendWifiReset() {
		write(0, "WIFI RESET\r\n");
	}

	/**
	 * Stores the value returned by getTimeout; my.timeout, which sendTCPMessage uses, is not
	 * changed here.
	 */
	public void setTimeout(int timeout_v) {
        if (timeout != timeout_v) {
			timeout = timeout_v;
		}
	}


	/**
	 * The property is URL-encoded in UTF-8. Names made only of letters and dots, such as
	 * "Camera.Menu.DefaultValue", pass through unchanged. The catch is only there because the
	 * encode signature declares the checked exception.
	 */
	public void getSettings(int cmd, String command_string) {
		try {
            if(isDebug)MyLogger.log("GET_FORMAT");

            write(cmd, String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s",
					my.ip, "get",
                    URLEncoder.encode(command_string, "UTF-8")));
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both the property and the value are URL-encoded, so a value such as "a$b" is sent as "a%24b"
	 * and a space becomes "+".
	 */
	public void setSetting(int cmd, String command, String value) {
		try {
            if(isDebug)MyLogger.log(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", my.ip, "set",
                    URLEncoder.encode(command, "UTF-8"), URLEncoder.encode(value, "UTF-8")));

			write(cmd, String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s",
					my.ip, "set",
					URLEncoder.encode(command, "UTF-8"),
					URLEncoder.encode(value, "UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps wifiInfo for the SET_WIFI_SETTINGS reply, which sends its crypto key. It sleeps 300
	 * ms on the calling thread first.
	 */
	public void sendWifiSettings(MyWifiInfo wifiInfo) { //send wifi settings
		newWifiInfo = wifiInfo;
		callback.SendDialog(true);
        Sleep(300);
		setSetting(MyUnity.SET_WIFI_SETTINGS, "Net.WIFI_AP.SSID",
                newWifiInfo.getSSID());
	}

	/**
	 * An interrupt ends the wait early and is only printed.
	 */
	public void Sleep(final long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * connect new wifi. Async.
	 * **/
	private AsyncConnectTask asyncConnectTask;

	/**
	 * Any running connect task is cancelled first, and the new one reports to the callback that is
	 * current at this call.
	 */
	public void connectToNewWifi(Context mContext,
			RemoterInfo mRemoterInfo) {
		if (asyncConnectTask != null) {
			asyncConnectTask.cancel(true);
			asyncConnectTask = null;
		}
		asyncConnectTask = new AsyncConnectTask(mContext, mRemoterInfo,
				callback);
		asyncConnectTask.execute((Void) null);
	}

	/**
	 * Sends one raw message to the controller at my.ip and my.port on a new thread and reads one
	 * reply line, waiting up to my.timeout ms. configureResult is always called, on that thread, and is true only if the
	 * reply contains "OK".
	 */
	public void sendTCPMessage(final String outMsg) {
		new Thread() {
			@Override
			public void run() {
				boolean result = false;
				Socket s = null;
				try {
					s = new Socket(my.ip, my.port);
					s.setSoTimeout(my.timeout);

					BufferedWriter out = new BufferedWriter(
							new OutputStreamWriter(s.getOutputStream()));
					out.write(outMsg);
					out.flush();

					Log.e(TAG, "Listening...");

					// listener
					BufferedReader input = new BufferedReader(
							new InputStreamReader(s.getInputStream()));
					String st = input.readLine();

					st += System.getProperty("line.separator");

					Log.e(TAG, "received: [" + st + "]");
					result = st.contains("OK");

					// The socket is also closed in the finally block; closing a socket that is
					// already closed has no further effect.
					s.close();
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				} finally {
					if (s != null) {
						try {
							s.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Runs on the background thread, after any exception has been printed, so the
					// callback must not touch UI objects directly.
					callback.configureResult(result);
				}
			}
		}.start();
	}

	/**
	 * Refreshes the camera address: my.ip is replaced by the Wi-Fi gateway only when checkWifi
	 * reports Wi-Fi, otherwise the old address stays. The preview stream URL is then rebuilt from
	 * it, and three reads are issued. The MJPEG mode reply reads the time lapse again, and the
	 * camera settings reply continues to the record status.
	 */
	public void open(final Context mContext) {
		my.noNetwork = MyUnity.checkWifi(mContext);
		if (!my.noNetwork) {
			my.ip = MyUnity.getGateway(mContext);
		}
		my.mJpegUrl = String.format("http://%s/cgi-bin/%s", my.ip, "liveMJPEG");

		getSettings(MyUnity.GET_MJPEG_STATUS_MODE, "Camera.Preview.MJPEG.status.mode");
		getSettings(MyUnity.GET_TIMELAPES, "Camera.Menu.CurrentValue.TimeLapes");
		getSettings(MyUnity.GET_CAMERA_SETTINS, "Camera.Menu.DefaultValue");
	}
	
	/**
	 * Refreshes the address as open does, then reads the SSID only to see whether an OK token
	 * comes back.
	 */
	public void checkConnected(Context mContext){
		
		my.noNetwork = MyUnity.checkWifi(mContext);
		if (!my.noNetwork) {
			my.ip = MyUnity.getGateway(mContext);
		}
		
		my.mJpegUrl = String.format("http://%s/cgi-bin/%s", my.ip, "liveMJPEG");
		
		getSettings(MyUnity.CHECK_CONECTED, "Net.WIFI_AP.SSID");
	}
	
	

	/**
	 * Each call creates its own AsyncSendRequestTask carrying my, the command type and the URL or
	 * raw text. parse_read picks its case from that command type.
	 */
	public void write(final int cmd, final String msg) {
		MyLogger.log("type: " + cmd + ", cmd: " + msg);
		AsyncSendRequestTask sendRequestTask = new AsyncSendRequestTask(my,
				cmd, msg);
		sendRequestTask.execute();
	}

	public void timeout() {
		callback.socketTimeout();
	}

	/**
	 * Forwards whether the timeout came from a timer to the callback.
	 */
	public void timeout(boolean isTimerTimeout) {
		callback.socketTimeout(isTimerTimeout);
	}

	public void close() {

	}

	/**
	 * Returns the value last stored by setTimeout, which parse_write copies from my.timeout.
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Some calls arrive from background threads, such as configureResult from sendTCPMessage and
	 * the calls made by sendPreviewMode after the Timer in watchFirstMode fires. Implementations
	 * should not assume the main thread.
	 */
	public static interface Callback {
		public void onDestroy();

		public void reconnect();

		public void changeMode(int fromMode, int toMode);

		/**
		 * Called with true before a request that waits on a reply and with false when a reply
		 * handler finishes or fails.
		 */
		public void SendDialog(boolean show);

		public void battery(int power);

		public void batteryCharger(boolean charger);

        public void recordStatus(int status);
        
        public void timerStart();
        
        public void funcOk(int status, int mode);

		public void volumeStatus(VolumeInfo volumeInfo);

		public void formatStatus(MyData.FORMAT_STATUS format);

		public void connectStatus(boolean result);

		public void socketTimeout();

		public void socketTimeout(boolean isTimerTimeout);

		public void setTimelapes(int timelapesMode);

		public void cardNotExist();

		public void cardUnknownError(int type);

		public void cardFormatError(int type);

		public void cardFull();

		public void cardFree(int free);

		public void setWifiInfo(MyWifiInfo wifiInfo);

		public void cardStatus(int status);

		public void powerOff();

		public void ExposureStatus(int EVValue);

		public void gSensorStatus(int gSensorValue);

		public void commandFail();

		public void resetWifiSetting();

		public void configureResult(boolean success);

		public void resetCameraSetting(boolean success);

	}

}
