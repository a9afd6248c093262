/*
 * Builds and runs a portrait camera-settings screen with three mode buttons, three seek bars for
 * exposure, volume and g-sensor level, and icons that sync the camera clock, format the card and
 * open an information screen. onCreate builds every view and registers a MyHttpClientCallback with
 * my.client. User actions go out through my.client.setSetting or sendResMode. onResume asks the
 * client for the current values, and the replies come back through the SetSettings methods, which
 * post codes to the handler so the bars and button images are updated there. The selected button
 * is tracked in my.currentResMode and my.currentTimeLapes, which changeBtnBg and the handler read
 * to choose highlighted or gray images.
 */
package com.renrador;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.renrador.tool.MyClientCallback;
import com.renrador.tool.MyHttpClientCallback;
import com.renrador.tool.MyUnity;
import com.renrador.tool.MyWifiInfo;
import com.renrador.tool.VolumeInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

/**
 * Relies on the inherited members my, ui, context and activity, none of which are declared in this
 * class.
 */
public class A4_2_CameraSettingActivity extends KeyEventActivity {
	
	private static final String TAG = A4_2_CameraSettingActivity.class.getSimpleName();
	private static final boolean isDebug = false;
	//FrameLayout
	private FrameLayout mainLayout;
	/**
	 * Transparent container for the mode buttons and the icon row, created with the offset
	 * topLayoutHeight.
	 */
	private FrameLayout middleLayout;	
	
	private int topLayoutHeight = 185;
	private int middleLayoutHeight = 1370;
	
	//ImageView
	private int topMargin = 60;
	/**
	 * leftMargin spaces the format and information icons from their left neighbour in the icon
	 * row.
	 */
	private int leftMargin = 60;	

	//resolution, time lapse mode
	private ImageView[] iv_res = new ImageView[MyUnity.VALUES_RES.length];
	/**
	 * The three mode buttons are indexed the same way as my.currentResMode: 0 and 1 are the
	 * resolution buttons and 2 is the time lapse button. changeBtnBg and the handler index this
	 * array directly, and onCreate fills only indexes 0 to 2.
	 */
	private Drawable[] draw_res_click = new Drawable[MyUnity.VALUES_RES.length];
	private Drawable[] draw_res_unclick = new Drawable[MyUnity.VALUES_RES.length];
	/**
	 * Time lapse images are indexed by my.currentTimeLapes, and loadDrawable fills indexes 0 to 4.
	 * Index 0 uses the same image in both arrays, so at that value the time lapse button looks the
	 * same whether or not it is selected.
	 */
	private Drawable[] draw_tls_click = new Drawable[MyUnity.TIMELAPES_VALUE.length];
	private Drawable[] draw_tls_unclick = new Drawable[MyUnity.TIMELAPES_VALUE.length];
	//date time, sdcard format, information
	private ImageView iv_sync;
	private ImageView iv_format;
	private ImageView iv_info;
	
	//seek bar layouts (exposure, volume, g-sensor)
	private FrameLayout exposureLayout;
	private FrameLayout volumeLayout;
	private FrameLayout gSensorLayout;
	//seek bar ctrl (exp, vol, g-sensor)
	private SeekBar sb_exposure;
	private SeekBar sb_volume;
	private SeekBar sb_gSensor;
	//exposure
	private final static int SET_EXPOSURE = 3;
	
