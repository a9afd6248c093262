/*
 * Gathers the vocabulary for talking to a camera over a text protocol: command strings sent, reply
 * strings expected, integer codes for settings and operations, and lookup tables whose indexes are
 * those codes. Several tables run parallel to a set of constants, so a code read from the camera
 * picks its label or command by index. Beyond the constants, changeUi swaps activities and plays a
 * chosen transition, checkWifi tells whether the active network is not Wi-Fi, and getGateway
 * returns the Wi-Fi gateway address as dotted text.
 */
package com.renrador.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.renrador.R;

public class MyUnity {

	//--- commands sent to the camera --- 
	public final static String CMD_SET_MODE = "SET MODE:";
	public final static String CMD_SET_TIMER = "SET TIMER:";
	public final static String CMD_PREVIEW_START = "PREVIEW START";
	public final static String CMD_PLAYBACK_START = "PLAYBACK START";
	public final static String CMD_REC_START = "REC START";
	public final static String CMD_RUN_APP = "RUN APP";
	public final static String CMD_WIFI_RESET = "WIFI RESET";
	
	//--- replies from the camera --- 
	public final static String RET_REC_MODE_STATUS = "REC MODE:";
	/**
	 * RET_REC_MODE is a prefix of RET_REC_MODE_STATUS, so a startsWith or contains test for the
	 * bare mode also matches the status line; test the colon form first when the two must be told
	 * apart.
	 */
	public final static String RET_REC_MODE = "REC MODE";
	public final static String RET_PREVIEW_MODE = "PREVIEW MODE";
	public final static String RET_PLAYBACK_MODE = "PLAYBACK MODE";
	
	public final static String RET_TIMER_STATUS = "TIMER:";
	public final static String RET_TIMER_START = "TIMER START";
	
	//operation response
	public final static String RET_FUNC_OK = "FUNC OK";
	public final static String RET_NO = "NO";
	public final static String RET_FULL = "FULL";
	public final static String RET_OFF = "OFF";
	public final static String RET_IN = "IN";
	public final static String RET_OUT = "OUT";
	/**
	 * RET_OK is contained in RET_FUNC_OK, so a contains test for "OK" also accepts "FUNC OK".
	 */
	public final static String RET_OK = "OK";
	public final static String RET_NG = "NG";
	public final static String RET_COMMAND_FAIL = "COMMAND FAIL";
	
	//notification
	public final static String RET_ERROR = "ERROR";
	public final static String RET_CARD = "CARD";
	public final static String RET_BATTERY = "BATTERY";
	public final static String RET_CHARGER = "CHARGER";
	public final static String RET_SWITCH = "SWITCH";
	public final static String RET_SELF_TIMER = "SELF_TIMER";
	public final static String RET_POWER_OFF = "POWER OFF";
	
	//timer mode
	public final static int TIME_NOTHING = 0;
	public final static int TIME_OFF = 1;
	public final static int TIME_10S = 2;
	public final static int TIME_15S = 3;
	public final static int TIME_20S = 4;
	public final static int TIME_30S = 5;
	public final static int TIME_45S = 6;
	public final static int TIME_60S = 7;
	public final static int TIME_75S = 8;
	
	/**
	 * Card error codes are all negative and the card status codes below are 0 and 1, so one int
	 * can carry either kind without a clash.
	 */
	public final static int CARD_NOT_EXIST = -1;
	public final static int CARD_UNKNOW_ERROR = -2;
	public final static int CARD_FORMAT_ERROR = -3;
	public final static int CARD_PROTECTED = -4;
	public final static int CARD_NOTHING = -5;
	public final static int CARD_FULL = -6;
	
	public final static int CARD_STATUS_NO_CARD = 0;
	public final static int CARD_STATUS_ACTIVE = 1;
	/**
	 * Indexed by CARD_STATUS_*: 0 gives "NO CARD!" and 1 gives "ACTIVE".
	 */
	public final static String [] VALUES_CARD_STATUS = {"NO CARD!","ACTIVE"};
	
	public final static int REC_STATUS_STANDY = 0;
	public final static int REC_STATUS_RECORDING = 1;
	/**
	 * Indexed by REC_STATUS_*, so REC_STATUS_RECORDING (1) gives "Recording".
	 */
	public final static String [] VALUES_REC_STATUS = {"Standby","Recording"};
	
	public final static int BATTERY_NOTHING = -1;
	
	/**
	 * recModeString and recModeCmd run in parallel: index 2 pairs the label "Range" with the
	 * one-letter code "R", and index 0 is empty in both.
	 */
	public final static String [] recModeString = {"","Lesson","Range","Course","Scenic"};
	public final static String [] recModeCmd = {"","L","R","C","S"};
	
	/**
	 * Indexed by TIME_* codes. TIME_NOTHING and TIME_OFF both map to 0 seconds, so the number
	 * alone cannot tell them apart, while timerString can ("" versus "OFF").
	 */
	public final static int [] timerInteger = {TIME_NOTHING,TIME_NOTHING,10,15,20,30,45,60,75};
	public final static String [] timerString = {"","OFF","10","15","20","30","45","60","75"};
	/**
	 * timerCmd refers to the same array object as timerString, so a write to one element shows
	 * through both names.
	 */
	public final static String [] timerCmd = timerString;
	
	
	public final static int RECMODE_1080P30 = 0;
	public final static int RECMODE_720P60 = 1;
	public final static int RECMODE_TLI = 2;
	
