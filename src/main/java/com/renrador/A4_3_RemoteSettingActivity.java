/*
 * Runs a step-by-step Wi-Fi setup screen. The user first picks a nearby network whose SSID
 * contains "IOT_Fortune_" and enters its password, which is handed to my.client.connectToNewWifi.
 * After the client's reconnect callback, a second scan lists the other networks, and the chosen
 * one is sent with its password through my.client.sendTCPMessage. The state field now_ui decides
 * which views are visible, which scan results are kept, and what the back and next buttons do.
 * changeUI rebuilds the views for a state, while WifiReceiver and the HTTP client callbacks move
 * the flow forward when results arrive.
 */
package com.renrador;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrador.tool.MyClientCallback;
import com.renrador.tool.MyHttpClientCallback;
import com.renrador.tool.MyUnity;
import com.renrador.tool.MyUnity.EFFECTS;
import com.renrador.tool.MyWifiInfo;
import com.renrador.tool.RemoterInfo;
import com.renrador.tool.Validation;
import com.renrador.tool.VolumeInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Velbetor_UI;

public class A4_3_RemoteSettingActivity extends KeyEventActivity{
	private final static String TAG = "A4_3_RemoteSettingActivity";
	//=========== Main layout ===========
	private FrameLayout mainLayout, middleLayout;
	/**
	 * Button images loaded once in init: the normal and pressed looks of the next button, and the
	 * finish image shown in the CONFIGURE_OK state.
	 */
	private Drawable draw_next_on, draw_next_off, draw_finish;
	
	/**
	 * The fast scroller's setScrollbarPosition(int) method, looked up by reflection in onCreate
	 * and made accessible; it stays null if the lookup fails or the platform is older than
	 * Honeycomb.
	 */
	private Method mSetScrollbarPosition;
	/**
	 * The list view's private fast-scroller object, read by reflection so that its thumb drawable
	 * and size can be replaced.
	 */
	private Object fastScroller;
	
	private LinearLayout infoLayout, bottomLayout, ll_ssid, ll_mac, ll_sec, ll_pw;
	private TextView tv_scanning, tv_configuring, tv_configure_ok, tv_ssid, tv_mac, tv_passwd_label, tv_sec_label, tv_sec;
	private Spinner sp_ssid;
	private ArrayAdapter<RemoterInfo> cameraAdapter;
	private EditText et_passwd;
	private ProgressBar progressBar;
	private MyListAdapter adapter;
	//========== image view ===========
	private ImageView iv_scrollbar, iv_scan, iv_next, iv_spinner_line, iv_pw_line;
	//========== list view ============
	private ListView lv_list;
	
	//========== UI variable ============
	private final static int textSize = 60;
	/**
	 * Current screen state. It starts at REMOTER_LIST, is written at the end of changeUI and
	 * directly by the reconnect callback, and is read by the buttons, the scan receiver and the
	 * configure callback to decide what to do.
	 */
	private SHOW_UI now_ui = SHOW_UI.REMOTER_LIST;
	
	//========== make layout height variable ============
	private int topLayoutHeight = 185;
	/**
	 * Design-size heights: the middle layout starts 185 below the top and is 1370 tall, so the
	 * list inside it gets 1370 - 575 = 795.
	 */
	private int middleLayoutHeight = 1370;
	
	//========== Content variable ============
	private List<RemoterInfo> remoter_list = new ArrayList<RemoterInfo>();
	/**
	 * Networks from the second scan that do not contain the IOT prefix; selectedCamera indexes
	 * this list and the spinner shows it.
	 */
	private List<RemoterInfo> camera_list = new ArrayList<RemoterInfo>();
	/**
	 * selectedRemoter is an index into remoter_list, or NOTHING when no row is chosen; tapping the
	 * chosen row again clears it. selectedCamera starts at 0 and is reset to 0 when leaving the
	 * camera step.
	 */
	private int selectedRemoter = NOTHING, selectedCamera = 0;
	
	//========== wifi manager initial ==========
	private WifiReceiver wifiReceiver;
	private WifiManager wifiManager;
	/**
	 * Declared alongside the Wi-Fi manager; the receiver reads fresh results into its own local
	 * list instead.
	 */
	List<ScanResult> scanResult;
	
	/**
	 * NOTHING (-1) marks no selected remoter; DEFAULT_IOT (0) is the index of the single
	 * my.IOTInfo entry used in IOT mode.
	 */
	private final static int 
	NOTHING = -1,
	DEFAULT_IOT = 0;
	/**
	 * True when my.checkIOTController reported a controller during init. It makes the flow start
	 * at REMOTER_INFO with my.IOTInfo, and it sends the back and finish buttons to the login
	 * screen.
	 */
	private boolean isIOT = false;
	
	//===== others_valuable(MyClass) =====
	private MyClientCallback myClientCallback;
	private MyHttpClientCallback myHttpClientCallback;
	/**
	 * tmpIOTInfo holds the remoter picked from the scanned list outside IOT mode; it gets the
	 * typed password and is passed to connectToNewWifi.
	 */
	private RemoterInfo tmpIOTInfo, originCameraInfo;
	
