/*
 * Drives the live-preview and recording screen for a network camera: it lays out the screen, shows
 * the MJPEG stream in the middle area, and offers buttons for recording, playback, camera mode and
 * reconnecting. Client callbacks and UI events post integer codes to a single Handler, which
 * updates views on the thread that created it. changeUI sets the coarse connected or disconnected
 * layout and then always posts handler_RecordStatus, which adjusts the buttons for recording, idle
 * and unsupported-stream states and attaches the stream view. isRecord, isPause and setMjpegSource
 * are shared by the handler, the callbacks, the sensor listener and the lifecycle methods. An
 * accelerometer listener moves the refresh area or recording badge to match how the device is
 * held.
 */
package com.renrador;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renrador.mjpeg.MjpegInputStream;
import com.renrador.mjpeg.MjpegView;
import com.renrador.tool.MyClientCallback;
import com.renrador.tool.MyHttpClientCallback;
import com.renrador.tool.MyUnity;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import velbetor.lib.MyLogger;
import velbetor.lib.Velbetor_UI;

public class A2_PreviewAndRecordModeActivity extends KeyEventActivity{
	private static final boolean isDebug = true;
	private static final String TAG = "A2";
	/**
	 * Message codes for handler.what; each code selects one case in handleMessage, so the values
	 * must stay distinct.
	 */
	private static final int handler_RecordStatus = 0;
	private static final int handler_setRecordText = 1;
	private static final int handler_RecordStopStatus = 2;
	private static final int handler_refresh = 3;
	private static final int handler_setCamModeUi = 4;
	private static final int handler_RecCountdownAnimation = 5;
	private static final int handler_RecordEnable = 6;
	private static final int handler_MJpegTimeout = 7;
	
	//####### Layout  #######//
	private FrameLayout bottomLayout;
	private ImageView iv_record, iv_playback, iv_playback2, iv_cameraMode, iv_refresh, iv_record_text;
	private FrameLayout mainLayout, topLayout, middleLayout, otherLayout;
	private FrameLayout fl_refresh, fl_record_time, batteryLayout, spaceLayout;
	private SensorManager sm;
	private PopupWindow modePopupWindow;
	private AnimationSet animation_alpha;
	private TextView tv_countdown;
	//####### Sensor #######//
	private int defaultRotation;
	/**
	 * isRecord is true while the camera reports recording; isPause makes the next onResume start a
	 * reconnect through fl_refresh.
	 */
	private boolean isRecord = false, isPause = false;
	//Height
	private int topLayoutHeight = 195, middleLayoutHeight = 1390, bottomLayoutHeight = 590, orig_degrees = -1, orig_top = -1;
	//Callback
	private MyHttpClientCallback myHttpClientCallback;
	private MyClientCallback myClientCallback;
	//Mjpeg
	private MjpegView mv = null;
	private MjpegView.TimeoutInterface mvTimeoutInterface;
	/**
	 * Static, so every instance passes the same origin (0, 0) to the stream view's setDisplayInit.
	 */
	private static int mjpegInitX=0, mjpegInitY=0;
	//CameraMode
	private Drawable[] d_cameraMode = new Drawable[CAMERA_MODE_BTN_BIG_ICON.length];
	/**
	 * setMjpegSource is true only while mv is attached to middleLayout with a source set; each
	 * place that detaches mv clears it so the next status pass attaches it again.
	 */
	private boolean recordTimerStart = true, checkCard_flag = true, setMjpegSource=false;
	/**
	 * start_time is back-dated by diff_time when recording is reported, so the elapsed time
	 * continues from diff_time.
	 */
	private long start_time=0, diff_time=0;
	private static final int PERIOD = 6000;
	private final SimpleDateFormat SDF = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
	
	
	
