/*
 * Shows the settings menu: a grid of three icon entries (Wi-Fi, camera, remote) that each open
 * their own settings screen, plus a back button to the preview screen. onCreate first checks the
 * shared client; without one it returns to login and builds nothing, otherwise it builds the views
 * and sets up an HTTP client callback whose only active hook stores the camera Wi-Fi info in the
 * shared MyData. onStart refreshes the noNetwork flag before the grid binds its rows, and the
 * adapter uses that flag to grey out and disable every entry. onPause and onDestroy forward to the
 * callback only when it was created.
 */
package com.renrador;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.renrador.tool.MyClientCallback;
import com.renrador.tool.MyHttpClientCallback;
import com.renrador.tool.MyUnity;
import com.renrador.tool.MyWifiInfo;
import com.renrador.tool.VolumeInfo;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Velbetor_UI;

public class A4_SettingModeActivity extends KeyEventActivity {
	/**
	 * These values are both grid positions and indexes into the two icon arrays, so their order
	 * must match the order of the arrays.
	 */
	private final static int WIFI_SETTING = 0, CAMERA_SETTING = 1, CONTROLLER = 2;
	/**
	 * The normal icons; SETTING_ICON2 holds the alternate icons used for press feedback and for
	 * disabled entries, with entries at the same indexes.
	 */
	private final static int[] SETTING_ICON1 = new int[] {
		R.drawable.setting_wifi1
		,R.drawable.setting_camera1
		,R.drawable.setting_connect1
	};
	private final static int[] SETTING_ICON2 = new int[] {
		R.drawable.setting_wifi2
		,R.drawable.setting_camera2
		,R.drawable.setting_connect2
	};
	/**
	 * what 0 shows an alert whose title and message are string resource ids in arg1 and arg2 and
	 * whose OK listener is in obj; the grid also uses this handler for its delayed icon restore.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0://alert
				new AlertDialog.Builder(context)					
					.setTitle(context.getString(msg.arg1))
					.setMessage(context.getString(msg.arg2))
					.setPositiveButton(
						context.getString(R.string.ok)
						,(DialogInterface.OnClickListener)msg.obj
					)
					.show();
				break;
			}
		}
	};

	private FrameLayout mainLayout;
	private SettingListAdapter settingListAdapter;
	private MyClientCallback myClientCallback;
	private MyHttpClientCallback myHttpClientCallback;
	

//---------------------------------------------------
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

	Velbetor_UI.setFullScreen(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.main);

//----------------------------check client connection------------------------------

	if(my.client==null){
		// With no client the rest of onCreate is skipped, so the adapter and myHttpClientCallback
		// stay null; the lifecycle methods below check for that.
		MyUnity.changeUi(activity,context,A1_LoginActivity.class,MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
		my.currentMode=MyUnity.MODE_NOTHING;
	}else{
		my.currentMode=MyUnity.MODE_SETTING;
		System.out.println("no net: "+my.noNetwork);


//----------------------------set background------------------------------

		mainLayout = ui.getFrameLayoutFromID(R.id.mainlayout,R.drawable.setup_bg);

//----------------------------set topbar btn for Setting------------------------------
		ui.createImageView(
			mainLayout,1
			,R.drawable.top_back1,R.drawable.top_back2
			,0,0,1
			,Gravity.LEFT|Gravity.TOP
			,20,0,0,0
			,new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyUnity.changeUi(activity
							,context,A2_PreviewAndRecordModeActivity.class
							,MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
					my.currentMode=MyUnity.MODE_PREVIEW;
				}
		       }
		);

//----------------------------UI部份--------------------------------
		settingListAdapter = new SettingListAdapter();

		// The grid is 150 narrower than ui.SOURCE_IMAGE_WIDTH, 1200 high and offset 50 from the
		// top.
		GridView list = ui.createGridView(mainLayout, 1
				,(ui.SOURCE_IMAGE_WIDTH-150), 1200
				, Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL
				, 0, 50, 0, 0
				,  new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {
						// holder.v[1] is the ImageView that myView_create placed inside the row's
						// frame.
						MyBaseAdapter.ViewHolder holder = (MyBaseAdapter.ViewHolder)view.getTag();
						final ImageView iv = (ImageView)holder.v[1];
						// An entry that myView_setting disabled (no network) opens nothing.
						if(!iv.isEnabled())
							return;
						// Shows the alternate icon as press feedback; the runnable below puts the
						// normal icon back 50 ms later.
						iv.setBackgroundDrawable(settingListAdapter.getIcon2(position));
			
					    // The adapter's count is SETTING_ICON1.length, which is 3, so every
					    // position matches one of these cases.
					    switch ( position ) {
							case WIFI_SETTING:// wifi
								MyUnity.changeUi(activity
										,context,A4_1_WifiSettingActivity.class
										,MyUnity.EFFECTS.ACTIVITY_EFFECTS_NEXT);
								break;
												
							case CAMERA_SETTING:// camera
								MyUnity.changeUi(activity
										,context,A4_2_CameraSettingActivity.class
										,MyUnity.EFFECTS.ACTIVITY_EFFECTS_NEXT);
								break;
												
							case CONTROLLER:// Remote
								MyUnity.changeUi(activity
										,context,A4_3_RemoteSettingActivity.class
										,MyUnity.EFFECTS.ACTIVITY_EFFECTS_NEXT);
						       	break;
					    }
			
					    // Runs on the main thread through the handler; iv and position are final
					    // so the runnable can capture them.
					    handler.postDelayed(new Runnable(){ 
					        public void run(){ 
								iv.setBackgroundDrawable(settingListAdapter.getIcon1(position));
						}
					}, 50);  
			        
		      	  }
		});

		
		list.setAdapter(settingListAdapter);
		
		// The activity is passed both as activity and as context, together with the shared MyData.
		myHttpClientCallback = new MyHttpClientCallback(this,this,my);
		myHttpClientCallback.SetSettingsFunc(new MyHttpClientCallback.SetSettings(){

			@Override public void setWifiInfo(MyWifiInfo info) {
				// Kept in the shared MyData so that other screens can read the camera's Wi-Fi
				// settings.
				my.cameraWifiInfo=info;
			}
			// The other callback hooks are ignored on this screen.
			@Override public void setVolume(VolumeInfo volumeInfo) {}
			@Override public void resetWifiSetting() {}
			@Override public void connectStatus() {}
			@Override public void resetCameraSetting(boolean isConnected) {}
			@Override public void reconnect(boolean result) {}
			@Override public void configureResult(boolean result) {}
			@Override public void setCardFree(int value) {}
			@Override public void setBatteryStatus(int status) {}
			@Override public void formatStatus(MyData.FORMAT_STATUS status) {}
			@Override public void setGsensorStatus(int gSensor) {}
			@Override public void setExposure(int exposure) {}
			@Override public void setTimelapes(int timelapes) {}

		});

	    // Set only after SetSettingsFunc, so events from the client reach the hooks above.
	    my.client.setCallback(myHttpClientCallback.callback);

	}
    }


//---------------------------------------------------
    @Override
    protected void onStart(){
		// Runs before super.onStart and before the grid first binds its rows, so myView_setting
		// sees the current Wi-Fi state.
		if(my!=null){
			my.noNetwork=MyUnity.checkWifi(context);
		}
		super.onStart();
    }
//---------------------------------------------------
    @Override
    protected void onResume(){
		super.onResume();
    }
//---------------------------------------------------  
    @Override
    protected void onPause(){
		// myHttpClientCallback exists only when a client was present in onCreate.
		if(myHttpClientCallback!=null&&myHttpClientCallback.callback!=null)
			myHttpClientCallback.callback.SendDialog(false);

		super.onPause();
    }
//--------------------------------------------------- 
    @Override
    protected void onDestroy(){
		if(myHttpClientCallback!=null&&myHttpClientCallback.callback!=null)
			myHttpClientCallback.callback.onDestroy();

		super.onDestroy();
    }
//--------------------------------------------------- 
	private class SettingListAdapter extends MyBaseAdapter {
		/**
		 * Normal and alternate icons, loaded once so that clicks can swap them without reading the
		 * bitmaps again.
		 */
		private Drawable[] draw_setting1;
		private Drawable[] draw_setting2;
		/**
		 * Reassigned in the constructor; getCount returns it, so the grid always shows exactly
		 * three entries.
		 */
		private int count=SETTING_ICON1.length;

		
		public SettingListAdapter() {
			super(context,R.layout.main,R.id.mainlayout);

			count=SETTING_ICON1.length;
			draw_setting1 = new Drawable[count];
			draw_setting2 = new Drawable[count];
			for(int i=0;i<count;i++){
				draw_setting1[i]=ui.readBitmapDrawableForWR(SETTING_ICON1[i]);
				draw_setting2[i]=ui.readBitmapDrawableForWR(SETTING_ICON2[i]);
			}
		}
		
