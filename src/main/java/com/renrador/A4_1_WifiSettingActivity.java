/*
 * Edits the SSID and password that the camera's access point uses, through the shared my.client.
 * Without a client it sends the user back to login. Otherwise it builds the name and password
 * fields and a save button, and routes the client's replies to a SetSettings callback. onResume
 * asks for the SSID, and the reply fills the fields through setWifiInfo. Save checks the password
 * length against the encryption type and then sends the settings. resetWifiSetting leads the user
 * to the system Wi-Fi screen, and the isResetWifi flag makes the next onResume reopen the client
 * instead of asking for the SSID again.
 */
package com.renrador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renrador.tool.MyClientCallback;
import com.renrador.tool.MyHttpClientCallback;
import com.renrador.tool.MyUnity;
import com.renrador.tool.MyWifiInfo;
import com.renrador.tool.VolumeInfo;

import velbetor.lib.Velbetor_UI;

public class A4_1_WifiSettingActivity extends KeyEventActivity 
{
	private static final String TAG = "A4_1_WifiSettingActivity";
	private MyClientCallback myClientCallback;
	private MyHttpClientCallback myHttpClientCallback;
	private FrameLayout mainLayout, middleLayout;
	/**
	 * Top offset and height, in the ui helper's units, that place the middle layout under the back
	 * button.
	 */
	private int topLayoutHeight = 185, middleLayoutHeight = 1370;
	private int textSize = 85;
	/**
	 * Set just before leaving for the system Wi-Fi settings and cleared in resetCameraSetting, so
	 * it selects the reconnect path in onResume.
	 */
	private boolean isResetWifi = false;
	private LinearLayout ll_passwd;
	private EditText et_name, et_passwd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Velbetor_UI.setFullScreen(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.main);
		
		// A null client means the login screen never built one, so nothing here can talk to the
		// camera.
		if(my.client==null)
		{
			MyUnity.changeUi(activity, context, A1_LoginActivity.class, MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
			my.currentMode=MyUnity.MODE_NOTHING;
		}
		else
		{
			my.currentMode=MyUnity.MODE_SETTING;
			mainLayout = ui.getFrameLayoutFromID(R.id.mainlayout, R.drawable.setup_bg);
			
			// Middle layout
			middleLayout = ui.createFrameLayout(mainLayout, 0, ui.SOURCE_IMAGE_WIDTH, middleLayoutHeight, Gravity.TOP | Gravity.LEFT, 0, topLayoutHeight, 0, 0);
			middleLayout.setBackgroundColor(Color.TRANSPARENT);
				
			// top back btn
			ui.createImageView(mainLayout, 1, R.drawable.top_back1, R.drawable.top_back2, 0, 0,1, Gravity.TOP | Gravity.LEFT, 20, 0, 0, 0, 
					new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							// The mode is set to PREVIEW only after changeUi returns.
							my.currentMode=MyUnity.MODE_NOTHING;
							MyUnity.changeUi(activity, context, A4_SettingModeActivity.class, MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
							my.currentMode=MyUnity.MODE_PREVIEW;
						}
					});
			
			// Wifi Name
			LinearLayout middle_ll = ui.createLinearLayout(middleLayout, LinearLayout.HORIZONTAL, true, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, 140, 280, 0, 0);            
				LinearLayout ll = ui.createLinearLayout(middle_ll, LinearLayout.HORIZONTAL, false, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
				    ui.createTextView(ll, 0, context.getString(R.string.setting_name), textSize, 0, 0, Color.DKGRAY, Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0, 0, 0); 
				    // The field starts from the cached camera info, or empty if there is none yet;
				    // setWifiInfo overwrites it when the reply arrives.
				    et_name = ui.createEditText(ll, 0, my.cameraWifiInfo!=null?my.cameraWifiInfo.getSSID():"", 0, "", 70, 770, 150, Gravity.LEFT | Gravity.CENTER_VERTICAL, 40, 0, 0, 0, 30, 30, false, 0, null);				
				ll_passwd = ui.createLinearLayout(middle_ll, LinearLayout.HORIZONTAL, false, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, 0, 120, 0, 0);
				    ui.createTextView(ll_passwd, 0, context.getString(R.string.setting_passwd), textSize, 0, 0, Color.DKGRAY, Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0, 0, 0);					
				    et_passwd = ui.createEditText(ll_passwd, 0, "", 0, "", 70, 600, 150, Gravity.LEFT | Gravity.CENTER_VERTICAL, 20, 0, 0, 0, 30, 30, false, 0, null);	
			
			// hidden ok button
			ImageView iv_ok = ui.createImageView(middleLayout, 1, R.drawable.confirm_btn, 0,
					0, 0, 0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 220, 110,new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
						
						}
					});	
			// The visible save action is saveLayout below, which borrows this image's size.
			iv_ok.setVisibility(View.GONE);
			