	/**
	 * Indexed by RECMODE_*, so RECMODE_TLI (2) gives "capture".
	 */
	public final static String [] VALUES_RES = {"1080P30fps","720P60fps","capture"};
	
	public final static int SWITCH_NOTHING = 0;
	public final static int SWITCH_OK = 1;
	public final static int SWITCH_NG = -1;
	
	//modes
	public final static int MODE_NOTHING = 0;
	public final static int MODE_READY = 1;
	public final static int MODE_REC = 2;
	public final static int MODE_PREVIEW = 3;
	public final static int MODE_PLAYBACK = 4;
	public final static int MODE_SETTING = 5;
	public final static int MODE_REFRESH = 6;
	public final static int MODE_REFRESH_PLAYBACK = 7;
	
	
	//-----------camera properties ----------------
	public final static String PROPERTY_NET = "Net";
	public final static String PROPERTY_WIFI_SETTINGS = "Net.WIFI_AP.SSID";
	public final static String PROPERTY_ENCTYPE = "Net.WIFI_AP.EncType";
	public final static String PROPERTY_CRYPTOKEY = "Net.WIFI_AP.CryptoKey";
	
	public final static String PROPERTY_VIDEO = "Video";
	public final static String PROPERTY_VIDEORES = "Videores";
	
	public final static String PROPERTY_MJPEG = "Camera.Preview.MJPEG";
	public final static String PROPERTY_MJPEG_STATUS_MODE = "Camera.Preview.MJPEG.status.mode";
	public final static String PROPERTY_RECORD_STATUS_RECORD = "Camera.Preview.MJPEG.status.record";
	public final static String PROPERTY_FORMAT = "FORMATSD";
	
	public final static String PROPERTY_BATTERY_STATUS = "Camera.Menu.CurrentValue.BatteryLife";
	public final static String PROPERTY_CARD_STATUS = "Camera.Menu.CurrentValue.SDSpacePercent";
	
	public final static String PROPERTY_TIME_SETTINGS = "TimeSettings";
	
	public final static String PROPERTY_DEFAULT_SETTINGS = "Camera.Menu.DefaultValue";
	
	public final static String PROPERTY_SET_VOLUME_VALUE = "Audio.Input.Volume.Value";
	public final static String PROPERTY_VOLUME = "Audio.Input.Volume";
	public final static String PROPERTY_GET_VOLUME_VALUE = "Camera.Menu.CurrentValue.Audio";
	
	public final static String PROPERTY_G_SENSOR = "Camera.Menu.CurrentValue.Gsensor";
	
	public final static String PROPERTY_SET_EXPOSURE_VALUE = "Exposure";
	public final static String PROPERTY_GET_EXPOSURE_VALUE = "Camera.Menu.DefaultValue.EV";
	
	public final static String PROPERTY_SET_TIMELAPES_VALUE = "TimeLapes";
	public final static String PROPERTY_GET_TIMELAPES_VALUE = "Camera.Menu.CurrentValue.TimeLapes";
	
	
	/**
	 * Indexed by the G_SENSOF_* values below, from 0 "Off" through 3 "L3".
	 */
	public final static String [] G_SENSOR_STATUS = {"Off", "L1", "L2", "L3"};
	//g sensor
	public final static int G_SENSOF_OFF = 0;
	public final static int G_SENSOF_L1 = 1;
	public final static int G_SENSOF_L2 = 2;
	public final static int G_SENSOF_L3 = 3;
	
	
	/**
	 * Thirteen labels indexed by EXPOSURE_* from 0 to 12, with EXPOSURE_00 at 6 giving "EV00" in
	 * the middle.
	 */
	public final static String [] EXPOSURE_STATUS = {"EV-20", "EV-16", "EV-13", "EV-10", 
															"EV-06", "EV-03", "EV00","EV+03", 
															"EV+06", "EV+10", "EV+13", "EV+16", "EV+20"};
	//exposure
	public final static int EXPOSURE_EV_MINUS20 = 0;
	public final static int EXPOSURE_EV_MINUS16 = 1;
	public final static int EXPOSURE_MINUS13 = 2;
	public final static int EXPOSURE_MINUS10 = 3;
	public final static int EXPOSURE_MINUS06 = 4;
	public final static int EXPOSURE_MINUS03 = 5;
	public final static int EXPOSURE_00 = 6;
	public final static int EXPOSURE_PLUS03 = 7;
	public final static int EXPOSURE_PLUS06 = 8;
	public final static int EXPOSURE_PLUS10 = 9;
	public final static int EXPOSURE_PLUS13 = 10;
	public final static int EXPOSURE_PLUS16 = 11;
	public final static int EXPOSURE_PLUS20 = 12;
	
	
	/**
	 * Indexed by TLIMODE_*, so TLIMODE_30S (3) gives "30Sec".
	 */
	public final static String [] TIMELAPES_VALUE = {"Off", "10Sec", "20Sec", "30Sec", "60Sec"};
	public final static int TLIMODE_OFF = 0;
	public final static int TLIMODE_10S = 1;
	public final static int TLIMODE_20S = 2;
	public final static int TLIMODE_30S = 3;
	public final static int TLIMODE_60S = 4;
	
	
	//g sensor get
	public final static int GET_G_SENSOR = 22;
	public final static int GET_TIMELAPES = 26;
	