	//volume
	private final static int SET_VOLUME = 1;
	/**
	 * Starts non-null so that a SET_VOLUME message still finds an object. setVolume replaces it
	 * with the camera's reply before posting SET_VOLUME.
	 */
	private VolumeInfo volumeInfo = new VolumeInfo();
	//g-sensor
	private final static int SET_G_SENSOR = 2;
	//time lapse
	private final static int SET_TIMELAPES = 4;
	/**
	 * Spinner shown while the card is formatted. It is built at the end of onCreate, dismissed by
	 * formatStatus and released in onDestroy.
	 */
	private ProgressDialog progressDialog;
	//callback
	private MyHttpClientCallback myHttpClientCallback;
	private MyClientCallback myClientCallback;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			// For the generic alert, arg1 and arg2 must be string resource ids for the title and
			// message. obj must be a DialogInterface.OnClickListener or null for the OK button, or
			// the cast throws.
			case 0:
				new AlertDialog.Builder(context)
					.setTitle(context.getString(msg.arg1))
					.setMessage(context.getString(msg.arg2))
					.setCancelable(false).setPositiveButton(context.getString(R.string.ok), (DialogInterface.OnClickListener) msg.obj).show();
				break;
			case SET_VOLUME:
				if(volumeInfo != null){
					// The max is set before the progress so that a value above the old max of 10
					// is not clamped to it.
					sb_volume.setMax(volumeInfo.getMaxVolume());
					sb_volume.setProgress(volumeInfo.getValue());
				}
				break;
			case SET_G_SENSOR:
				// The message carries no value, so the position is read from my.cameraSettings.
				// setProgress here fires onProgressChanged with fromUser false, which sends that
				// same value back out through setSetting.
				if(my != null)
					if(my.cameraSettings != null){
						sb_gSensor.setProgress(my.cameraSettings.getGsensor());
					}
				break;
			case SET_EXPOSURE:
				if(my != null)
					if(my.cameraSettings != null){
						// The EV value is used directly as a bar position, so it shows unclamped
						// only within 0 to 12.
						sb_exposure.setProgress(my.cameraSettings.getEV());
					}
				break;
			case SET_TIMELAPES:
				// Redraws the time lapse button for my.currentTimeLapes, highlighted only when the
				// preview mode string is "NotVideomode". At time lapse value 0 the highlight moves
				// back to the current resolution button: with mode 1, for example, iv_res[2] goes
				// gray and iv_res[1] is highlighted.
				iv_res[2].setBackgroundDrawable(my.mjpeg_status_mode.equals("NotVideomode") ? 
						draw_tls_click[my.currentTimeLapes]:draw_tls_unclick[my.currentTimeLapes]);
				if(my.currentTimeLapes == 0)
					changeBtnBg(2, my.currentResMode);
				break;
			default:
				break;
			}
			
		}

	};
	
	
	/**
	 * read drawables from resources
	 */
	private void loadDrawable(){
		//resolution button
		draw_res_click[0] 	= ui.readBitmapDrawableForWR(R.drawable.resolution_btn_1080_big);
		draw_res_unclick[0] = ui.readBitmapDrawableForWR(R.drawable.resolution_btn_1080_gray);
		draw_res_click[1] 	= ui.readBitmapDrawableForWR(R.drawable.resolution_btn_720_big);
		draw_res_unclick[1] = ui.readBitmapDrawableForWR(R.drawable.resolution_btn_720_gray);
		draw_res_click[2] 	= ui.readBitmapDrawableForWR(R.drawable.resolution_btn_pic_big);
		draw_res_unclick[2] = ui.readBitmapDrawableForWR(R.drawable.resolution_btn_pic_gray);
		//time lapses button
		draw_tls_click[0] 	= ui.readBitmapDrawableForWR(R.drawable.c_setting_video_10s2);
		draw_tls_unclick[0] = ui.readBitmapDrawableForWR(R.drawable.c_setting_video_10s2);
		// Indexes 1 to 4 each pair an image ending in 1 for the selected state with one ending in
		// 2 for the unselected state.
		draw_tls_click[1] 	= ui.readBitmapDrawableForWR(R.drawable.c_setting_video_10s1);
		draw_tls_unclick[1] = ui.readBitmapDrawableForWR(R.drawable.c_setting_video_10s2);
		draw_tls_click[2] 	= ui.readBitmapDrawableForWR(R.drawable.c_setting_video_20s1);
		draw_tls_unclick[2] = ui.readBitmapDrawableForWR(R.drawable.c_setting_video_20s2);
		draw_tls_click[3] 	= ui.readBitmapDrawableForWR(R.drawable.c_setting_video_30s1);
		draw_tls_unclick[3] = ui.readBitmapDrawableForWR(R.drawable.c_setting_video_30s2);
		draw_tls_click[4] 	= ui.readBitmapDrawableForWR(R.drawable.c_setting_video_60s1);
		draw_tls_unclick[4] = ui.readBitmapDrawableForWR(R.drawable.c_setting_video_60s2);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Velbetor_UI.setFullScreen(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.main);
		// The drawables must be loaded before the buttons below read them for their first
		// backgrounds.
		loadDrawable();
		// Without a client the screen hands over to the login activity and returns before any view
		// or callback is built.
		if(my != null && my.client != null){
				// Marks the shared mode as settings while this screen is up; the back button and
				// the else branch change it again.
				my.currentMode = MyUnity.MODE_SETTING;
				
				//generate main activity ui
				mainLayout = ui.getFrameLayoutFromID(R.id.mainlayout, R.drawable.setup_bg);

				//middle layout
				middleLayout = ui.createFrameLayout(mainLayout, 0, ui.SOURCE_IMAGE_WIDTH, -1, Gravity.TOP|Gravity.LEFT, 0, topLayoutHeight, 0, 0);
				middleLayout.setBackgroundColor(Color.TRANSPARENT);
				exposureLayout = ui.createFrameLayout(mainLayout, 0, ui.SOURCE_IMAGE_WIDTH, 200, Gravity.CENTER, 0, 300, 0, 0);
				volumeLayout = ui.createFrameLayout(mainLayout, 0, ui.SOURCE_IMAGE_WIDTH, 200, Gravity.CENTER, 0, 550, 0, 0);
				gSensorLayout = ui.createFrameLayout(mainLayout, 0, ui.SOURCE_IMAGE_WIDTH, 200, Gravity.CENTER, 0, 800, 0, 0);
				
				//back
				ui.createImageView(mainLayout, 1, R.drawable.top_back1, R.drawable.top_back2, 0, 0, 1, Gravity.TOP|Gravity.LEFT,20, 0, 0, 0, new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Set to MODE_NOTHING during the transition, then MODE_PREVIEW once
						// changeUi returns.
						my.currentMode = MyUnity.MODE_NOTHING;
						MyUnity.changeUi(activity, context, A4_SettingModeActivity.class, MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
						my.currentMode = MyUnity.MODE_PREVIEW;
					}});
				
				
				LinearLayout middle_ll = ui.createLinearLayout(middleLayout, 0, true, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 200, 0, 0);
				
				LinearLayout ll_res = ui.createLinearLayout(middle_ll, 0, false, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
				//resolution 1920*1080
				iv_res[0] = ui.createImageView(ll_res, 0, R.drawable.resolution_btn_1080_big, 0, 0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null);
				// A resolution button starts highlighted only when the preview mode string is
				// "Videomode" and its index matches my.currentResMode. Otherwise it shows its gray
				// image.
				iv_res[0].setBackgroundDrawable(my.mjpeg_status_mode.equals("Videomode") && my.currentResMode == 0 ? 
						draw_res_click[0] : draw_res_unclick[0]);
				iv_res[0].setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Acts on ACTION_DOWN and returns true to consume the gesture.
							// Pressing the button that is already selected does nothing. Otherwise
							// the highlight moves, the client is told, and my.currentResMode is
							// updated last, because changeBtnBg needs the old value to gray out
							// the previous button.
							if(my.currentResMode != 0){
								changeBtnBg(my.currentResMode, 0);
								if(my.client != null)
									my.client.sendResMode(0);
								my.currentResMode = 0;
							}
							
							break;
						default:
							break;
						}
						return true;
					}
				});
				//resolution 1280*720
				iv_res[1] = ui.createImageView(ll_res, 0, R.drawable.resolution_btn_720_big, 0, 0, 0, 0, Gravity.CENTER, 60, 0, 0, 0, null);
				iv_res[1].setBackgroundDrawable(my.mjpeg_status_mode.equals("Videomode") && my.currentResMode == 1 ? 
						draw_res_click[1] : draw_res_unclick[1]);
				iv_res[1].setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Same sequence as the first button, for mode 1.
							if(my.currentResMode != 1){
								changeBtnBg(my.currentResMode, 1);
								if(my.client != null)
									my.client.sendResMode(1);
								my.currentResMode = 1;
							}
							break;
						default:
							break;
						}
						return true;
					}
				});
				//time lapse mode; pressing it again steps through the time lapse values
				iv_res[2] = ui.createImageView(ll_res, 0, R.drawable.c_setting_video_10s1, 0, 0, 0, 0, Gravity.CENTER, 60, 0, 0, 0, null);
				// The time lapse button starts on the image for my.currentTimeLapes, highlighted
				// only when the preview mode string is "NotVideomode".
				iv_res[2].setBackgroundDrawable(my.mjpeg_status_mode.equals("NotVideomode") ? 
						draw_tls_click[my.currentTimeLapes] : draw_tls_unclick[my.currentTimeLapes]);
				iv_res[2].setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Runs before the mode check. From another mode it moves the highlight
							// here. When already in mode 2, changeBtnBg(2, 2) grays and then
							// re-highlights the same button, so it stays highlighted.
							changeBtnBg(my.currentResMode, 2);
							if(my.currentResMode != 2){
								if(my.client != null)
									my.client.sendResMode(2);
								my.currentResMode = 2;
							} else {
								// A second press asks the camera for the next time lapse value,
								// wrapping after 4 to 1: 0 sends TIMELAPES_VALUE[1], 2 sends
								// TIMELAPES_VALUE[3] and 4 sends TIMELAPES_VALUE[1].
								// my.currentTimeLapes is not changed here; the image follows when
								// setTimelapes posts SET_TIMELAPES.
								int currentTLS = my.currentTimeLapes;
								my.client.setSetting(MyUnity.SET_TIMELAPES, "TimeLapes", MyUnity.TIMELAPES_VALUE[currentTLS < 4 ? currentTLS+1 : 1]);
							}
							break;
						default:
							break;
						}
						return true;
					}
				});
				// The row's top margin is topMargin plus 120 on a pad and plus 100 otherwise,
				// giving 180 or 160.
				LinearLayout ll_bottom = ui.createLinearLayout(middle_ll, 0, false, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT , Gravity.CENTER, 0, 	my.isPad ? topMargin + 120 : topMargin + 100, 0, 0);
				//synchronize camera time with the device's date time
				iv_sync = ui.createImageView(ll_bottom, 0, R.drawable.c_setting_time, 0, 0, 0, 0, Gravity.CENTER_VERTICAL|Gravity.LEFT, 0, 0, 0, 0, new View.OnClickListener(){
					@SuppressLint("SimpleDateFormat")
					@Override
					public void onClick(View v) {
						// SendDialog(true) is called before the request, and onPause calls
						// SendDialog(false).
						myHttpClientCallback.callback.SendDialog(true);
						// Formats the local time as a four-digit year followed by a two-digit
						// month, day, hour, minute and second, each separated by '$', in the
						// device's default time zone.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss");
						my.client.setSetting(MyUnity.TIME_SETTINGS, "TimeSettings", sdf.format(new Date()));
					}});
				//format sdcard
				iv_format = ui.createImageView(ll_bottom, 0, R.drawable.c_setting_sdcard1, 0, 0, 0, 0, Gravity.CENTER_VERTICAL|Gravity.LEFT, leftMargin, 0, 0, 0, new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Formatting needs confirmation. OK shows the spinner and sends the
						// request, and Cancel only closes the dialog. The spinner stays up until
						// formatStatus reports back.
						Unity.createAlertDialog(context, getString(R.string.warning), getString(R.string.format_warning), null, 
								getString(R.string.ok), getString(R.string.cancel), null, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// progressDialog is assigned at the end of onCreate, before any
								// click can arrive.
								progressDialog.show();
								my.client.setSetting(MyUnity.FORMAT, "FORMATSD", "format");
							}

						}, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					}});
				//information
				iv_info = ui.createImageView(ll_bottom, 0, R.drawable.c_setting_info1, 0, 0, 0, 0, Gravity.CENTER_VERTICAL|Gravity.LEFT, leftMargin, 0, 0, 0, new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Opens the information screen with the forward transition; unlike the
						// back button, this leaves my.currentMode unchanged.
						MyUnity.changeUi(activity, context, A4_4_InformationActivity.class, MyUnity.EFFECTS.ACTIVITY_EFFECTS_NEXT);
					}});
				
				
				//exposure
				BitmapFactory.Options opts_exposure = ui.getImageWH(R.drawable.c_setting_exposure_minus, false);
				FrameLayout fl_exposure_minus = ui.createFrameLayout(exposureLayout, 0, opts_exposure.outWidth + 100, opts_exposure.outHeight + 100, Gravity.CENTER_VERTICAL|Gravity.LEFT, 20, 0, 0, 0);
				fl_exposure_minus.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Each press steps the bar by one, and setProgress clamps the result at 0
						// and at the max. A real change fires onProgressChanged with fromUser
						// false, which sends the new value at once.
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							sb_exposure.setProgress(sb_exposure.getProgress() - 1);
						}
						return false;
					}});
				ui.createImageView(fl_exposure_minus, 0, R.drawable.c_setting_exposure_minus, 0, 0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null);
				// The background strip is SOURCE_IMAGE_WIDTH - 450 wide, the same width given to
				// the seek bar below, so the track lies on the strip.
				FrameLayout fl_exposure = ui.createFrameLayout(exposureLayout, 0, ui.SOURCE_IMAGE_WIDTH - 450, 70, Gravity.CENTER, 0, 0, 0, 0);
				fl_exposure.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.c_setting_bar));
				// Inflating with mainLayout as parent but without attaching gives the view
				// FrameLayout parameters. The view is then added to exposureLayout with its own
				// parameters.
				FrameLayout fl_exposure_sb = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.my_seekbar, mainLayout, false);
				// Plain LayoutParams take pixels, so the sizes are multiplied by ui.scaleW and
				// ui.scaleH here.
				android.widget.FrameLayout.LayoutParams params_exposure_sb = new android.widget.FrameLayout.LayoutParams((int)((ui.SOURCE_IMAGE_WIDTH- 450) * ui.scaleW), (int)(120 * ui.scaleH), Gravity.CENTER);
				exposureLayout.addView(fl_exposure_sb, params_exposure_sb);
				sb_exposure = (SeekBar) fl_exposure_sb.findViewById(R.id.seekBar);
				// Thirteen positions, 0 to 12, each an index into MyUnity.EXPOSURE_STATUS. The
				// table entry, not the bar position, is what gets sent.
				sb_exposure.setMax(12);
				sb_exposure.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Last progress seen, kept so that onStopTrackingTouch can send it.
					private int progress;
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// A drag sends only once, when the finger lifts.
						my.client.setSetting(MyUnity.SET_EXPOSURE, "Exposure", String.valueOf(MyUnity.EXPOSURE_STATUS[progress]));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						this.progress = progress;
						// Changes made by code, from the plus and minus pads or from the handler,
						// are sent at once, since no stop-tracking call follows them. For example,
						// a tap on plus at 5 moves the bar to 6 and sends EXPOSURE_STATUS[6].
						if(!fromUser){
							my.client.setSetting(MyUnity.SET_EXPOSURE, "Exposure", String.valueOf(MyUnity.EXPOSURE_STATUS[this.progress]));
						}
					}
				});
				FrameLayout fl_exposure_plus = ui.createFrameLayout(exposureLayout, 0, opts_exposure.outWidth + 100, opts_exposure.outHeight + 100,Gravity.CENTER_VERTICAL| Gravity.RIGHT, 0, 0, 20, 0);
				fl_exposure_plus.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							sb_exposure.setProgress(sb_exposure.getProgress() + 1);
						}
						return false;
					}});
				ui.createImageView(fl_exposure_plus, 0, R.drawable.c_setting_exposure_plus, 0, 0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null);
				
				//volume
				BitmapFactory.Options opts = ui.getImageWH(R.drawable.c_setting_bar_minus, false);
				FrameLayout fl_minus = ui.createFrameLayout(volumeLayout, 0, opts.outWidth + 100, opts.outHeight + 100, Gravity.CENTER_VERTICAL|Gravity.LEFT, 20, 0, 0, 0);
				fl_minus.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							sb_volume.setProgress(sb_volume.getProgress() - 1);
						}
						return false;
					}});
				ui.createImageView(fl_minus, 0, R.drawable.c_setting_bar_minus, 0, 0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null);
				FrameLayout fl_volume = ui.createFrameLayout(volumeLayout, 0, ui.SOURCE_IMAGE_WIDTH - 450, 70, Gravity.CENTER, 0, 0, 0, 0);
				fl_volume.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.c_setting_bar));
				FrameLayout fl_volume_sb = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.my_seekbar, mainLayout, false);
				android.widget.FrameLayout.LayoutParams params_volume_sb = new android.widget.FrameLayout.LayoutParams((int)((ui.SOURCE_IMAGE_WIDTH- 450) * ui.scaleW), (int)(120 * ui.scaleH), Gravity.CENTER);
				volumeLayout.addView(fl_volume_sb, params_volume_sb);
				sb_volume = (SeekBar) fl_volume_sb.findViewById(R.id.seekBar);
				// Starts with a max of 10, but the handler resets the max from the camera's
				// VolumeInfo. The raw position is sent as the volume value, so 7 is sent as "7".
				sb_volume.setMax(10);
				sb_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					private int progress;
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						my.client.setSetting(MyUnity.SET_VOLUME, "Audio.Input.Volume.Value", String.valueOf(progress));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						this.progress = progress;
						if(!fromUser){
							my.client.setSetting(MyUnity.SET_VOLUME, "Audio.Input.Volume.Value", String.valueOf(progress));
						}
					}
				});
				FrameLayout fl_plus = ui.createFrameLayout(volumeLayout, 0, opts.outWidth + 100, opts.outHeight + 100,Gravity.CENTER_VERTICAL| Gravity.RIGHT, 0, 0, 20, 0);
				fl_plus.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							sb_volume.setProgress(sb_volume.getProgress() + 1);
						}
						return false;
					}});
				ui.createImageView(fl_plus, 0, R.drawable.c_setting_bar_plus, 0, 0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null);
				
				//g-sensor
				FrameLayout fl_gSensorMinus = ui.createFrameLayout(gSensorLayout, 0, opts.outWidth + 100, opts.outHeight + 100, Gravity.CENTER_VERTICAL|Gravity.LEFT, 20, 0, 0, 0);
				fl_gSensorMinus.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							sb_gSensor.setProgress(sb_gSensor.getProgress() - 1);
						}
						return false;
					}});
				ui.createImageView(fl_gSensorMinus, 0, R.drawable.c_setting_gsensor_minus, 0, 0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null);
				FrameLayout fl_gSensorBg = ui.createFrameLayout(gSensorLayout, 0, ui.SOURCE_IMAGE_WIDTH - 450, 70, Gravity.CENTER, 0, 0, 0, 0);
				fl_gSensorBg.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.c_setting_bar));
				FrameLayout fl_gSensor_sb = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.my_seekbar, mainLayout, false);
				android.widget.FrameLayout.LayoutParams params_gSensor_sb = new android.widget.FrameLayout.LayoutParams((int)((ui.SOURCE_IMAGE_WIDTH- 450) * ui.scaleW), (int)(120 * ui.scaleH), Gravity.CENTER);
				gSensorLayout.addView(fl_gSensor_sb, params_gSensor_sb);
				sb_gSensor = (SeekBar) fl_gSensor_sb.findViewById(R.id.seekBar);
				// One position per entry of G_SENSOR_STATUS, so every position is a valid index.
				// The entry string itself is sent.
				sb_gSensor.setMax(MyUnity.G_SENSOR_STATUS.length - 1);
				sb_gSensor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					private int progress;
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						my.client.setSetting(MyUnity.SET_G_SENSOR, "Camera.Menu.CurrentValue.Gsensor", MyUnity.G_SENSOR_STATUS[progress]);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						this.progress = progress;
						if(!fromUser){
							my.client.setSetting(MyUnity.SET_G_SENSOR, "Camera.Menu.CurrentValue.Gsensor", MyUnity.G_SENSOR_STATUS[progress]);
						}
					}
				});
				FrameLayout fl_gSensorPlus = ui.createFrameLayout(gSensorLayout, 0, opts.outWidth + 100, opts.outHeight + 100,Gravity.CENTER_VERTICAL| Gravity.RIGHT, 0, 0, 20, 0);
				fl_gSensorPlus.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							sb_gSensor.setProgress(sb_gSensor.getProgress() + 1);
						}
						return false;
					}});
				ui.createImageView(fl_gSensorPlus, 0, R.drawable.c_setting_gsensor_plus, 0, 0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null);
				
				//HttpClientCallback
				myHttpClientCallback = new MyHttpClientCallback(this, this, my);
				myHttpClientCallback.SetSettingsFunc(new MyHttpClientCallback.SetSettings() {
					
					@Override
					public void setWifiInfo(MyWifiInfo info) {}
					
					@Override
					public void setVolume(VolumeInfo info) {
						// Stores the reply for the handler to read, then posts SET_VOLUME.
						volumeInfo = info;
						handler.sendEmptyMessage(SET_VOLUME);
					}
					
					@Override
					public void resetWifiSetting() {}
					
					@Override
					public void connectStatus() {}
					
					@Override
					public void resetCameraSetting(boolean isConnected) {
						// Moves the highlight from the locally tracked mode to the camera's video
						// resolution and then adopts it. changeBtnBg must run before the
						// assignment because it grays the old index first.
						if(my != null)
							if(my.cameraSettings != null){
								changeBtnBg(my.currentResMode, my.cameraSettings.getVideoRes());
								my.currentResMode = my.cameraSettings.getVideoRes();
							}
					}
					
					@Override
					public void reconnect(boolean result) {}
					
					@Override
					public void configureResult(boolean result) {}
					
					@Override
					public void setCardFree(int value) {}
					
					@Override
					public void setBatteryStatus(int status) {}
					
					@Override
					public void formatStatus(MyData.FORMAT_STATUS status) {
						// The spinner is dismissed for every status. Only FAILED and UNSUPPORTED
						// show a message; any other status closes silently.
						if(progressDialog != null){
							progressDialog.dismiss();
						}
						switch (status) {
						case FAILED:
							showAlertDialog(getString(R.string.format_failed));
							break;
						case UNSUPPORTED:
							showAlertDialog(getString(R.string.format_not_support));	
							break;
						default:
							break;
						}
					}
					
					@Override
					public void setGsensorStatus(int gSensor) {
						// The argument is ignored, as it is in setExposure and setTimelapes; the
						// handler reads my.cameraSettings or my.currentTimeLapes instead.
						handler.sendEmptyMessage(SET_G_SENSOR);
					}

					@Override
					public void setExposure(int exposure) {
						handler.sendEmptyMessage(SET_EXPOSURE);
					}

					@Override
					public void setTimelapes(int timelapes) {
						handler.sendEmptyMessage(SET_TIMELAPES);
					}
				});
				// Hands the callback object behind the SetSettings methods above to the client.
				my.client.setCallback(myHttpClientCallback.callback);
				//progress dialog
				progressDialog = new ProgressDialog(context);
				// Cannot be cancelled by the user, so it stays up until formatStatus or onDestroy
				// dismisses it.
				progressDialog.setCancelable(false);
				progressDialog.setMessage(context.getString(R.string.tarnsmitting));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				
			} else {
				MyUnity.changeUi(activity, context, A1_LoginActivity.class, MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
				// The mode is cleared after the switch is started, and return skips all the setup
				// above.
				my.currentMode = MyUnity.MODE_NOTHING;
				return;
			}
	}

	/**
	 * 
	 * @param before want to change first params(before mode)
	 * @param after want to change second params(after mode)
	 */
	public void changeBtnBg(int before, int after){
		// Both indexes must be 0 to 2. Missing buttons are skipped, so a call made before the
		// views exist does nothing.
		if(iv_res == null)
			return;
		if(iv_res[before] == null || iv_res[after] == null)
			return;

		// Grays first, then highlights, so when before equals after the button ends highlighted.
		// Index 2 uses the time lapse images for my.currentTimeLapes: changeBtnBg(0, 2), for
		// example, grays button 0 and shows draw_tls_click[my.currentTimeLapes].
		if(before == 2)
			iv_res[before].setBackgroundDrawable(draw_tls_unclick[my.currentTimeLapes]);
		else
			iv_res[before].setBackgroundDrawable(draw_res_unclick[before]);
		
		if(after == 2){
			iv_res[after].setBackgroundDrawable(draw_tls_click[my.currentTimeLapes]);
		}else
			iv_res[after].setBackgroundDrawable(draw_res_click[after]);
	}
	
	/**
	 * Sets button before to the highlighted time lapse image at index after, so after is a time
	 * lapse index, not a mode.
	 */
	public void changeSameBtnBg(int before, int after){
		if(iv_res == null)
			return;
		if(iv_res[before] == null)
			return;
		
		iv_res[before].setBackgroundDrawable(draw_tls_click[after]);
	}
	
	@Override
	protected void onStart() {
		// The network check runs before super.onStart, so my.noNetwork is current when onResume
		// reads it.
		if(my != null)
			my.noNetwork = MyUnity.checkWifi(context);
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		if(!my.noNetwork)
			if(my.connected){
				// With a connected network, asks the client for volume, g-sensor, exposure, time
				// lapse and preview mode. The replies arrive through the callback registered in
				// onCreate and update the screen through the handler.
				my.client.getSettings(MyUnity.GET_VOLUME, "Audio.Input.Volume&property=Camera.Menu.CurrentValue.Audio");
				my.client.getSettings(MyUnity.GET_G_SENSOR, "Camera.Menu.CurrentValue.Gsensor");
				my.client.getSettings(MyUnity.GET_EXPOSURE, "Camera.Menu.DefaultValue.EV");
				my.client.getSettings(MyUnity.GET_TIMELAPES, "Camera.Menu.CurrentValue.TimeLapes");
				my.client.getSettings(MyUnity.GET_MJPEG_STATUS_MODE, "Camera.Preview.MJPEG.status.mode");
				// Both branches highlight the current mode button. When no camera settings are
				// held yet, the default menu is requested as well.
				if(my.cameraSettings != null){
					if(my.currentResMode == 2)
						iv_res[my.currentResMode].setBackgroundDrawable(draw_tls_click[my.currentTimeLapes]);
					else
						iv_res[my.currentResMode].setBackgroundDrawable(draw_res_click[my.currentResMode]);
				} else {
					my.client.getSettings(MyUnity.GET_CAMERA_SETTINS, "Camera.Menu.DefaultValue");
					if(my.currentResMode == 2)
						iv_res[my.currentResMode].setBackgroundDrawable(draw_tls_click[my.currentTimeLapes]);
					else
						iv_res[my.currentResMode].setBackgroundDrawable(draw_res_click[my.currentResMode]);
				}
				
			}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Calls SendDialog(false) whenever the screen leaves the foreground.
		if(myHttpClientCallback != null)
			if(myHttpClientCallback.callback != null)
				myHttpClientCallback.callback.SendDialog(false);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Tells the callback object that the screen is going away before the spinner is released.
		if(myHttpClientCallback != null)			
			if(myHttpClientCallback.callback != null)
				myHttpClientCallback.callback.onDestroy();
		// Dismissing before destroy keeps the spinner from outliving its window. Setting it to
		// null lets formatStatus skip a late dismiss.
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}

}
