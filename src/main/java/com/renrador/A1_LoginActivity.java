/*
 * Shows the boot screen, briefly wakes the display and then sets up the shared HTTP client before
 * moving on. It stores the result of MyUnity.checkWifi in my.noNetwork, reads the gateway address
 * into my.ip when that is false, and marks the device as a pad from its screen size. Then it
 * either switches to A4_3_RemoteSettingActivity, opens the client, or runs the callback's timeout
 * popup.
 */
package com.renrador;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.widget.FrameLayout;

import com.renrador.tool.MyClientCallback;
import com.renrador.tool.MyHttpClient;
import com.renrador.tool.MyHttpClientCallback;
import com.renrador.tool.MyUnity;

import velbetor.lib.Velbetor_UI;

public class A1_LoginActivity extends KeyEventActivity {
	private MyClientCallback myClientCallback;
	private MyHttpClientCallback myHttpClientCallback;
	private FrameLayout main;
	
 	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Velbetor_UI.setFullScreen(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.main);
		
		light_up_monitor();

		main = ui.getFrameLayoutFromID(R.id.mainlayout, R.drawable.boot_screen);

		my.noNetwork=MyUnity.checkWifi(context);
		if(!my.noNetwork)
			my.ip=MyUnity.getGateway(context);
		my.isPad=false;
		// A screen size above 6.5 counts as a pad: 7.0 gives true, while exactly 6.5 stays false.
		if(ui.screenSize>6.5)
			my.isPad=true;

		myHttpClientCallback = new MyHttpClientCallback(this, this, my);
		myHttpClientCallback.setTimeoutString(context.getString(R.string.can_not_connect));
		
		// http client
		my.client=new MyHttpClient(my); 
		// The callback must be attached before open(), or the client has nowhere to report results
		// and the 5000 timeout.
		my.client.setCallback(myHttpClientCallback.callback);
		my.client.setTimeout(5000);
        my.firstSyncTime=true;

		// The first else pairs with the inner if and the last else with this outer one, so the
		// timeout popup runs only when my.noNetwork is true.
		if(!my.noNetwork)
			// build http connection
			if(my.checkIOTController(true))
			{
				MyUnity.changeUi(activity, context, A4_3_RemoteSettingActivity.class, MyUnity.EFFECTS.ACTIVITY_EFFECTS_NEXT);	
			}
			else
        		my.client.open(context);
		else
			// if it is no wifi connection, go to popup
			myHttpClientCallback.timeout();
	}
	
	@Override
	public void onPause() 
	{
		// Stores the laid-out height in the shared my object while the view still exists.
		my.realHeight = main.getHeight();
		
		super.onPause();
	}

	@Override
	public void onDestroy() 
	{
		myHttpClientCallback.callback.onDestroy();
		
		super.onDestroy();
	}
	
	@SuppressLint("Wakelock")
	public void light_up_monitor() 
	{
		// Acquires a wake lock with ACQUIRE_CAUSES_WAKEUP to turn the screen on, disables and at
		// once re-enables the keyguard, then releases the lock, so nothing stays held after this
		// returns.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(
						PowerManager.SCREEN_DIM_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
		wl.acquire();
		
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
		kl.disableKeyguard(); 
		kl.reenableKeyguard(); 
		
		wl.release();	
	}
}