	//--------------functions------------------
	public final static int GET_CAMERA_SETTINS = 0;
	public final static int GET_WIFI_SETTINGS = 1;
	public final static int GET_CRYPTOKEY = 12;
	public final static int GET_ENCTYPE = 13;
	public final static int GET_FILE_LIST = 3;
	public final static int GET_BATTERY_STATUS = 20;
	public final static int GET_CARD_STATUS = 5;
	public final static int GET_EXPOSURE = 24;
	public final static int GET_REC_STATUS = 4;
	public final static int GET_VOLUME = 16;
	public final static int GET_MJPEG_STATUS_MODE = 28;
	
	public final static int SET_WIFI_SETTINGS = 6;
	public final static int SET_RES_MODE = 7;
	public final static int SET_CRYPTOKEY = 14;
	public final static int SET_VOLUME = 17;
	
	public final static int TIME_SETTINGS = 15;
	
	public final static int REC_START = 8;
	public final static int REC_STOP = 9;
	public final static int REC_RESTART = 10;
	public final static int TAKE_PICTURE = 11;
	
	public final static int RESET_WIFI_SETTING = 18;
	public final static int CHECK_CONECTED = 19;
	public final static int FORMAT = 21;
	
	
	public final static int SET_TIMELAPES = 27;
	public final static int SET_G_SENSOR = 23;
	public final static int SET_EXPOSURE = 25;
	
	
	
	
	
	public enum EFFECTS {
        ACTIVITY_EFFECTS_BACK, ACTIVITY_EFFECTS_NEXT, ACTIVITY_EFFECTS_ROTATE,
        ACTIVITY_EFFECTS_ZOOM, ACTIVITY_EFFECTS_ALPHA,
      }
	
	/**
	 * Switches activities and finishes the current one by delegating with isFinish set to true.
	 */
	public static void changeUi(Activity activity, Context context, Class<?> targetClass, EFFECTS e){
		changeUi(activity, context, targetClass, e, true);
 	}
	
	/**
	 * Starts targetClass from context, optionally finishes activity, and only then sets the
	 * transition, because overridePendingTransition applies to the startActivity or finish call
	 * that just ran.
	 */
	public static void changeUi(Activity activity, Context context, Class<?> targetClass, EFFECTS e, boolean isFinish){
		Intent itt = new Intent();
		itt.setClass(context, targetClass);
	    activity.startActivity(itt);    	
		if(isFinish) activity.finish();     
		setChangeEffects(activity, e);
 	}
	
	/**
	 * Maps each effect to an enter/exit animation pair. ACTIVITY_EFFECTS_ALPHA and a null effect
	 * both fall to the final branch and fade.
	 */
	public static void setChangeEffects(Activity activity,  EFFECTS e) {
        if ( e == EFFECTS.ACTIVITY_EFFECTS_BACK ) {
            activity.overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
          } else if ( e == EFFECTS.ACTIVITY_EFFECTS_NEXT ) {
        	activity.overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
          } else if ( e == EFFECTS.ACTIVITY_EFFECTS_ROTATE ) {
        	activity.overridePendingTransition(R.anim.rotate_in,R.anim.rotate_out);
          } else if ( e == EFFECTS.ACTIVITY_EFFECTS_ZOOM ) {
        	activity.overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
          }  else {
        	activity.overridePendingTransition(R.anim.alpha_in,R.anim.alpha_out);   
          }
    }
	
	// returns true when the active network is not wifi
	public static boolean checkWifi(Context ct) { 
		// Reading the active network needs the ACCESS_NETWORK_STATE permission.
		ConnectivityManager mConnectivity = (ConnectivityManager)ct.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo info = mConnectivity.getActiveNetworkInfo(); 
		if (info == null) { 
			return true; //no active network 
		}else{ 
			int netType = info.getType();
			if (netType == ConnectivityManager.TYPE_WIFI) {
				return false; //active network is wifi 
			} else{
				return true; //not connected to wifi
			}
		}
	} 
	
	/**
	 * Returns null when DHCP reports no gateway (0).
	 */
	public static String getGateway(Context ct) {
		WifiManager mWifiManager = (WifiManager) ct.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo mDhcpInfo = mWifiManager.getDhcpInfo();
		String gateWay = null;
		if(mDhcpInfo.gateway != 0) {
			gateWay = (mDhcpInfo.gateway & 0xFF) + "." + ((mDhcpInfo.gateway >> 8) & 0xFF) + 
			"." + ((mDhcpInfo.gateway >> 16) & 0xFF) + "." + ((mDhcpInfo.gateway >> 24) & 0xFF);
		}
		
		return gateWay;
	}
	
}