	/**
	 * Central dispatcher: callbacks and listeners post codes here rather than touching views
	 * directly.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {                        
                case handler_RecordStatus: 
                	MyLogger.log("handler record: "+isRecord+" network: "+my.noNetwork+" my.connected: "+my.connected);
                	//###### NotVideoMode #####//
                	if(my.mjpeg_status_mode!=null&&my.mjpeg_status_mode.equals("NotVideomode")){
                		// Stream status NotVideomode means no preview: the stream is stopped and
                		// detached, its timeout hook removed, and isPause set so a later onResume
                		// triggers a reconnect.
                		if(mv!=null){
                			mv.stopPlayback();
        	         		mv.surfaceDestroyed(mv.getHolder());
        	         		middleLayout.removeView(mv);
        	         		setMjpegSource = false;
        	         		isPause = true;
        	         		mv.setTimeoutInterface(null);
        	         	}
                		iv_playback.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.resolution_btn_play));
                		iv_cameraMode.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.resolution_btn_set));
    					iv_playback.setEnabled(true);
    					iv_cameraMode.setEnabled(true);
                		iv_record_text.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.record_nosupport));
        				iv_record_text.setVisibility(View.VISIBLE);
                		iv_record.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.record_rec1));
                		fl_record_time.setVisibility(View.GONE);
                	} else if(isRecord){ //###### In Record Process #####//
	        			// While recording, playback and camera mode are greyed out and disabled,
	        			// the refresh control is hidden, and the recording badge is shown.
	        			iv_playback.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.resolution_btn_play2));
	    				iv_cameraMode.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.resolution_btn_set2));
	    				iv_playback.setEnabled(false);
	    				iv_cameraMode.setEnabled(false);
	    				iv_refresh.setVisibility(View.GONE);
	    				iv_refresh.setEnabled(false);
	    				fl_refresh.setEnabled(false);
	    				fl_record_time.setVisibility(View.VISIBLE);
	    				// mv is removed first so it is never added twice; it only gets a new
	    				// source and is re-added when the stream mode reads Videomode.
	    				if(!setMjpegSource){
	    					middleLayout.removeView(mv);
	        				if(my.mjpeg_status_mode.equals("Videomode")){
	        					mv.setSource(MjpegInputStream.read(my.mJpegUrl));
	        					ui.ViewAddToFrameLayout(middleLayout, mv, 0, 0, 0, 0, Gravity.TOP, 0, 0, 0, 0, Velbetor_UI.defaultWH.DEFAULT_FPW_FPH);
	        					setMjpegSource = true;
	        				}
	    				}
	    			} else {
	    				fl_record_time.setVisibility(View.GONE);
	    				// Idle and connected: buttons are re-enabled, the stream is attached if
	    				// needed, and refresh is disabled because a live stream is shown.
	    				if(!my.noNetwork&&my.connected){
	    					MyLogger.log("record status: reset mjpeg");
	    					iv_playback.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.resolution_btn_play));
	    					iv_cameraMode.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.resolution_btn_set));
	    					iv_playback.setEnabled(true);
	    					iv_cameraMode.setEnabled(true);
	    					if(!setMjpegSource){
	    						middleLayout.removeView(mv);
		        				if(my.mjpeg_status_mode.equals("Videomode")){
		        					mv.setSource(MjpegInputStream.read(my.mJpegUrl));
		        					ui.ViewAddToFrameLayout(middleLayout, mv, 0, 0, 0, 0, Gravity.TOP, 0, 0, 0, 0, Velbetor_UI.defaultWH.DEFAULT_FPW_FPH);
		        					setMjpegSource = true;
		        				}
	    					}
		    				iv_refresh.setEnabled(false);
	    					fl_refresh.setEnabled(false);
	    					// -1 never equals a computed angle (0, 90 or 270), so the next
	    					// accelerometer event re-runs the layout of the refresh area.
	    					orig_degrees = -1;
	    				} else {
	    					// Idle and not connected: playback stays usable, the no-camera notice
	    					// shows, and refresh is enabled so the user can reconnect.
	    					iv_playback.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.resolution_btn_play));
		    				iv_playback.setEnabled(true);
	    					iv_record_text.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.record_nocam));
	        				iv_record_text.setVisibility(View.VISIBLE);
		    				iv_refresh.setEnabled(true);
	    					fl_refresh.setEnabled(true);
	    				}
    				}
                    break;
                case handler_RecordStopStatus:
                	// A zero start time means no recording time is in progress. The
                	// preferences are saved afterwards.
                	my.recStartTime	=0;
                	my.savePref(context);
                    break;
                case handler_refresh:
                	MyLogger.log("handler refresh");
                	changeUI();
                    break;
                case handler_setCamModeUi:
                	MyLogger.log("msg.arg1: "+msg.arg1);
                	// A mode change confirmed by the camera closes the mode popup if it is still
                	// open, then rebuilds the UI.
                	if(modePopupWindow!=null&&modePopupWindow.isShowing()) cam_mode_popupWin(false);
                	changeUI();
                    break;
                case handler_RecCountdownAnimation: //#### animation ####
                	// arg2 selects the step: 0 hides the countdown, 1 shows it, 2 writes arg1 as
                	// text and restarts the fade animation.
                	switch(msg.arg2) {
	            		case 0: tv_countdown.setVisibility(View.GONE); break;
	            		case 1: tv_countdown.setVisibility(View.VISIBLE); break;
	            		case 2: 
	            			tv_countdown.setText(""+msg.arg1);
	            			tv_countdown.clearAnimation();
	            			tv_countdown.startAnimation(animation_alpha); 
	            			break;
	            	}
                	break;
                case handler_RecordEnable:
                	// arg1 of 0 disables the record button and also clears isRecord; any other
                	// value enables it. Example: setRecordEnable(true) posts arg1 = 1.
                	boolean enable=msg.arg1==0?false:true;
                	iv_record.setEnabled(enable);
					iv_record.setBackgroundDrawable(ui.readBitmapDrawableForWR(enable?R.drawable.record_rec1:R.drawable.record_rec2));
					if(!enable) isRecord=false;
                	break;
                case handler_MJpegTimeout:
                	MyLogger.log("mjpeg timeout");
          			// Stream timeout: the connection is marked lost, the mode becomes
          			// MODE_REFRESH, and the stream is stopped and detached before the client is
          			// reopened.
          			my.connected=false;
               		my.currentMode = MyUnity.MODE_REFRESH;
          			mv.stopPlayback();
          		  	SystemClock.sleep(200);
          		  	if(mv!=null){	        	
        	        	middleLayout.removeView(mv);
        	        	setMjpegSource = false;
        	        }
          			my.client.open(context);
                	break;
            }
        }
	};//END_Handler
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Velbetor_UI.setFullScreen(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); setContentView(R.layout.main);
		// Without a client this screen cannot work, so it switches to the login screen and returns
		// before any layout is built.
		if(my.client==null) {
			MyUnity.changeUi(activity, context, A1_LoginActivity.class, MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
			my.currentMode = MyUnity.MODE_NOTHING;
			return;
		} else {
			// Returning from the settings screen sets the mode back to preview and marks isPause,
			// so onResume reconnects.
			if(my.currentMode==MyUnity.MODE_SETTING) {my.currentMode=MyUnity.MODE_PREVIEW; isPause=true;}
		}
		MyLogger.log("currentResMode: "+my.currentResMode);
		//######## Load camera mode button icons #########//
		for (int i = 0; i < d_cameraMode.length; i++)   d_cameraMode[i] = ui.readBitmapDrawableForWR(CAMERA_MODE_BTN_BIG_ICON[i]);
		// With UTC, an elapsed millisecond count formatted as HH:mm:ss is not shifted by the local
		// offset; for example, 65000 formats as 00:01:05.
		SDF.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		//################# LAYOUT SETTING ######################//
		mainLayout = ui.getFrameLayoutFromID(R.id.mainlayout, R.drawable.resolution_bg);
		topLayout = ui.createFrameLayout(mainLayout, 0, ui.SOURCE_IMAGE_WIDTH, topLayoutHeight, Gravity.TOP, 0, 0, 0, 0);
		middleLayout = ui.createFrameLayout(mainLayout, 0, ui.SOURCE_IMAGE_WIDTH, middleLayoutHeight, Gravity.TOP, 0, topLayoutHeight, 0, 0);
		middleLayout.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.record_bg_middle));
		bottomLayout = ui.createFrameLayout(mainLayout, 0, ui.SOURCE_IMAGE_WIDTH, bottomLayoutHeight, Gravity.BOTTOM, 0, 0, 0, 0);
		otherLayout = ui.createFrameLayout(mainLayout, 0, ui.SOURCE_IMAGE_WIDTH, ui.SOURCE_IMAGE_HEIGHT, Gravity.CENTER, 0, 0, 0, 0);
  		otherLayout.setBackgroundColor(Color.TRANSPARENT);
  		fl_record_time = ui.createFrameLayout(mainLayout, 0, 90, 90, Gravity.TOP|Gravity.RIGHT, 0, 50, 20, 0);
  		ui.createImageView(fl_record_time, 0, R.drawable.recording, 0, 0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null);
		//#######################################################//
  		mv = new MjpegView(this); 
  		// The stream area spans the screen width and the middle layout height, converted with
  		// ui.scaleH.
  		mv.setDisplayInit(mjpegInitX, mjpegInitY, ui.screenWidth, (int) (middleLayoutHeight*ui.scaleH));
  		mv.setDisplayMode(MjpegView.SIZE_BEST_FIT);
  		Bitmap bm = ui.readBitmapForWR(R.drawable.preview);
  		// Both sides are scaled by ui.scaleW so the preview placeholder keeps its aspect ratio.
  		bm = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth()*ui.scaleW), (int)(bm.getHeight()*ui.scaleW), true);
	    mv.setRefreshBitmap(bm, (int)(120.0*ui.scaleH));
	    mv.setBackgroundBitmap(ui.readBitmapForWR(R.drawable.record_bg_middle));
	    // The stream view reports timeouts from its own context; posting handler_MJpegTimeout
	    // moves the recovery onto the handler.
	    mvTimeoutInterface = new MjpegView.TimeoutInterface() {
			
			@Override
			public void timeout() {
				handler.sendEmptyMessage(handler_MJpegTimeout);
			}
		};
	    mv.setTimeoutInterface(mvTimeoutInterface);
  		//####################### INITIAL SETTING ###########################//
  		iv_record_text = ui.createImageView(middleLayout, 0, R.drawable.record_box, 0, 0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null);
  		BitmapFactory.Options opts = ui.getImageWH(R.drawable.preview, false);
  		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyLogger.log("refresh: "+isRecord);
				// Shows the waiting dialog, then reopens the client after a 200 ms pause. When not
				// recording, the mode is first set to MODE_REFRESH.
				myHttpClientCallback.callback.SendDialog(true); 
				if(isRecord) {
					SystemClock.sleep(200);
					my.client.open(A2_PreviewAndRecordModeActivity.this.context);
				} else {
					my.currentMode = MyUnity.MODE_REFRESH;
					SystemClock.sleep(200);
					my.client.open(A2_PreviewAndRecordModeActivity.this.context);
				}
			}
		};
  		iv_refresh = ui.createImageView(middleLayout, 1, R.drawable.preview, 0, 0, 0, 0, Gravity.RIGHT|Gravity.TOP, 0, 0, 0, 0, onClickListener);
		fl_refresh = ui.createFrameLayout(0);
		fl_refresh.setOnClickListener(onClickListener);
		// fl_refresh is a larger invisible touch target sharing the refresh listener: the preview
		// icon plus 150 units per axis, placed below the top layout.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)((opts.outWidth+150)*ui.scaleW), (int)((opts.outHeight+150)*ui.scaleW));
		params.gravity = Gravity.RIGHT|Gravity.TOP;
		params.topMargin = (int)((topLayoutHeight+230)*ui.scaleH);
		addContentView(fl_refresh, params);
		
		iv_playback = ui.createImageView(bottomLayout, 0, R.drawable.resolution_btn_play, R.drawable.resolution_btn_play2, 0, 0, 0, Gravity.BOTTOM|Gravity.LEFT, 60, 0, 0, 60, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Playback is ignored while recording, so the camera is never left recording when
				// this screen is left.
				if(!isRecord){
					MyUnity.changeUi(activity, context, A3_PlaybackModeActivity.class, MyUnity.EFFECTS.ACTIVITY_EFFECTS_NEXT);
					my.currentMode = MyUnity.MODE_PLAYBACK;
				}
			}});
		
		// Second playback button, centred; changeUI shows it only in the disconnected layout,
		// where the left one is hidden.
		iv_playback2 = ui.createImageView(bottomLayout, 0, R.drawable.resolution_btn_play, R.drawable.resolution_btn_play2, 0, 0, 0, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0, 0, 60, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isRecord){
					MyUnity.changeUi(activity, context, A3_PlaybackModeActivity.class, MyUnity.EFFECTS.ACTIVITY_EFFECTS_NEXT);
					my.currentMode = MyUnity.MODE_PLAYBACK;
				}
			}});		iv_playback2.setVisibility(View.GONE);
		
		opts = ui.getImageWH(R.drawable.record_rec1, false);
  		iv_record = ui.createImageView(bottomLayout, 0, R.drawable.record_rec1, R.drawable.record_rec2, 0, 0, 1, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0, 0, 60, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stopping: isRecord is cleared at once, preview mode is requested, and
				// handler_RecordStopStatus clears and saves recStartTime.
				if(isRecord) {
					my.currentMode = MyUnity.MODE_REC;
					isRecord = false;
					my.client.sendPreviewMode(true);
					handler.sendEmptyMessage(handler_RecordStopStatus);
				} else {
					// Starting only sends the request; isRecord becomes true later through
					// setRecordStatus when the camera answers.
					my.client.sendRecordMode(true);
					my.recStartTime	=0;
				}
			}});
  		iv_cameraMode = ui.createImageView(bottomLayout, 0, R.drawable.resolution_btn_set, R.drawable.resolution_btn_set2, 0, 0, 0, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0, -(opts.outWidth+100), 60, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mode changes are refused while recording; otherwise the waiting dialog is shown
				// and a switch from preview to setting mode is requested.
				if(isRecord){
					new AlertDialog.Builder(context).setTitle(context.getString(R.string.warning))
	       			.setMessage(context.getString(R.string.pls_stop_record))
	       			.setCancelable(false).setNeutralButton(context.getString(R.string.ok), null).show();
				} else {
					myHttpClientCallback.callback.SendDialog(true);
					myHttpClientCallback.callback.changeMode(MyUnity.MODE_PREVIEW, MyUnity.MODE_SETTING);
				}
			}});
  		opts = ui.getImageWH(R.drawable.battery_box, false);
  		batteryLayout = ui.createFrameLayout(bottomLayout, 0, opts.outWidth, opts.outHeight, Gravity.BOTTOM|Gravity.RIGHT, 0, 0, 150, 50);
  		opts = ui.getImageWH(R.drawable.sdcard_sd, false);
  		spaceLayout = ui.createFrameLayout(bottomLayout, 0, opts.outWidth, opts.outHeight, Gravity.BOTTOM|Gravity.RIGHT, 0, 0, 220, 50);
  		// Positions the storage indicator relative to the battery box; changeUI hides both in
  		// either layout.
  		ui.relativeView(spaceLayout, batteryLayout, 0, 0, 30, 0);
		// Restores the recording state from the mode held at creation, before the callbacks report
		// the real status.
		isRecord = my.currentMode==MyUnity.MODE_REC;
		//###### Connect HttpClient ######//
		myHttpClientCallback = new MyHttpClientCallback(this, this, my);
		myHttpClientCallback.SetPreviewFunc(new MyHttpClientCallback.SetPreview(){
			//####### Initial Callback #########
			public void setRecordStatus(boolean status) { 
				// Camera-reported recording state: the UI is rebuilt, and the timer is back-dated
				// when recording. When not recording, the start time is cleared and the current
				// mode is queried again.
				isRecord = status; 
				MyLogger.log("setRecordStatus: "+isRecord);
				changeUI();
				if(isRecord) start_time=System.currentTimeMillis()-diff_time;
				else {
					handler.sendEmptyMessage(handler_RecordStopStatus);
					my.client.getCurrentMode(false);
				}
				recordTimerStart = false;
			}
			public void setRecordStopStatus(){ handler.sendEmptyMessage(handler_RecordStopStatus); }
			public void setRecordTimerStart() { recordTimerStart = true; }
			public void setRecordEnable(boolean enable) {
				MyLogger.log("set record enable: "+enable);
				// Encodes the flag as arg1 (1 or 0) for the handler_RecordEnable case.
				handler.sendMessage(Message.obtain(handler, handler_RecordEnable, enable?1:0, 0));
			}
			public void setCardFree(int value) {}
			public void setCardStatus(boolean status){  }
			public void refresh(int value) {
				MyLogger.log("callback refresh: "+value);
				// A refresh result counts as recording only when the reported value equals
				// MODE_REC.
				isRecord = value==MyUnity.MODE_REC;
				handler.sendEmptyMessage(handler_refresh);
			}
			@Override
			public void setRecModeAndTimer(int ResMode, int RecordTimer) { 
				MyLogger.log("set rec mode and timer");
				my.currentResMode = ResMode;
				// The resolution mode is stored at once; the handler receives it as arg1 and the
				// record timer as arg2.
				handler.sendMessage(handler.obtainMessage(handler_setCamModeUi, ResMode, RecordTimer));
			}
			// Routes a connection-status callback through the refresh listener, as if the user had
			// tapped the refresh area.
			public void connectStatus() { fl_refresh.performClick(); }
		});
		myHttpClientCallback.setBatteryObject(batteryLayout);
		my.client.setCallback(myHttpClientCallback.callback);
		//######## SET UI #########//
  		changeUI();
  		
  		//################ Sensor ###################//
  		createSensor();
	}//END onCreate
	//########## SET UI ############//
	private void changeUI() {
		MyLogger.log("noNetwork: "+my.noNetwork+" isRecord: "+isRecord);
		// No network or no connection: the stream is detached if attached, the disconnect
		// background and refresh icon show, and only the centred playback button stays visible.
		if(my.noNetwork||!my.connected){
			if(setMjpegSource) {middleLayout.removeView(mv); setMjpegSource=false;}
			mainLayout.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.disconnect_bg));
			iv_refresh.setVisibility(View.VISIBLE);
			iv_refresh.setEnabled(true);
			iv_record_text.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.record_nocam));
			iv_record_text.setVisibility(View.VISIBLE);
			iv_cameraMode.setVisibility(View.GONE);
			iv_playback.setVisibility(View.GONE);
			iv_playback2.setVisibility(View.VISIBLE);
			iv_record.setVisibility(View.GONE);
			fl_refresh.setVisibility(View.GONE);
			fl_record_time.setVisibility(View.GONE);
			batteryLayout.setVisibility(View.GONE);
			spaceLayout.setVisibility(View.GONE);
		} else {
			mainLayout.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.resolution_bg));
			fl_refresh.setVisibility(View.VISIBLE);
			iv_record_text.setVisibility(View.GONE);
			iv_playback.setVisibility(View.VISIBLE);
			iv_playback2.setVisibility(View.GONE);
			iv_cameraMode.setVisibility(View.VISIBLE);
			iv_record.setVisibility(View.VISIBLE);
			batteryLayout.setVisibility(View.GONE);
			spaceLayout.setVisibility(View.GONE);
			// The recording badge is only forced visible here; hiding it is left to the
			// handler_RecordStatus pass.
			if(isRecord) fl_record_time.setVisibility(View.VISIBLE);
		}
		// Always ends with a status pass, so the handler can refine button states after these
		// visibility changes.
		handler.sendEmptyMessage(handler_RecordStatus);
	}
	
	//############# CAMERA MODE ####################//
	private static int[] CAMERA_MODE_BTN_BIG_ICON = { R.drawable.resolution_btn_1080_big, R.drawable.resolution_btn_720_big, R.drawable.resolution_btn_720_big, R.drawable.resolution_btn_pic_big,
		R.drawable.resolution_btn_set};
	/**
	 * These arrays are indexed by resolution mode (0, 1, 2) and by the pictures' order; a trailing
	 * 0 entry means no small icon.
	 */
	private static int[] CAMERA_MODE_SMALL_ICON = { R.drawable.resolution_btn_1080_gray, R.drawable.resolution_btn_720_gray, R.drawable.resolution_btn_720_gray, R.drawable.resolution_btn_pic_gray,
		0};
	private static int[] CAMERA_MODE_SMALL_LIGHT_ICON = { R.drawable.resolution_btn_1080, R.drawable.resolution_btn_720, R.drawable.resolution_btn_720, R.drawable.resolution_btn_pic,
		0};
	//############# CAMERA MODE CHANGE #################//
	private FrameLayout modeLayout = null;
	private ImageView res1080p = null, res720p = null, resPicture = null;
	
