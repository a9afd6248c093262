/*
 * Shows a four-row list: firmware version, app version, battery and free card space. Without a
 * client it returns to login. Otherwise it fills info_list from my.cameraSettings, or with
 * not_available placeholders. MyListAdapter turns the list into rows in a ListView. onResume asks
 * the client for battery and card status when connected. The setBatteryStatus and setCardFree
 * callbacks replace the entries at the BATTERY and CARD_FREE indexes and refresh the adapter. The
 * back button returns to A4_2_CameraSettingActivity.
 */
package com.renrador;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renrador.tool.MyClientCallback;
import com.renrador.tool.MyHttpClientCallback;
import com.renrador.tool.MyUnity;
import com.renrador.tool.MyWifiInfo;
import com.renrador.tool.VolumeInfo;

import java.util.ArrayList;
import java.util.List;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Velbetor_UI;

public class A4_4_InformationActivity extends KeyEventActivity 
{
	private static final String TAG = "A4_1_WifiSettingActivity";
	/**
	 * Each constant is both an index into info_list and a row position. Rows 0 and 1 get text
	 * titles, and rows 2 and 3 get icons.
	 */
	private static final int FW = 0, APP = 1, BATTERY = 2, CARD_FREE = 3;
	private MyClientCallback myClientCallback;
	private MyHttpClientCallback myHttpClientCallback;
	private FrameLayout mainLayout, middleLayout;
	private int topLayoutHeight = 185, middleLayoutHeight = 1370;
	private int textSize = 60;
	private ListView lv_list;
	private MyListAdapter adapter;
	/**
	 * The adapter and both callbacks share this one list object; the callbacks write by fixed
	 * index, so the order of entries matters.
	 */
	private List<String> info_list = new ArrayList<>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Velbetor_UI.setFullScreen(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.main);
		