	/**
	 * Prepares state that does not depend on views. The IOT check runs only when my.noNetwork is
	 * false; onStart refreshes that flag, but onStart runs after onCreate, so the first init sees
	 * the value left by an earlier screen.
	 */
	public void init(){
		//initial source path
		if(!my.noNetwork){
			isIOT = my.checkIOTController(true);
		}
		
		draw_next_on = ui.readBitmapDrawableForWR(R.drawable.configure_btn_next1);
		draw_next_off = ui.readBitmapDrawableForWR(R.drawable.configure_btn_next2);
		draw_finish = ui.readBitmapDrawableForWR(R.drawable.configure_btn_finish);

		// One shared indeterminate spinner, shown during scanning, connecting and configuring, and
		// hidden once results arrive.
		progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
	}
	@SuppressLint({ "NewApi", "ClickableViewAccessibility"})
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Velbetor_UI.setFullScreen(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.main);
        //check parameters
        if(my.client == null){
        	// Without a client there is nothing to configure, so the screen goes back to login and
        	// none of the views below are built. Every other method that touches those views
        	// assumes this branch was not taken.
        	MyUnity.changeUi(activity, context, A1_LoginActivity.class, EFFECTS.ACTIVITY_EFFECTS_BACK);
			my.currentMode = MyUnity.MODE_NOTHING;
        }else{
        	my.currentMode = MyUnity.MODE_SETTING;
        	init();
        	
            // From here the whole screen is built in code. Every panel is created once and later
            // shown or hidden by changeUI, never recreated.
            mainLayout = ui.getFrameLayoutFromID(R.id.mainlayout, R.drawable.setup_bg);
            
            //=============== Middle layout Settings ===============
            middleLayout = ui.createFrameLayout(mainLayout, 0, ui.SOURCE_IMAGE_WIDTH, middleLayoutHeight, 
                Gravity.TOP|Gravity.LEFT, 0, topLayoutHeight, 0, 0);
            middleLayout.setBackgroundColor(Color.TRANSPARENT);

            ui.createImageView(mainLayout, 1, R.drawable.top_back1, R.drawable.top_back2, 0, 0, 
                    1, Gravity.TOP|Gravity.LEFT, 20, 0, 0, 0, 
            	   new OnClickListener(){
						@Override
						public void onClick(View v) {
							// Back navigation steps one state back. From the list it leaves to the
							// setting-mode screen. From the info step it returns to the list, or
							// to login in IOT mode, where there is no list. From the camera step
							// it clears the password stored on the remoter info and resets the
							// camera index.
							switch(now_ui){
							case REMOTER_LIST:
								my.currentMode = MyUnity.MODE_NOTHING;
								MyUnity.changeUi(activity, context, A4_SettingModeActivity.class, EFFECTS.ACTIVITY_EFFECTS_BACK);
								break;
							case REMOTER_INFO:
								if(isIOT){
									MyUnity.changeUi(activity, context, A1_LoginActivity.class, EFFECTS.ACTIVITY_EFFECTS_BACK);
								}else{
									changeUI(SHOW_UI.REMOTER_LIST);
								}
								break;
							case CAMERA_LIST:
								if(isIOT){
									my.IOTInfo.setPasswd("");
								}else{
									tmpIOTInfo.setPasswd("");
								}
								selectedCamera = 0;
								changeUI(SHOW_UI.REMOTER_INFO);
								break;
							// From the success state, back reopens the camera step so another
							// network can be chosen.
							case CONFIGURE_OK:
								changeUI(SHOW_UI.CAMERA_LIST);
								break;
							default:
								break;
							}
						}
            });
            iv_scrollbar = ui.createImageView(middleLayout, 0, R.drawable.scrollbar_bg, 0, 0, 
            	   0, 0, Gravity.TOP|Gravity.RIGHT, 0, 150, 72, 0, null);
            // The adapter keeps its own reference to remoter_list; after the receiver replaces
            // that list, setList must be called so both point to the same object.
            adapter = new MyListAdapter(context, remoter_list);
            lv_list = ui.createListView(middleLayout, null, null, 1, adapter, 
                    1100, middleLayoutHeight - 575, 0, null, 2, -1, 
                    Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 210, 0, 0, 
                    new OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        	// Taps on rows past the data are ignored. Tapping the selected row
                        	// again deselects it, and notifyDataSetChanged redraws the highlight.
                        	if(position < remoter_list.size()){
	                            if(selectedRemoter == position)
	                                selectedRemoter = NOTHING;
	                            else
	                            	selectedRemoter = position;
	                            adapter.notifyDataSetChanged();
                        	}
                        }
                },null);
            
            //set list view scrollbar
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            	// On API 11 and later the fast-scroll thumb is always shown. Its private fields
            	// are then changed through reflection, and any missing field or method is only
            	// printed, so the list keeps its default scroller.
            	try { lv_list.setFastScrollAlwaysVisible(true); } catch (NoSuchMethodError e) { e.printStackTrace(); }
                try{
            		BitmapFactory.Options opts = ui.getImageWH(R.drawable.scrollbar, false);
                    Field mFastScroller = AbsListView.class.getDeclaredField("mFastScroller");
                    mFastScroller.setAccessible(true);
                    fastScroller = mFastScroller.get(lv_list);
                    Field mThumbDrawable = mFastScroller.getType().getDeclaredField("mThumbDrawable");
                    mThumbDrawable.setAccessible(true);
                    Drawable drawable = (Drawable) mThumbDrawable.get(fastScroller);
                    mThumbDrawable.set(fastScroller, ui.readBitmapDrawableForWR(R.drawable.scrollbar));
                    mSetScrollbarPosition = mFastScroller.getType().getDeclaredMethod("setScrollbarPosition", int.class);
                    mSetScrollbarPosition.setAccessible(true);
                    
                    Field mThumbW = mFastScroller.getType().getDeclaredField("mThumbW");
                    mThumbW.setAccessible(true);
                    // The thumb is scaled to 60% of the scrollbar image, then by the screen scale:
                    // a 50-pixel-wide image at scaleW 2.0 gives (int)(50*0.6*2.0) = 60.
                    mThumbW.set(fastScroller, (int)(opts.outWidth*0.6*ui.scaleW));
                    Field mThumbH = mFastScroller.getType().getDeclaredField("mThumbH");
                    mThumbH.setAccessible(true);
                    mThumbH.set(fastScroller,  (int)(opts.outHeight*0.6*ui.scaleH));
            	} catch (NoSuchFieldException e) {
            		e.printStackTrace();
        		} catch (IllegalArgumentException e) {
        			e.printStackTrace();
        		} catch (IllegalAccessException e) {
        			e.printStackTrace();
        		} catch (NoSuchMethodException e) {
        			e.printStackTrace();
        		} catch (NoSuchMethodError e) {
					e.printStackTrace();
        		}
            }
            
            //add change property layout
            infoLayout = ui.createLinearLayout(middleLayout, 0, true, 1100, 600, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 350, 0, 0);
            // The info panel holds the SSID, MAC, security and password rows; it stays hidden
            // until REMOTER_INFO or CAMERA_LIST shows it.
            infoLayout.setVisibility(View.GONE);
           
            ll_ssid = ui.createLinearLayout(infoLayout, 0, false, ViewGroup.LayoutParams.FILL_PARENT, 100, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
            ui.createTextView(ll_ssid, 0, getString(R.string.ssid)+":", 60, 170, 80, getResources().getColor(R.color.text),
           			 	Gravity.LEFT|Gravity.CENTER_VERTICAL, Gravity.LEFT|Gravity.CENTER_VERTICAL, 0, 0, 0, 0); 
            // tv_ssid shows the fixed SSID in the remoter step, and sp_ssid replaces it in the
            // camera step so a network can be chosen.
            tv_ssid = ui.createTextView(ll_ssid, 0, "", 60, 600, 80, getResources().getColor(R.color.text),
            			Gravity.LEFT|Gravity.CENTER_VERTICAL, Gravity.LEFT|Gravity.CENTER_VERTICAL, 230, 0, 0, 0);
            sp_ssid = new Spinner(context);
            sp_ssid.setBackgroundColor(Color.TRANSPARENT);
            // Each spinner row, closed or in the drop-down, shows only the SSID from camera_list
            // at that position, with the 60-unit font scaled by ui.scaleFont. This relies on the
            // adapter's items staying in the same order as camera_list.
            cameraAdapter = new ArrayAdapter<RemoterInfo>(context, R.layout.spinner_item, camera_list){

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v).setText(camera_list.get(position).getSSID());
                    ((TextView) v).setTextSize((float)(60.0*ui.scaleFont));
                    return v;
                }

            @Override
            public View getDropDownView(int position, View convertView,ViewGroup parent) {
                            View v = super.getDropDownView(position, convertView,parent);
                            ((TextView) v).setText(camera_list.get(position).getSSID());
                            ((TextView) v).setTextSize((float)(60.0*ui.scaleFont));
                            return v; 
                    }
			};
            cameraAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp_ssid.setAdapter(cameraAdapter);
            sp_ssid.setOnItemSelectedListener(new OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Picking a camera network refreshes its MAC and security. The password row
					// and its underline are shown unless the security string is exactly "NONE".
					// This also fires when changeUI calls setSelection.
					selectedCamera = position;
					tv_mac.setText(camera_list.get(selectedCamera).getMAC());
					tv_sec.setText(camera_list.get(selectedCamera).getSecurity());
					ll_sec.setVisibility(View.VISIBLE);
					ll_pw.setVisibility(camera_list.get(selectedCamera).getSecurity().equals("NONE") ? View.GONE : View.VISIBLE);
					iv_pw_line.setVisibility(camera_list.get(selectedCamera).getSecurity().equals("NONE") ? View.GONE : 
						View.VISIBLE);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
            	
            });
            ui.ViewAddToLinearLayout(ll_ssid, sp_ssid, 0, 0, 700, 280, 
            		Gravity.LEFT|Gravity.CENTER_VERTICAL, 40, 0, 0, 0, Velbetor_UI.defaultWH.DEFAULT_WCW_WCH);
            sp_ssid.setVisibility(View.GONE);
            iv_spinner_line = ui.createImageView(middleLayout, 0, R.drawable.configure_line1, 
            		0, 0, 0, 0, Gravity.TOP|Gravity.LEFT, 370, 330, 0, 0, null);
            iv_spinner_line.setVisibility(View.GONE);
            
            ll_mac = ui.createLinearLayout(infoLayout, 0, false, ViewGroup.LayoutParams.FILL_PARENT, 100, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
            ui.createTextView(ll_mac, 0, getString(R.string.mac_address)+":", 60, 400, 80, getResources().getColor(R.color.text),
           			 	Gravity.LEFT|Gravity.CENTER_VERTICAL, Gravity.LEFT|Gravity.CENTER_VERTICAL, 0, 0, 0, 0); 
            tv_mac = ui.createTextView(ll_mac, 0, "", 60, 600, 80, getResources().getColor(R.color.text),
            			Gravity.LEFT|Gravity.CENTER_VERTICAL, Gravity.LEFT|Gravity.CENTER_VERTICAL, 0, 0, 0, 0);
            
            ll_sec = ui.createLinearLayout(infoLayout, 0, false, ViewGroup.LayoutParams.FILL_PARENT, 100, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
            tv_sec_label = ui.createTextView(ll_sec, 0, getString(R.string.security)+":", 60, 400, 80, getResources().getColor(R.color.text),
           			 	Gravity.LEFT|Gravity.CENTER_VERTICAL, Gravity.LEFT|Gravity.CENTER_VERTICAL, 0, 0, 0, 0); 
            tv_sec = ui.createTextView(ll_sec, 0, "", 60, 600, 80, getResources().getColor(R.color.text),
            			Gravity.LEFT|Gravity.CENTER_VERTICAL, Gravity.LEFT|Gravity.CENTER_VERTICAL, 0, 0, 0, 0);
            ll_sec.setVisibility(View.GONE);
            
            ll_pw = ui.createLinearLayout(infoLayout, 0, false, ViewGroup.LayoutParams.FILL_PARENT, 100, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
            tv_passwd_label = ui.createTextView(ll_pw, 0, getString(R.string.setting_passwd)+":", 60, 400, 80, getResources().getColor(R.color.text),
           			 	Gravity.LEFT|Gravity.CENTER_VERTICAL, Gravity.LEFT|Gravity.CENTER_VERTICAL, 0, 0, 0, 0);
            // The password field uses my.validInputFilters to limit what can be typed; the long
            // zero string is passed as a hint-like argument of ui.createEditText.
            et_passwd = ui.createEditText(ll_pw, 0, "", 0, "00000000000000", 60, 490, 60, 
            		Gravity.LEFT|Gravity.CENTER_VERTICAL, 0, 0, 0, 0, 5, 0, true, 0, null);
            et_passwd.setFilters(my.validInputFilters);
            et_passwd.setTextColor(getResources().getColor(R.color.text));
            et_passwd.setBackgroundColor(Color.TRANSPARENT);
            
            iv_pw_line = ui.createImageView(middleLayout, 0, R.drawable.configure_line2, 
            		0, 0, 0, 0, Gravity.CENTER, 95, 0, 0, 60, null);
            iv_pw_line.setVisibility(View.GONE);
            
            // The progress bar is added to the main layout, above the middle panel, so it stays
            // visible whatever panel is shown.
            ui.ViewAddToFrameLayout(mainLayout, progressBar, 0, 0, 200, 200,
                    Gravity.CENTER, 10, 0, 0, 150, Velbetor_UI.defaultWH.DEFAULT_FPW_FPH);
            progressBar.setVisibility(View.GONE);
 
            tv_scanning = ui.createTextView(mainLayout, 0, getString(R.string.scanning), 60, 400, 80,
            	getResources().getColor(R.color.text), Gravity.CENTER, Gravity.CENTER,
            	20, 50, 0, 0);
            tv_scanning.setVisibility(View.GONE);
            
            tv_configuring = ui.createTextView(mainLayout, 0, getString(R.string.configuring), 60, 400, 80,
                    	getResources().getColor(R.color.text), Gravity.CENTER, Gravity.CENTER,
                    	20, 50, 0, 0);
           	tv_configuring.setVisibility(View.GONE);
           	
            tv_configure_ok = ui.createTextView(mainLayout, 0, getString(R.string.configure_success), 60, 800, 400, 
            getResources().getColor(R.color.text),	   Gravity.LEFT|Gravity.CENTER_VERTICAL, Gravity.CENTER, 100, 0, 0, 50);
            tv_configure_ok.setVisibility(View.GONE);
           
            bottomLayout = ui.createLinearLayout(mainLayout, 0, false, 1100, 200, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0, 0, 150);
            bottomLayout.setGravity(Gravity.CENTER);
            iv_scan = ui.createImageView(bottomLayout, 0, R.drawable.configure_btn_scan, 0, 0, 0, 0, Gravity.CENTER, 0, 0, 50, 0, null);
            // The scan button starts a new scan on the press itself. Returning false leaves the
            // rest of the touch to the view.
            iv_scan.setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						scanForAPs();
						break;
					}
					return false;
				}
            });
            iv_next = ui.createImageView(bottomLayout, 0, R.drawable.configure_btn_next1, 0, 0, 0, 0, Gravity.CENTER, 50, 0 , 0, 0, null);
            // Returning true on ACTION_DOWN is what makes the view receive the matching ACTION_UP,
            // so the button's action runs on release while the pressed image shows during the
            // press.
            iv_next.setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						iv_next.setBackgroundDrawable(draw_next_off);
						break;
					case MotionEvent.ACTION_UP:
						iv_next.setBackgroundDrawable(draw_next_on);
						switch(now_ui){
						case REMOTER_LIST:
							// From the list, next is blocked with an alert until a row is
							// selected.
							if(selectedRemoter == NOTHING){
								showAlertDialog(getString(R.string.please_select_a_remoter));
							}else{
								changeUI(SHOW_UI.REMOTER_INFO);
							}
							break;
						case REMOTER_INFO:
							// A password is required unless the network's security is "NONE". In
							// IOT mode it is stored on my.IOTInfo. Otherwise the selected list
							// entry becomes tmpIOTInfo and gets the password, and isValid decides
							// between connecting and an invalid-password alert.
							boolean isValid = false;
							if(isIOT && my != null && my.IOTInfo != null){
								if(my.IOTInfo.getSecurity().equals("NONE") || Validation.hasText(et_passwd)){
									my.IOTInfo.setPasswd(et_passwd.getText().toString());
									isValid = true;
								}
							}else{
								if(remoter_list != null && remoter_list.get(selectedRemoter) != null){ 
									if(remoter_list.get(selectedRemoter).getSecurity().equals("NONE") 
											|| Validation.hasText(et_passwd)){
										tmpIOTInfo = remoter_list.get(selectedRemoter);
										tmpIOTInfo.setPasswd(et_passwd.getText().toString());
										isValid = true;
									}
								}else{
									MyUnity.changeUi(activity, context, A4_SettingModeActivity.class, EFFECTS.ACTIVITY_EFFECTS_BACK);
								}
							}
							if(isValid){
								// The connecting state is shown before the connect call. The flow
								// then waits for the client's reconnect callback to move on to the
								// camera step.
								changeUI(SHOW_UI.REMOTER_CONNECTING);
								my.client.connectToNewWifi(context, isIOT ? my.IOTInfo : tmpIOTInfo);
							}else{
								showAlertDialog(getString(R.string.invalid_password));
							}
							break;
						case CAMERA_LIST:
							// selectedCamera is checked against the list size before use, so an
							// empty list does nothing. A valid entry gets the password, the state
							// switches to CONFIGURING, and its TCP message is built with the
							// phone's IP and MAC and sent; configureResult ends the wait.
							if(my != null && my.client != null
									&& camera_list != null && camera_list.size() > selectedCamera && camera_list.get(selectedCamera) != null){
								if(camera_list.get(selectedCamera).getSecurity().equals("NONE") 
										|| Validation.hasText(et_passwd)){
									changeUI(SHOW_UI.CONFIGURING);
									camera_list.get(selectedCamera).setPasswd(et_passwd.getText().toString());
									my.client.sendTCPMessage(camera_list.get(selectedCamera).getTCPMessage(
											MyData.getPhoneIP(context), MyData.getPhoneMac(context)));
									
								}else{
									showAlertDialog(getString(R.string.invalid_password));
								}
							}
							break;
						case CONFIGURE_OK:
							// In the success state, next asks the user to go to Wi-Fi, then leaves
							// for login in IOT mode or for the setting-mode screen otherwise.
							showAlertDialog(getString(R.string.go_to_wifi),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											if(isIOT){
												MyUnity.changeUi(activity, context, A1_LoginActivity.class, EFFECTS.ACTIVITY_EFFECTS_BACK);
											}else{
												MyUnity.changeUi(activity, context, A4_SettingModeActivity.class, EFFECTS.ACTIVITY_EFFECTS_BACK);
											}
											// MODE_PREVIEW is set after changeUi is requested, so the
											// next screen is shown with that mode.
											my.currentMode = MyUnity.MODE_PREVIEW;
										}
							});
							break;
						default:
							// Any other state, such as connecting or configuring, restarts from
							// the network list. The next button is disabled in those states,
							// though.
							changeUI(SHOW_UI.REMOTER_LIST);
							break;
						}
						break;
					}
					return true;
				}
            });
            
            // The HTTP client callback object is built with this activity and my, and only the
            // configure and reconnect hooks below act on this screen; the other hooks are left
            // empty.
            myHttpClientCallback = new MyHttpClientCallback(this, this, my);
            myHttpClientCallback.SetSettingsFunc(new MyHttpClientCallback.SetSettings() {
    			
    			@Override
    			public void setGsensorStatus(int gSensor) {

    			}

    			@Override
    			public void configureResult(boolean connectSuccess) {
				// The result arrives off the UI thread, so it is copied into a final local and
				// handled in runOnUiThread. A result is ignored unless the screen is still in
				// CONFIGURING, for example after the user has pressed back.
				final boolean result = connectSuccess;
				runOnUiThread(new Runnable() {
    					
    				@Override
    				public void run(){
    					if(now_ui == SHOW_UI.CONFIGURING){
    						if(result){
    							changeUI(SHOW_UI.CONFIGURE_OK);
    						}else{
    							// On failure, the dialog's OK returns to the camera step so the
    							// user can choose again or retype the password.
    							showAlertDialog(getString(R.string.connection_failed), new DialogInterface.OnClickListener(){
    								@Override
    								public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
    									changeUI(SHOW_UI.CAMERA_LIST);
										
    								}
    							});
    						}
    					}
    				}
				});
    			}

				@Override
				public void reconnect(boolean connectSuccess) {
					// now_ui is set directly, not through changeUI. As a result, scanForAPs skips
					// showing the progress bar, and the receiver keeps the non-IOT networks; the
					// receiver then calls changeUI(CAMERA_LIST), which replaces the connecting
					// views.
					now_ui = SHOW_UI.CAMERA_LIST;
					scanForAPs();
				}

				@Override
				public void connectStatus() {
					
				}

				@Override
				public void setCardFree(int CardFree) {
					
				}

				@Override
				public void setBatteryStatus(int BatteryStatus) {
					
				}

				@Override
				public void formatStatus(MyData.FORMAT_STATUS paraFormatStatus) {
					
				}

				@Override
				public void setWifiInfo(MyWifiInfo wifiInfo) {
					
				}

				@Override
				public void setExposure(int Exposure) {
					
				}

				@Override
				public void setTimelapes(int Timelapes) {
					
				}

				@Override
				public void setVolume(VolumeInfo volumeInfo) {
					
				}
				
				@Override
				public void resetCameraSetting(boolean connectSuccess) {
					
				}

				@Override
				public void resetWifiSetting() {
					
				}
    		});
        	// The callback is registered on the client before any step can send a connect or TCP
        	// message, so their results reach this screen.
        	my.client.setCallback(myHttpClientCallback.callback);
            // In IOT mode the list is filled with the single known controller and index 0 is
            // selected before changeUI runs, since REMOTER_INFO reads
            // remoter_list.get(selectedRemoter).
            if(isIOT){
            	remoter_list.clear();
            	remoter_list.add(my.IOTInfo);
            	selectedRemoter = DEFAULT_IOT;
            	changeUI(SHOW_UI.REMOTER_INFO);
            }
        }
    }	
	//===== private function =====
	private void changeUI(SHOW_UI nextUI){
		// Each case shows and hides the views for its state and repositions some of them. now_ui
		// is assigned only after the switch, so code inside it that reads now_ui, such as
		// scanForAPs, still sees the previous state.
		switch(nextUI){
		case REMOTER_LIST:
			// Entering the list clears the old results, the selection and the password, then
			// starts a new scan. The rows come back only when WifiReceiver delivers results.
			selectedRemoter = NOTHING;
			remoter_list.clear();
			adapter.notifyDataSetChanged();
			et_passwd.setText("");
			infoLayout.setVisibility(View.GONE);
			iv_pw_line.setVisibility(View.GONE);
			iv_scrollbar.setVisibility(View.VISIBLE);
			lv_list.setVisibility(View.VISIBLE);
			iv_scan.setVisibility(View.VISIBLE);
			ui.reSetLinearLayoutUiPosition(iv_next, 0, 0, 2, Gravity.CENTER, 50, 0, 0, 0);
			
			scanForAPs();
			break;
		case REMOTER_INFO:
			iv_scrollbar.setVisibility(View.GONE);
			lv_list.setVisibility(View.GONE);
			iv_scan.setVisibility(View.GONE);
			ll_sec.setVisibility(View.GONE);
			tv_scanning.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			iv_spinner_line.setVisibility(View.GONE);
			sp_ssid.setVisibility(View.GONE);
			tv_ssid.setVisibility(View.VISIBLE);
			infoLayout.setVisibility(View.VISIBLE);
			et_passwd.setText("");
			// The password row and its underline are hidden only for "NONE" security. The SSID and
			// MAC shown are those of remoter_list at selectedRemoter.
			ll_pw.setVisibility(remoter_list.get(selectedRemoter).getSecurity().equals("NONE") ? View.GONE : View.VISIBLE);
			iv_pw_line.setVisibility(remoter_list.get(selectedRemoter).getSecurity().equals("NONE") ? View.GONE : 
				View.VISIBLE);
			ui.reSetUiPosition(infoLayout, 0, 0, 7, Gravity.TOP|Gravity.LEFT, 50, 215, 0, 0);
			ui.reSetUiPosition(iv_pw_line, 0, 0, 18, Gravity.CENTER, 50, 0, 0, 30);
			ui.reSetLinearLayoutUiPosition(tv_passwd_label, 400, 0, 32, Gravity.CENTER, 0, 0, 0, 0);
			ui.reSetLinearLayoutUiPosition(iv_next, 0, 0, 2, Gravity.CENTER, 0, 0, 0, 0);
			tv_ssid.setText(remoter_list.get(selectedRemoter).getSSID());
			tv_mac.setText(remoter_list.get(selectedRemoter).getMAC());
			iv_next.setBackgroundDrawable(draw_next_on);
			iv_next.setEnabled(true);
			break;
		case CAMERA_LIST:
			tv_scanning.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			tv_ssid.setVisibility(View.GONE);
			tv_configuring.setVisibility(View.GONE);
			tv_configure_ok.setVisibility(View.GONE);
			infoLayout.setVisibility(View.VISIBLE);
			ui.reSetUiPosition(infoLayout, 0, 0, 7, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 50, 170, 0, 0);
			
			iv_next.setBackgroundDrawable(draw_next_on);
			iv_next.setEnabled(true);
			et_passwd.setText("");
			// The camera details are filled only when selectedCamera is inside a non-empty list. A
			// null security hides the security and password rows, while a non-null one shows the
			// spinner, the security row and, unless "NONE", the password row.
			if(camera_list != null && camera_list.size() > 0 && camera_list.size() > selectedCamera){
				String sec = camera_list.get(selectedCamera).getSecurity();
				if(sec == null){
					ll_sec.setVisibility(View.GONE);
					ll_pw.setVisibility(View.GONE);
					iv_pw_line.setVisibility(View.GONE);
				}else{
					//update ui
					ui.reSetUiPosition(iv_pw_line, 0, 0, 18, Gravity.CENTER, 57, 0, 0, 16);
					ui.reSetLinearLayoutUiPosition(tv_sec_label, 270, 0, 32, Gravity.CENTER, 0, 0, 0, 0);
					ui.reSetLinearLayoutUiPosition(tv_passwd_label, 320, 0, 32, Gravity.CENTER, 0, 0, 0, 0);
					//update data
					sp_ssid.setSelection(selectedCamera);
					tv_mac.setText(camera_list.get(selectedCamera).getMAC());
					tv_sec.setText(sec);
					et_passwd.setText("");
					//show the selection controls
					sp_ssid.setVisibility(View.VISIBLE);
					ll_sec.setVisibility(View.VISIBLE);
					iv_spinner_line.setVisibility(View.VISIBLE);
					ll_pw.setVisibility(camera_list.get(selectedCamera).getSecurity().equals("NONE") ? View.GONE : View.VISIBLE);
					iv_pw_line.setVisibility(camera_list.get(selectedCamera).getSecurity().equals("NONE") ? View.GONE : 
						View.VISIBLE);
				}
			}
			break;
		case REMOTER_CONNECTING:
			// While connecting, the info panel is replaced by the scanning text and spinner, and
			// next is disabled so the step cannot be sent twice.
			infoLayout.setVisibility(View.GONE);
			iv_pw_line.setVisibility(View.GONE);
			tv_scanning.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			iv_next.setBackgroundDrawable(draw_next_off);
			iv_next.setEnabled(false);
			break;
		case CONFIGURING:
			// Same waiting layout as connecting, with the configuring text instead, until
			// configureResult arrives.
			infoLayout.setVisibility(View.GONE);
			iv_pw_line.setVisibility(View.GONE);
			iv_spinner_line.setVisibility(View.GONE);
			tv_configuring.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			iv_next.setBackgroundDrawable(draw_next_off);
			iv_next.setEnabled(false);
			break;
		// Next stays enabled with the finish image; pressing it opens the go-to-Wi-Fi dialog.
		case CONFIGURE_OK:
			tv_configuring.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			tv_ssid.setVisibility(View.GONE);
			tv_configure_ok.setVisibility(View.VISIBLE);
			iv_next.setBackgroundDrawable(draw_finish);
			iv_next.setEnabled(true);
			break;
		default:
			break;
		}
		now_ui = nextUI;
	}
	/**
	 * Shows the progress bar except in the camera step. It gets the Wi-Fi manager and registers
	 * the receiver on the first call only, so repeat calls do not register twice. A scan is
	 * started only when Wi-Fi is enabled; otherwise no results arrive.
	 */
	private void scanForAPs(){
		if(now_ui != SHOW_UI.CAMERA_LIST)
			progressBar.setVisibility(View.VISIBLE);
		if(wifiManager == null)
			wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if(wifiReceiver == null){
			wifiReceiver = new WifiReceiver();
			registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}
		if(wifiManager.isWifiEnabled())
			wifiManager.startScan();
	}
	//===== handle, thread && UI element buttom method =====
	@Override
	protected void onStart(){
		// Refreshes my.noNetwork from the current Wi-Fi state each time the screen becomes
		// visible.
		if(my != null) my.noNetwork = MyUnity.checkWifi(context);
		super.onStart();
	}
	@Override
	protected void onResume(){
		System.out.println("onResume");
		// Returning to the list rescans so the rows match nearby networks; other states keep their
		// data.
		if(now_ui == SHOW_UI.REMOTER_LIST){
			scanForAPs();
		}
		super.onResume();
	}
	@Override
	protected void onPause(){
		// Tells the client callback to stop its dialog handling while the screen is paused.
		if(myHttpClientCallback != null && myHttpClientCallback.callback != null)
			myHttpClientCallback.callback.SendDialog(false);
		super.onPause();
	}
    @Override
    protected void onDestroy() {
		// The callback and receiver are released here. The receiver is set to null after
		// unregistering, so it is never unregistered twice, and pending handler messages are
		// removed so none run after the activity is gone.
		if(myHttpClientCallback != null && myHttpClientCallback.callback != null)
			myHttpClientCallback.callback.onDestroy();
    	if(wifiReceiver != null){
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
    	}
        if(handler != null) {
        	handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
    /**
     * Handles scan-result broadcasts and sorts networks by state. Networks whose SSID contains
     * "IOT_Fortune_" are kept only in REMOTER_LIST, all others only in CAMERA_LIST, and results in
     * any other state are dropped.
     */
    private class WifiReceiver extends BroadcastReceiver {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			List<RemoterInfo> list = new ArrayList<RemoterInfo>();
			List<ScanResult> scanResults = wifiManager.getScanResults();
			for(ScanResult result : scanResults){
				if(result.SSID.contains("IOT_Fortune_")){
					if(now_ui == SHOW_UI.REMOTER_LIST){
						list.add(new RemoterInfo(result.SSID, result.BSSID, "", RemoterInfo.getScanResultSecurity(result)));
					}
				}else{ 
					if(now_ui == SHOW_UI.CAMERA_LIST){
						list.add(new RemoterInfo(result.SSID, result.BSSID, "", RemoterInfo.getScanResultSecurity(result)));
					}
				}
			}
			if(now_ui == SHOW_UI.REMOTER_LIST || now_ui == SHOW_UI.CAMERA_LIST)
				progressBar.setVisibility(View.GONE);
			if(now_ui == SHOW_UI.REMOTER_LIST){
				// The old list object is cleared and replaced. setList then points the adapter at
				// the new list, since otherwise it would still show the old, now empty, one.
				remoter_list.clear();
				remoter_list = list;
				// The rows may have moved or gone, so the old selection is dropped.
				selectedRemoter = NOTHING;
				adapter.setList(remoter_list);
			}else if(now_ui == SHOW_UI.CAMERA_LIST){
				camera_list.clear();
				camera_list = list;
				// The spinner adapter's own items are refilled one by one in camera_list order, so
				// its positions match the camera_list lookups in its getView. changeUI then resets
				// the camera views for the new data.
				cameraAdapter.clear();
				for(RemoterInfo r : camera_list){
					cameraAdapter.insert(r, cameraAdapter.getCount());
				}
				cameraAdapter.notifyDataSetChanged();
				changeUI(SHOW_UI.CAMERA_LIST);
			}
		}
    }
    /**
     * List adapter for the remoter rows. It draws from its own list reference, which setList
     * replaces, and highlights the row at selectedRemoter.
     */
    private class MyListAdapter extends MyBaseAdapter{
		List<RemoterInfo> list;
		
		public MyListAdapter(Context context, List<RemoterInfo> list) {
			super(context, R.layout.main, R.id.mainlayout);
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}
		public void setList(List<RemoterInfo> list){
			this.list = list;
			notifyDataSetChanged();
		}

		@Override
		public void myView_create(ViewHolder holder, int position) {
			// Builds the row once per holder: an outer frame, an inner frame that carries the
			// highlight, the SSID text and a smaller gray MAC text.
			holder.v = new View[5];
			//0 framelayout
			holder.v[0] = ui.createFrameLayout(holder.main, 0, 1100, 150, Gravity.LEFT|Gravity.CENTER_VERTICAL, 0, 0, 0, 30);
			//1 inside framelayout
			holder.v[1] = ui.createFrameLayout((FrameLayout)holder.v[0], 0, 1000, 150, Gravity.LEFT|Gravity.CENTER_VERTICAL, 0, 0, 0, 0);
			//2 title text view
			holder.v[2] = ui.createTextView((FrameLayout)holder.v[1], 0, "", textSize-6, 1000, 80, 
					getResources().getColor(R.color.text), Gravity.LEFT|Gravity.CENTER_VERTICAL, Gravity.TOP|Gravity.LEFT, 10, 10, 0, 0);
			//3 mac address text view
			holder.v[3] = ui.createTextView((FrameLayout)holder.v[1], 0, "", textSize-20, 1000, 70, 
					Color.GRAY, Gravity.LEFT|Gravity.CENTER_VERTICAL, Gravity.TOP|Gravity.LEFT, 10, 80, 0, 0);				
		}
		@Override
		public void myView_setting(ViewHolder holder,int position) {
			FrameLayout fl_main = ((FrameLayout)holder.v[1]);
			TextView tv_ssid = ((TextView)holder.v[2]), 
					tv_mac = ((TextView)holder.v[3]);
			if(position < list.size()){
				// The selected row gets a light blue background and all others are transparent, so
				// the highlight is redrawn whenever the data changes.
				fl_main.setBackgroundColor(position == selectedRemoter ? Color.rgb(210, 249, 255) : Color.TRANSPARENT);
				String validSsid = list.get(position).getSSID();
				// Long SSIDs are cut: one of 35 characters is shown as its first 25 plus "...".
				// SSIDs of 26 to 30 characters are shown in full.
				if(validSsid.length() > 30)
					validSsid = validSsid.substring(0, 25) + "...";
				tv_ssid.setText(validSsid);
				tv_mac.setText(list.get(position).getMAC());
			}
		}
    }
    /**
     * Screen states in flow order; changeUI maps each to its visible views, and the back and next
     * handlers use it to choose their action.
     */
    private enum SHOW_UI{
    	REMOTER_LIST,
    	REMOTER_INFO,
    	REMOTER_CONNECTING,
    	CAMERA_LIST,
    	CONFIGURING,
    	CONFIGURE_OK
    }
    /**
     * Shows a non-cancelable alert for message 0. arg1 and arg2 are string resource ids for the
     * title and text, and obj must be the OK button's DialogInterface.OnClickListener.
     */
    private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				new AlertDialog.Builder(context)
				.setTitle(context.getString(msg.arg1))
				.setMessage(context.getString(msg.arg2))
				.setCancelable(false)	
				.setPositiveButton(context.getString(R.string.ok),(android.content.DialogInterface.OnClickListener) msg.obj).show();
				break;
			}
		}
	};
}