	/**
	 * Empties and detaches the popup's layout and drops the three buttons, so the next open
	 * rebuilds them with the current mode's icons.
	 */
	private void clearModeView(){
		if(modeLayout != null){
			modeLayout.removeAllViewsInLayout();
			res1080p = null;
			res720p = null;
			resPicture = null;
			otherLayout.removeView(modeLayout);
			modeLayout = null;
		}
	}
	private Drawable getModeSmallIcon(int no) {
		return ui.readBitmapDrawableForWR(CAMERA_MODE_SMALL_ICON[no]);
	}
	private Drawable getModeSmallLightIcon(int no) {
		return ui.readBitmapDrawableForWR(CAMERA_MODE_SMALL_LIGHT_ICON[no]);
	}
	/**
	 * true fades the resolution popup in, building it on first use; false fades it out and then
	 * dismisses and clears it. A new AnimationSet is made for each call.
	 */
	private void cam_mode_popupWin(boolean flag) {
		AnimationSet animation_alpha = new AnimationSet(true);
		if (flag) {
			if(modeLayout == null) {
				BitmapFactory.Options opts = ui.getImageWH(CAMERA_MODE_SMALL_ICON[1], false);
				// Width is one small icon plus 20; height fits four icon heights plus 150; buttons
				// are spaced 50 apart.
				int width=opts.outWidth+20, interval=50, layoutHeight=opts.outHeight*4+150;
				modeLayout = ui.createFrameLayout(0);
				modePopupWindow = ui.createPopupWindow(otherLayout, width, layoutHeight, modeLayout);
		  		modePopupWindow.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.transparent));
		  		modePopupWindow.dismiss();
		  		View.OnClickListener onclick = new View.OnClickListener() {
					public void onClick(View v) {
						// 1080 and 720 only change the highlight and send the mode; the popup is
						// closed later when the camera confirms via setRecModeAndTimer.
						if(v == res1080p) {
							res1080p.setBackgroundDrawable(getModeSmallLightIcon(0));
							res720p.setBackgroundDrawable(getModeSmallIcon(1));
							resPicture.setBackgroundDrawable(getModeSmallIcon(2));
							setResMode(0);
						}
						else if (v == res720p) {
							res1080p.setBackgroundDrawable(getModeSmallIcon(0));
							res720p.setBackgroundDrawable(getModeSmallLightIcon(1));
							resPicture.setBackgroundDrawable(getModeSmallIcon(2));
							setResMode(1);
						}
						else if(v == resPicture){
							res1080p.setBackgroundDrawable(getModeSmallIcon(0));
							res720p.setBackgroundDrawable(getModeSmallIcon(1));
							resPicture.setBackgroundDrawable(getModeSmallLightIcon(2));
							// The picture option is applied locally: it stores mode 2, updates the
							// big mode icon and closes the popup at once without sending a
							// request.
							my.currentResMode=2;
							iv_cameraMode.setBackgroundDrawable(d_cameraMode[2]);
							cam_mode_popupWin(false);
						}
					}
				};
				// For each button, the light icon goes in the first drawable slot when it matches
				// my.currentResMode, and the grey icon when it does not.
				res1080p = ui.createImageView(modeLayout, 0, my.currentResMode==0?CAMERA_MODE_SMALL_LIGHT_ICON[0]:CAMERA_MODE_SMALL_ICON[0], my.currentResMode==0?CAMERA_MODE_SMALL_ICON[0]:CAMERA_MODE_SMALL_LIGHT_ICON[0],
						0, 0, 0, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0, onclick);
				res720p = ui.createImageView(modeLayout, 0, my.currentResMode==1?CAMERA_MODE_SMALL_LIGHT_ICON[1]:CAMERA_MODE_SMALL_ICON[1], my.currentResMode==1?CAMERA_MODE_SMALL_ICON[1]:CAMERA_MODE_SMALL_LIGHT_ICON[1],
						0, 0, 0, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0, onclick);
				resPicture = ui.createImageView(modeLayout, 0, my.currentResMode==2?CAMERA_MODE_SMALL_LIGHT_ICON[2]:CAMERA_MODE_SMALL_ICON[2], my.currentResMode==2?CAMERA_MODE_SMALL_ICON[2]:CAMERA_MODE_SMALL_LIGHT_ICON[2],
						0, 0, 0, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0, onclick);
				
				// Stacks the buttons: the picture button sits above 720, and 720 above 1080, each
				// 50 apart.
				ui.relativeView(resPicture, res720p, 0, interval, 0, 0);
				ui.relativeView(res720p, res1080p, 0, interval, 0, 0);
			}
			// The button for the active mode is disabled, so choosing it again does nothing.
			res1080p.setEnabled(my.currentResMode!=0);
			res720p.setEnabled(my.currentResMode!=1);
			resPicture.setEnabled(my.currentResMode!=2);
			AlphaAnimation alpha = new AlphaAnimation(0, 1);
			alpha.setDuration(500);
			animation_alpha.reset();
			animation_alpha.addAnimation(alpha);
			animation_alpha.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					res1080p.setVisibility(View.VISIBLE);
					res720p.setVisibility(View.VISIBLE);
					resPicture.setVisibility(View.VISIBLE);
				}
				public void onAnimationRepeat(Animation animation) { }
				public void onAnimationEnd(Animation animation) {
					modeLayout.clearAnimation();
				}
			});
			// Placed 50 by 400 scaled units from the bottom-right of otherLayout; the fade-in then
			// runs on its content.
			modePopupWindow.showAtLocation(otherLayout, Gravity.BOTTOM|Gravity.RIGHT, (int)(50*ui.scaleW), (int)(400*ui.scaleH));
			modeLayout.startAnimation(animation_alpha);
		} else {
			AlphaAnimation alpha = new AlphaAnimation(1, 0);
			alpha.setDuration(500);
			animation_alpha.reset();
			animation_alpha.addAnimation(alpha);
			animation_alpha.setAnimationListener(new Animation.AnimationListener() {
				// run_f makes the dismissal run only after the fade-out has actually started, and
				// at most once.
				boolean run_f = false;
				public void onAnimationStart(Animation animation) { run_f = true; }
				public void onAnimationRepeat(Animation animation) { }
				public void onAnimationEnd(Animation animation) {
					if(run_f) {
						MyLogger.log("popup window dismiss");
						run_f = false;
						// Dismissal is posted, not done inside the animation callback;
						// clearModeView nulls the fields used here, so it runs last.
						handler.post(new Runnable() {

							@Override
							public void run() {
								res1080p.setVisibility(View.GONE);
								res720p.setVisibility(View.GONE);
								resPicture.setVisibility(View.GONE);
								modeLayout.clearAnimation();
								modePopupWindow.dismiss();
								clearModeView();
							}
						});
					}
				}
			});
			modeLayout.startAnimation(animation_alpha);
		}
		modeLayout.invalidate();
	}
	/**
	 * Stops the stream and waits 200 ms before sending the new resolution mode to the camera.
	 */
	private void setResMode(final int mode){
		mv.stopPlayback();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 
		my.client.sendResMode(mode);
	}
	
	private void createSensor() {
		// When defaultRotation is ROTATION_0, tilt is read from the x axis; otherwise from the y
		// axis.
		boolean isPhone = defaultRotation==Surface.ROTATION_0;
		sm = (SensorManager) context.getSystemService(SENSOR_SERVICE);
		sm.registerListener(new SensorEventListener() {
			float[] values;
			float ax, ay;
			int degrees;
			@Override
			public void onSensorChanged(SensorEvent event) {
				if (Sensor.TYPE_ACCELEROMETER == event.sensor.getType()) { 
					values = event.values;
					ax = values[0];
					ay = values[1];
					if(isPhone) {
						// Beyond ±4 on the axis counts as tilted sideways; for example ax = -6
						// gives 270, ax = 6 gives 90, and ax = 2 gives 0.
						if(ax<-4) degrees = 270;
						else if(ax>4) degrees = 90;
						else degrees = 0;
					}
					else {
						if(Math.abs(ay)>4) {
							if(ay>0) degrees = 90;
							else degrees = 270;
						}
						else degrees = 0;
					}
					// Layout is redone only when the angle or the stream's top offset changes,
					// which avoids work on every sensor event.
					if(orig_degrees!=degrees||orig_top!=mv.top) {
						orig_degrees = degrees; orig_top = mv.top;
						mv.setRotation(degrees);
						// Repositioning needs a network and a non-negative stream top; while
						// recording it moves the badge, otherwise the refresh area.
						if(!my.noNetwork&&orig_top>=0){
							if(isRecord){
								FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fl_record_time.getLayoutParams();
								FrameLayout.LayoutParams params_new = new FrameLayout.LayoutParams(params.width, params.height);
								// The ranges 60–120 and 240–300 match the computed angles 90 and
								// 270; anything else is treated as upright.
								if(degrees>=60&&degrees<=120) {
									params_new.bottomMargin = (int)(330*ui.scaleH);
									params_new.rightMargin = (int)(20*ui.scaleW);
									params_new.gravity = Gravity.BOTTOM|Gravity.RIGHT;
								} else if(degrees>=240&&degrees<=300) {
									params_new.topMargin = (int)(195*ui.scaleH);
									params_new.leftMargin = (int)(20*ui.scaleW);
									params_new.gravity = Gravity.TOP|Gravity.LEFT;
								} else {
									params_new.rightMargin = (int)(20*ui.scaleW);
									params_new.topMargin = (int)(50*ui.scaleH);
									params_new.gravity = Gravity.TOP|Gravity.RIGHT;
								}
								fl_record_time.setLayoutParams(params_new);
							} else {
								FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fl_refresh.getLayoutParams();
								FrameLayout.LayoutParams params_new = new FrameLayout.LayoutParams(params.width, params.height);
								if(degrees>=60&&degrees<=120) {
									params_new.bottomMargin = (int)(bottomLayoutHeight*ui.scaleH);
									// Using mv.top as the side margin keeps the refresh area
									// beside the displayed image after rotation.
									params_new.rightMargin = mv.top;
									params_new.gravity = Gravity.BOTTOM|Gravity.RIGHT;
								} else if(degrees>=240&&degrees<=300) {
									params_new.topMargin = (int)(topLayoutHeight*ui.scaleH);
									params_new.leftMargin = mv.top;
									params_new.gravity = Gravity.TOP|Gravity.LEFT;
								} else {
									params_new.rightMargin = 0;
									params_new.topMargin = (int)(topLayoutHeight*ui.scaleH)+mv.top;
									params_new.gravity = Gravity.TOP|Gravity.RIGHT;
								}
								fl_refresh.setLayoutParams(params_new);
							}
						}
					}
				}
			}
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        }, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	}
	
	protected void onStart() {
		super.onStart();
	}
	protected void onRestart() {
		super.onRestart();
	}
	protected void onResume() {
		// Checking the controller first may switch straight to the remote settings screen.
		if(my.checkIOTController(true)) MyUnity.changeUi(activity, context, A4_3_RemoteSettingActivity.class, MyUnity.EFFECTS.ACTIVITY_EFFECTS_NEXT);
		// isPause is consumed once: with a client and callback holder present it triggers a
		// reconnect, otherwise it returns to login.
		if(isPause) {	
			isPause = false; 
			if(my!=null&&my.client!=null&&myHttpClientCallback!=null) {
				MyLogger.log("resume refresh");
				fl_refresh.performClick();
			}
			else {
				MyUnity.changeUi(activity, context, A1_LoginActivity.class, MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
				my.currentMode = MyUnity.MODE_NOTHING;
			}
		}
		if(my!=null&&my.client!=null){
			// If the stream mode is still unknown it is requested first; otherwise only the record
			// status is requested, and the answers arrive via the callbacks.
			if(my.mjpeg_status_mode==null)  my.client.getSettings(MyUnity.GET_MJPEG_STATUS_MODE, "Camera.Preview.MJPEG.status.mode");
			else  my.client.getRecordStatus();
		}
		super.onResume();
	}
	protected void onStop(){
		// Marks the screen paused and releases the stream and popup, so onResume later reconnects
		// and reattaches the stream.
		isPause=true; 
		super.onStop();
		if(mv!=null){
			mv.stopPlayback();
			middleLayout.removeView(mv);
			setMjpegSource = false;
		}
		if(modePopupWindow!=null&&modePopupWindow.isShowing()) modePopupWindow.dismiss();
	}
	protected void onPause(){
		super.onPause();
	}
	protected void onDestroy(){
		// Only one callback holder is told to release, with the HTTP one checked first.
		if(myHttpClientCallback!=null&&myHttpClientCallback.callback!=null) myHttpClientCallback.callback.onDestroy();
		else if(myClientCallback!=null&&myClientCallback.callback!=null) myClientCallback.callback.onDestroy();
		super.onDestroy();
	}
	//########## END LifeCircle ##############//
}