		/**
		 * position must be below count, or the array access throws.
		 */
		public Drawable getIcon1(int position){
			return draw_setting1[position];
		}

		public Drawable getIcon2(int position){
			return draw_setting2[position];
		}
		
		@Override
		public int getCount() {
			return count;
		}

		@Override
		public void myView_create(MyBaseAdapter.ViewHolder holder,int position) {
			// Each row is a frame 400 high with a centred ImageView; the camera icon is only a
			// placeholder, because myView_setting sets the real one.
			holder.v=new View[2];

			holder.v[0]=ui.createFrameLayout(holder.main,0,-1,400,Gravity.CENTER,0,0,0,0);
			holder.v[1]=ui.createImageView((FrameLayout)holder.v[0], 
					0,R.drawable.setting_camera1,0,0,0,0,Gravity.CENTER,0,0,0,0,null);
		}

		@Override
		public void myView_setting(MyBaseAdapter.ViewHolder holder,int position) {
			// Skips binding for a position past the icon arrays.
			if(position<count){
				ImageView iv_setting = (ImageView) holder.v[1];
				
				// Without network every entry shows its alternate icon and is disabled;
				// onItemClick returns early for disabled entries.
				if(my.noNetwork){
					iv_setting.setBackgroundDrawable(draw_setting2[position]);
					iv_setting.setEnabled(false);
				}else{
					iv_setting.setBackgroundDrawable(draw_setting1[position]);
					iv_setting.setEnabled(true);
				}
			}

		}
	}
}
