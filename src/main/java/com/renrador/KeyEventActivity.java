/*
 * Base activity for the app's screens: onCreate fills the shared fields (activity, context, the
 * application's MyData and a Velbetor_UI) and fixes the screen-height scaling. The timed onCreate
 * variant disables every view under the main layout, then re-enables it after a delay. Back must
 * be pressed twice before the app saves its preferences and ends the process.
 */
package com.renrador;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

public class KeyEventActivity extends Activity {
	/**
	 * Message codes for uiHandler: UI_CLOSE disables the views and UI_START enables them again.
	 */
	public static final int UI_CLOSE=0, UI_START=1;
	public MyData my;
	public Velbetor_UI ui;
	public Activity activity;
	public Context context;
	/**
	 * A non-zero value means the next Back press shows a toast instead of exiting.
	 */
	public int isFinish=1;

//-----------------for each display action--------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
		context = this;
		// The application object must be a MyData, or this cast throws.
		my = (MyData)getApplicationContext();
		ui=my.setVelbetorUI(activity,context);

		// A known real height replaces the UI height, and the area and vertical scale are derived
		// from it again; if SOURCE_IMAGE_HEIGHT were 1280 and realHeight 1920, scaleH would be
		// 1.5, and the double cast stops integer division.
		if(my.realHeight>0){
			ui.screenHeight=my.realHeight;
			ui.screenWxH=ui.screenWidth*ui.screenHeight;
			ui.scaleH=ui.screenHeight/(double)ui.SOURCE_IMAGE_HEIGHT;
		}
  }

	/**
	 * time is in milliseconds: views are disabled at once and re-enabled after time; with time 0
	 * no message is sent.
	 */
	protected void onCreate(Bundle savedInstanceState,final int time) {
		onCreate(savedInstanceState);

		if(time>0)
	    	uiHandler.sendEmptyMessage(UI_CLOSE);

  		// The wait runs on a background thread so the main thread is not blocked; uiHandler brings
  		// the result back to the main thread.
  		new Thread(){

			@Override public void run() {
				super.run();

		        // An interrupt only ends the wait early, and UI_START is still sent.
		        try { Thread.sleep(time); } catch (InterruptedException e) { }
				if(time>0)
		        	uiHandler.sendEmptyMessage(UI_START);
			}
		  }.start();

  }

//---------------------------------------------------
	public void showAlertDialog(String Msg){
		// Message font size is 60 scaled by ui.scaleFont; the only button closes the dialog.
		Unity.createAlertDialog(
			context
			,getString(R.string.warning),Msg,(int)(ui.scaleFont*60)
			,getString(R.string.confirm),"","",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			},null,null);
	}

	public void showAlertDialog(String Msg,DialogInterface.OnClickListener listener){
		Unity.createAlertDialog(context,getString(R.string.warning),Msg,(int)(ui.scaleFont*60),getString(R.string.confirm),"","",listener,null,null);
	}

//---------------------------------------------------
	@Override
	protected void onDestroy() {
		// ui can be null if onCreate did not get as far as creating it.
		if(ui!=null){
			ui.recycleBitmap(0);
		}

		super.onDestroy();
	}
	
//-----------------for Back & Home key--------------------------
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The first Back press only warns and consumes the event; a later press saves the
			// preferences and ends the process.
			if(keyCode== KeyEvent.KEYCODE_BACK) {
				if(isFinish!=0){
					isFinish=0;
					Toast.makeText(this, "Press again to exit !", Toast.LENGTH_SHORT).show();
					return true;
				}
		
				// Preferences are saved first because System.exit ends the process right after
				// finish.
				my.savePref(this);
				finish();
				System.exit(0);
			}else if(keyCode== KeyEvent.KEYCODE_HOME) {
				my.savePref(this);
				finish();
				System.exit(0);
			}
			
		return super.onKeyDown(keyCode, event);
	}

//---------------for each display action--------------------------
	private Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// UI_CLOSE disables the views and any other message code enables them.
			setViewEnabled(activity.findViewById(R.id.mainlayout), (msg.what==UI_CLOSE ? false : true));
		}

		// Recurses through all descendants of the view; the root view's own enabled state is left
		// unchanged.
		private void setViewEnabled(View view,boolean enabled){

			if(view!=null&&view instanceof ViewGroup){
                for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                    final View child = ((ViewGroup) view).getChildAt(i);      
                    if (child != null) {
						child.setEnabled(enabled);
						setViewEnabled(child,enabled);
                    }
                }
			}
		}
	};

	}