			// save button
			BitmapFactory.Options opts = ui.getImageWH(R.drawable.confirm_btn, false);
			FrameLayout saveLayout = ui.createFrameLayout(middleLayout, 0, opts.outWidth, opts.outHeight, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 110);
			saveLayout.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.setting_refresh1));
			saveLayout.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Stays false unless a recognised type passes its length check. With WEP,
					// "abcde" (5) passes and "abcd" shows error1. With WPA, 7 characters show
					// error2 and 8 pass. Any other type value matches no case and sends nothing,
					// with no message.
					boolean ret = false;
					String name = et_name.getText().toString();
					String passwd = et_passwd.getText().toString();
					
					if(name.length() > 0)
					{
						// my.cameraWifiInfo is filled by setWifiInfo after the SSID request in
						// onResume; until then the type is unknown and nothing is sent.
						switch(my.cameraWifiInfo!=null?my.cameraWifiInfo.getEncType():-1)
						{
							case MyWifiInfo.ENCTYPE_NONE://NONE
							{
								ret = true;
								break;
							}
							case MyWifiInfo.ENCTYPE_WEP://WEP
							{
								if(passwd.length() == 5)
								{
									ret = true;
								}
								else
								{
									// The message uses what 0; arg1 and arg2 hold the title and
									// text ids. A null obj leaves the OK button without a
									// listener, so it only closes the dialog.
									handler.sendMessage(Message.obtain(handler, 0, R.string.warning, R.string.setting_passwd_error1, null));
								}
								break;
							}
							case MyWifiInfo.ENCTYPE_AES://WPA || WPA2
							{
								if(passwd.length() >= 8)
								{
									ret = true;
								}
								else
								{
									handler.sendMessage(Message.obtain(handler, 0, R.string.warning, R.string.setting_passwd_error2, null));
								}
								break;
							}
						}
					}
					else
					{
						handler.sendMessage(Message.obtain(handler, 0, R.string.warning, R.string.setting_name_error, null));
					}
					
					if(ret)
					{
						// Writes the entered values into the cached info object and sends the
						// whole object, so its encryption type comes from the last reply.
						my.cameraWifiInfo.setSSID(name);
						my.cameraWifiInfo.setCryptToKey(passwd);
						
						my.client.sendWifiSettings(my.cameraWifiInfo);
					}
				}
			});
					
			// http client			
			myHttpClientCallback = new MyHttpClientCallback (this, this, my);
			// Of these callbacks, only the first three act on this screen; the rest are empty.
			myHttpClientCallback.SetSettingsFunc(new MyHttpClientCallback.SetSettings()
			{
				@Override
				public void setWifiInfo(MyWifiInfo info) 
				{
					my.cameraWifiInfo = info;
					et_name.setText(info.getSSID());
					et_passwd.setText(info.getCryptToKey());
					// Only the password field is hidden for open networks; its label row stays.
					et_passwd.setVisibility(info.getEncType()==MyWifiInfo.ENCTYPE_NONE?View.GONE:View.VISIBLE);
				}
				
				@Override
				public void resetWifiSetting() 
				{
					// The OK listener goes through msg.obj, so the Wi-Fi reset runs only after the
					// user confirms.
					handler.sendMessage(Message.obtain(handler, 0, R.string.warning, R.string.go_to_wifi_setting, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// The flag is set before leaving, so when the user comes back onResume
							// takes the reconnect path.
							isResetWifi = true;
							
							WifiManager wifiManager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
							// Turns Wi-Fi off and on again, then opens the system Wi-Fi screen so
							// the user can rejoin.
							wifiManager.setWifiEnabled(false);
							wifiManager.setWifiEnabled(true);
							
							startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
						}
					}));
				}
				
				@Override
				public void resetCameraSetting(boolean isConnected) 
				{
					isResetWifi = false;
					if(isConnected)
					{
						// Makes the same SendDialog(false) call that onPause makes, and only when
						// isConnected is true.
						myHttpClientCallback.callback.SendDialog(false);
					}
				}

				@Override
				public void connectStatus() {}
				@Override
				public void configureResult(boolean result) {}
				@Override
				public void reconnect(boolean result) {}
				@Override
				public void setCardFree(int value) {}
				@Override
				public void setBatteryStatus(int status) {}
				@Override
				public void formatStatus(MyData.FORMAT_STATUS status) {}
				@Override
				public void setGsensorStatus(int gSensor) {}
				@Override
				public void setVolume(VolumeInfo volumeInfo) {}
				@Override
				public void setExposure(int exposure) {}
				@Override
				public void setTimelapes(int timelapes) {}
			});                    
			// Replaces the callback the client had on the previous screen, so replies now reach
			// this activity.
			my.client.setCallback(myHttpClientCallback.callback);
		}
	}

	@Override
	protected void onStart()
	{
		// noNetwork is refreshed here because onResume reads it straight after.
		if(my!=null)
			my.noNetwork=MyUnity.checkWifi(context);
		
		super.onStart();
	}

	@Override
	protected void onResume() 
	{	
		// With a network, coming back from Wi-Fi settings calls SendDialog(true) and reopens the
		// client. Otherwise it requests the SSID, whose reply lands in setWifiInfo.
		if(!my.noNetwork)
		{
			if(isResetWifi)
			{
				if(my!=null && my.client!=null && myHttpClientCallback!=null)
				{
					myHttpClientCallback.callback.SendDialog(true);
					my.client.open(context);
				}
			}
			else
			if(!my.noNetwork)
			{
				my.client.getSettings(MyUnity.GET_WIFI_SETTINGS, "Net.WIFI_AP.SSID");
			}
		}
		
		super.onResume();
	}

	@Override
	protected void onPause() 
	{
		if(myHttpClientCallback!=null && myHttpClientCallback.callback!=null)
			myHttpClientCallback.callback.SendDialog(false);

		super.onPause();
	}

	@Override
	protected void onDestroy() 
	{
		if(myHttpClientCallback!=null && myHttpClientCallback.callback!=null)
			myHttpClientCallback.callback.onDestroy();
		// Drops queued dialog messages so no AlertDialog is built for a destroyed activity.
		if(handler!=null)
			handler.removeCallbacksAndMessages(null);
		
		super.onDestroy();
	}

	/**
	 * Message what 0 builds a non-cancelable alert. arg1 and arg2 are string ids for the title and
	 * text, and obj is the OK listener, which may be null.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 0:
					new AlertDialog.Builder(context)
						.setTitle(context.getString(msg.arg1))
						.setMessage(context.getString(msg.arg2))
						.setCancelable(false)
						.setPositiveButton(context.getString(R.string.ok), (DialogInterface.OnClickListener)msg.obj)
						.show();
					break;
			}
		};
	};
}