		if(my.client==null)
		{
			MyUnity.changeUi(activity, context, A1_LoginActivity.class, MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
			my.currentMode=MyUnity.MODE_NOTHING;
		}
		else
		{
			my.currentMode=MyUnity.MODE_SETTING;
			
			// With no camera settings each row reads not_available until the camera reports its
			// battery and card status.
			if(my.cameraSettings!=null)
			{
				info_list.clear();
				info_list.add(my.cameraSettings.getFWVersion());
				
				try 
				{
					// If the lookup throws, nothing is added for the app version, and the battery
					// and card entries each move up one index.
					info_list.add(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
				} 
				catch (PackageManager.NameNotFoundException e) 
				{
					e.printStackTrace();
				}
				
				// A battery value of 80 shows as "80%". Card space uses the same format.
				info_list.add(my.cameraSettings.getBattery()+"%");
				info_list.add(my.cameraSettings.getCardFree()+"%");
			}
			else
				for(int i=FW;i<=CARD_FREE;i++)
					info_list.add(getString(R.string.not_available));
			
			mainLayout = ui.getFrameLayoutFromID(R.id.mainlayout, R.drawable.setup_bg);
			
			// Middle layout
			middleLayout = ui.createFrameLayout(mainLayout, 0, ui.SOURCE_IMAGE_WIDTH, middleLayoutHeight, Gravity.TOP | Gravity.LEFT, 0, topLayoutHeight, 0, 0);
			middleLayout.setBackgroundColor(Color.TRANSPARENT);
				
			// top back btn
			ui.createImageView(mainLayout, 1, R.drawable.top_back1, R.drawable.top_back2, 0, 0,1, Gravity.TOP | Gravity.LEFT, 20, 0, 0, 0, new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							my.currentMode=MyUnity.MODE_NOTHING;
							MyUnity.changeUi(activity, context, A4_2_CameraSettingActivity.class, MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
							my.currentMode=MyUnity.MODE_PREVIEW;
						}
					});
			
			// Information list
			adapter = new MyListAdapter(context, info_list);
			lv_list = ui.createListView(middleLayout, null, null, 1, adapter, 900, 900, 0, null, 2, -1, Gravity.CENTER, 0, 90, 0, 0, new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{

				}
			}, null);
			
			// http client			
			myHttpClientCallback = new MyHttpClientCallback (this, this, my);
			myHttpClientCallback.SetSettingsFunc(new MyHttpClientCallback.SetSettings()
			{
				@Override
				public void setCardFree(int value) 
				{
					// A negative value shows not_available: -1 gives not_available and 45 gives
					// "45%". setList hands back the same list and calls notifyDataSetChanged to
					// redraw.
					info_list.set(CARD_FREE, value<0?getString(R.string.not_available):value+"%");
					adapter.setList(info_list);
				}
				
				@Override
				public void setBatteryStatus(int status) 
				{
					info_list.set(BATTERY, status<0?getString(R.string.not_available):status+"%");
					adapter.setList(info_list);
				}
				
				@Override
				public void setWifiInfo(MyWifiInfo info) {}
				@Override
				public void resetWifiSetting() {}
				@Override
				public void resetCameraSetting(boolean isConnected) {}
				@Override
				public void connectStatus() {}
				@Override
				public void configureResult(boolean result) {}
				@Override
				public void reconnect(boolean result) {}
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
			my.client.setCallback(myHttpClientCallback.callback);
		}
	}

	@Override
	protected void onStart()
	{
		if(my!=null)
			my.noNetwork=MyUnity.checkWifi(context);
		
		super.onStart();
	}

	@Override
	protected void onResume() 
	{	
		if(!my.noNetwork)
		{
			// Both requests are sent only when my.connected is true.
			if(my.connected && my!=null && my.client!=null)
			{
				my.client.getBatteryStatus();
				my.client.getCardStatus();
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
		
		super.onDestroy();
	}
	
	/**
	 * Keeps a reference to the list and reports its size as the row count. Row views are built in
	 * myView_create, and only their value text changes in myView_setting.
	 */
	private class MyListAdapter extends MyBaseAdapter 
	{
		List<String> list;

		public MyListAdapter(Context context, List<String> list) 
		{
			super(context, R.layout.main, R.id.mainlayout);
			this.list = list;
		}
		
		@Override
		public int getCount() 
		{
			return list.size();
		}		
		
		public void setList(List<String> list)
		{
			this.list = list;
			notifyDataSetChanged();
		}
		
		@Override
		public void myView_create(ViewHolder holder, int position) 
		{	
			// The six slots are: v0, the 200-high row frame; v1, the content frame; v2, the title
			// or icon; v3, the colon; v4, the value text; and v5, the 9-high divider line.
			holder.v = new View[6];
			
			holder.v[0] = ui.createFrameLayout(holder.main, 0, FrameLayout.LayoutParams.MATCH_PARENT, 200, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0, 0, 20);
			    holder.v[1] = ui.createFrameLayout((FrameLayout)holder.v[0], 0, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0, 0, 0);
			    	// Positions 0 and 1 get fw_title or app_title text. Positions 2 and 3 get the
			    	// battery or sdcard icon instead.
			    	if(position<BATTERY)
			    	{
			    		holder.v[2] = ui.createTextView((FrameLayout)holder.v[1], 0, getString(position==FW?R.string.fw_title:R.string.app_title), textSize, 150, 90, getResources().getColor(R.color.text), Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0, 0, 0); 
			    	}
			    	else
			    	{
			    		holder.v[2] = ui.createImageView((FrameLayout)holder.v[1], 1, position==BATTERY?R.drawable.battery_icon:R.drawable.sdcard_icon, 0, 0, 0, 0, Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0, 0, 0, null);
			    	}
			    	holder.v[3] = ui.createTextView((FrameLayout)holder.v[1], 0, ":", textSize, 30, 90, getResources().getColor(R.color.text), Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.LEFT | Gravity.CENTER_VERTICAL, 160, 0, 0, 0); 
			    	holder.v[4] = ui.createTextView((FrameLayout)holder.v[1], 0, "", textSize, 550, 90, getResources().getColor(R.color.text), Gravity.LEFT | Gravity.CENTER_VERTICAL, Gravity.LEFT | Gravity.CENTER_VERTICAL, 300, 0, 0, 0); 
				holder.v[5] = ui.createFrameLayout((FrameLayout)holder.v[0], 0, FrameLayout.LayoutParams.MATCH_PARENT, 9, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 40);
				holder.v[5].setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.configure_line2));
		}

		@Override
		public void myView_setting(ViewHolder holder, int position) 
		{
			// Only v4 is updated per row; the title, icon and divider are fixed when the row is
			// created.
			TextView tv_info = (TextView)holder.v[4];
			if(position<list.size())
				tv_info.setText(list.get(position));
		}
	}
}
