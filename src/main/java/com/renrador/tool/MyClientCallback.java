/*
 * Turns events from a client connection into screen updates: battery and memory-card icons, a
 * "transmitting" spinner with a timeout, warning dialogs, and switches between the login,
 * preview/record, playback and settings activities. Most callback methods post a message to one
 * Handler, so view work runs on that handler's thread; card and record state also go straight to
 * the registered SetPreview screen. Dialog text and its click listener are stored in fields before
 * the show message is posted, and alertDialogType stops a dialog of the same type from stacking.
 * The icon views exist only after setBatteryObject and setSDcardObject run, and onDestroy makes
 * the handler drop most later messages.
 */
package com.renrador.tool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.renrador.A1_LoginActivity;
import com.renrador.A2_PreviewAndRecordModeActivity;
import com.renrador.A3_PlaybackModeActivity;
import com.renrador.A4_SettingModeActivity;
import com.renrador.MyData;
import com.renrador.R;
import com.renrador.tool.MyUnity.EFFECTS;

import velbetor.lib.Velbetor_UI;

public class MyClientCallback {
	/**
	 * Message codes for the handler's what field; each posting method picks one, and handleMessage
	 * dispatches on it.
	 */
	private final int Handler_Timeout = 0;
	private final int Handler_Connect = 1;
	private final int Handler_battery = 2;
	private final int Handler_card = 3;
	private final int Handler_SendDialog = 4;

	private final int Handler_ShowAlertDialog = 6;
	private final int Handler_ShowAlertDialog2 = 7;
	private final int Handler_ChangeMode = 8;

	private final int Handler_batteryCharger = 9;
	
	/**
	 * Battery views stay null until setBatteryObject; the battery handlers do nothing while bLow
	 * is null.
	 */
	private ImageView bNormal = null, bLow = null, bInner1 = null, bInner2 = null, bInner3 = null;
	private ImageView bCharging = null, sNormal = null;
	/**
	 * Card backgrounds, loaded in setSDcardObject and swapped onto sNormal by the card handler.
	 */
	private Drawable card_normal, card_full, card_unknow_error, no_card;
	/**
	 * Card states travel as the message obj and are matched with equals, so a sender must pass one
	 * of these strings.
	 */
	private static String CARD_FULL = "CARD FULL", CARD_UNKNOW_ERROR = "CARD UNKNOW ERROR";
	private static String CARD_FORMAT_ERROR = "CARD FORMAT ERROR", NO_CARD = "NO CARD";
	private static String CARD_FREE = "CARD FREE";
	private Activity activity;
	private Context context;
	private ProgressDialog sendDialog;
	private Velbetor_UI ui;
	/**
	 * Spinner timeout of 30 000 ms, restarted each time the spinner is shown.
	 */
	private int timeout = 1000 * 30;
	private Handler handler;
	
	private String timeoutString;
	/**
	 * Set by onDestroy; every branch of handleMessage except mode changes checks it and then does
	 * nothing.
	 */
	private boolean onDestroy_f = false;
	private MyData my;
	
	/**
	 * Type of the last alert shown; a show message carrying the same type opens no new dialog
	 * until this goes back to Nothing.
	 */
	public AlertDialogType alertDialogType = AlertDialogType.Nothing;
	private String alertDialogText = "";
	/**
	 * 35 000 ms: the spinner timeout plus five seconds.
	 */
	private int alertDialogTimeout = timeout + (1000 * 5);
	
	/**
	 * Set by setTimeoutString; it sends timeout() to the no-network dialog instead of the
	 * mode-based handling.
	 */
	private boolean A1_Flag = false;
	
	public static enum AlertDialogType {
		Nothing,
		CardProtected, 
		CardFormatError,
		CardUnknowError,
		CardFull,
		NoCard,
		PowerOff,
		SwitchFail,
		NoNetwork,
	};
	
	@SuppressLint("HandlerLeak")
	public MyClientCallback(Activity activity, Context context, MyData my) {
		// Handler() binds to the Looper of the thread running this constructor, so every posted
		// message is handled on that thread.
		handler = new Handler() {

			public void handleMessage(Message msg) {
				if (msg.what == Handler_Timeout)
				{
					if (!onDestroy_f)
						Toast.makeText(context, timeoutString, Toast.LENGTH_SHORT).show();
				}
				else if (msg.what == Handler_Connect) {
					if (!onDestroy_f)
						setViewEnabled(activity.findViewById(R.id.mainlayout), true);
				}
				else if (msg.what == Handler_batteryCharger) {
					if (onDestroy_f || bLow == null) {
						
					} else {
						// The charger flag arrives boxed in obj from batteryCharger.
						Boolean bCharger = (Boolean)msg.obj;
						if (bCharger) {
							bNormal.setVisibility(View.GONE);
							bLow.setVisibility(View.GONE);
							bInner1.setVisibility(View.GONE);
							bInner2.setVisibility(View.GONE);
							bInner3.setVisibility(View.GONE);
							bCharging.setVisibility(View.VISIBLE);
						} else {
							bCharging.setVisibility(View.GONE);
							// When charging stops, the stored my.battery level is reposted so the
							// bars are redrawn.
							handler.sendMessage(Message.obtain(handler, Handler_battery, my.battery, 0));
						}
							
					}
						
				}
				else if (msg.what == Handler_battery) {
					if (onDestroy_f || bLow == null) {

					}
					else if (my.batteryCharger) {
						bNormal.setVisibility(View.GONE);
						bLow.setVisibility(View.GONE);
						bInner1.setVisibility(View.GONE);
						bInner2.setVisibility(View.GONE);
						bInner3.setVisibility(View.GONE);
						bCharging.setVisibility(View.VISIBLE);
					}
					else if (msg.arg1 >= 0) {
						if (msg.arg1 <= 2) {
							bLow.setVisibility(View.VISIBLE);
							bNormal.setVisibility(View.GONE);
							bInner1.setVisibility(View.GONE);
							bInner2.setVisibility(View.GONE);
							bInner3.setVisibility(View.GONE);
						} else {
							bLow.setVisibility(View.GONE);
							bNormal.setVisibility(View.VISIBLE);
							bInner1.setVisibility(View.VISIBLE);
							bInner2.setVisibility(msg.arg1 >= 4 ? View.VISIBLE : View.GONE);
							bInner3.setVisibility(msg.arg1 == 5 ? View.VISIBLE : View.GONE);
						}
						bCharging.setVisibility(View.GONE);
					} else {
						bLow.setVisibility(View.GONE);
						bNormal.setVisibility(View.GONE);
						bInner1.setVisibility(View.GONE);
						bInner2.setVisibility(View.GONE);
						bInner3.setVisibility(View.GONE);
						bCharging.setVisibility(View.GONE);
					}
				} else if (msg.what == Handler_card) {
					if (onDestroy_f) {
						
					}
					else if (sNormal == null) {
						
					}
					else {
						// One of the card status strings posted by the callback methods or by
						// setSDcardObject.
						String msg_str = (String)msg.obj;
						if (msg_str.equals(CARD_FREE) ) {
							sNormal.setBackgroundDrawable(card_normal);
						}
						else if (msg_str.equals(CARD_FULL) ) {
							sNormal.setBackgroundDrawable(card_full);
						}						
						else if (msg_str.equals(CARD_UNKNOW_ERROR) ) {
							sNormal.setBackgroundDrawable(card_unknow_error);
						}												
						else if (msg_str.equals(CARD_FORMAT_ERROR) ) {
						}	
						else if (msg_str.equals(NO_CARD) ) {
							sNormal.setBackgroundDrawable(no_card);
						}						
					}
				} else if (msg.what == Handler_SendDialog) {
					if (!onDestroy_f) {
						// arg1 1 shows the spinner and restarts the 30 s timer; any other value
						// hides it and cancels the timer.
						if (msg.arg1 == 1) {
							if (!sendDialog.isShowing())
								sendDialog.show();
							removeCallbacks(sendTimeoutRunnable);
							postDelayed(sendTimeoutRunnable, timeout);
						}
						else {
							if (sendDialog.isShowing())
								sendDialog.cancel();	
							removeCallbacks(sendTimeoutRunnable);
						}
					}
				} else if (msg.what == Handler_ShowAlertDialog) {
					if (onDestroy_f) {
						
					} else {
						// A type equal to the stored one means that dialog is already up, so none
						// is built.
						if (alertDialogType != (AlertDialogType)msg.obj) {
							new AlertDialog.Builder(context)
							.setTitle(context.getString(R.string.warning))
							.setMessage(alertDialogText)
							.setNeutralButton(context.getString(R.string.ok), alertDialogClick)
							.show();
							// Recording the type keeps repeated events from stacking dialogs until
							// a listener or delayed reset clears it.
							alertDialogType = (AlertDialogType)msg.obj;
						}
					}					
				} else if (msg.what == Handler_ShowAlertDialog2) {
					if (onDestroy_f) {
						
					} else {
						if (alertDialogType != (AlertDialogType)msg.obj) {
							new AlertDialog.Builder(context)
							.setTitle(context.getString(R.string.warning))
							.setMessage(alertDialogText)
							.setPositiveButton(context.getString(R.string.ok), alertDialogClick)
							.setNegativeButton(context.getString(R.string.cancel), alertDialogClick2)
							.show();
							alertDialogType = (AlertDialogType)msg.obj;
						}
					}					
				} else if (msg.what == Handler_ChangeMode) {
					// arg1 is the mode being left and arg2 the target, as posted by
					// callback.changeMode.
					int beforeMode = msg.arg1;
					int afterMode = msg.arg2;
					System.out.println("changeMode beforeMode = " + beforeMode + ", afterMode = " + afterMode);
					switch(afterMode) {
					case MyUnity.MODE_REC:
						// For record mode: leaving refresh asks the preview to refresh with 2,
						// leaving preview only flips the record status, and any other source opens
						// the preview activity with a next or back effect chosen by
						// my.socket.firstFlag.
						if (beforeMode == MyUnity.MODE_REFRESH) {
							if (setPreview != null)
								setPreview.refresh(2);
						} else if (beforeMode != MyUnity.MODE_PREVIEW) {
							MyUnity.changeUi(activity, context, A2_PreviewAndRecordModeActivity.class, 
									my.socket.firstFlag ? EFFECTS.ACTIVITY_EFFECTS_NEXT : EFFECTS.ACTIVITY_EFFECTS_BACK);
						}
						else {
							if (setPreview != null)
								setPreview.setRecordStatus(true);
						}
						break;
					case MyUnity.MODE_PREVIEW:
						// Coming back from settings to preview changes nothing; leaving recording
						// clears the record status.
						if (beforeMode != MyUnity.MODE_SETTING) {
							if (beforeMode == MyUnity.MODE_REFRESH) {
								if (setPreview != null)
									setPreview.refresh(3);
							} else if (beforeMode == MyUnity.MODE_REC) {
								if (setPreview != null)
									setPreview.setRecordStatus(false);
							} else {
								MyUnity.changeUi(activity, context, A2_PreviewAndRecordModeActivity.class, 
										my.socket.firstFlag ? EFFECTS.ACTIVITY_EFFECTS_NEXT : EFFECTS.ACTIVITY_EFFECTS_BACK);
							}
						}
						break;
					case MyUnity.MODE_PLAYBACK:
						// Leaving 7 refreshes the playback screen; any other source opens it, with a
						// back effect from the settings (5).
						if (beforeMode == MyUnity.MODE_REFRESH_PLAYBACK) {
							if (setPlayback != null)
								setPlayback.refresh();
						} else {
							MyUnity.changeUi(activity, context, A3_PlaybackModeActivity.class, 
									beforeMode == MyUnity.MODE_SETTING ? EFFECTS.ACTIVITY_EFFECTS_BACK : EFFECTS.ACTIVITY_EFFECTS_NEXT);
						}
						break;
					case MyUnity.MODE_SETTING:
						MyUnity.changeUi(activity, context, A4_SettingModeActivity.class, EFFECTS.ACTIVITY_EFFECTS_NEXT);
						break;
					}
				}
			}
			// Enables or disables every descendant depth-first; the root view passed in is not
			// itself changed.
			private void setViewEnabled(View view, boolean enabled) {
				if (view != null && view instanceof ViewGroup) {
					for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
						View child = ((ViewGroup) view).getChildAt(i);
						if (child != null) {
							child.setEnabled(enabled);
							setViewEnabled(child, enabled);
						}
					}
				}
			}
		};
		
		this.activity = activity;
		this.context = context;
		this.my = my;
		
		ui = my.getVelbetorUI();
		timeoutString = context.getString(R.string.connect_timeout);
		// Spinner built once here and shown or hidden only through Handler_SendDialog messages.
		sendDialog = new ProgressDialog(context);
		// The cancel on timeout or on a hide message comes from the handler. The user may also
		// dismiss the spinner, which does not stop the sendTimeoutRunnable timer.
		sendDialog.setCancelable(true);
		sendDialog.setMessage(context.getString(R.string.tarnsmitting));
		sendDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}
	/**
	 * Click listener bound to one alert type; the type decides what pressing a dialog button does.
	 */
	class DialogOnClickListener implements DialogInterface.OnClickListener {
		AlertDialogType type;
		DialogOnClickListener(AlertDialogType type) {
			this.type = type;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(type) {
			case CardFull:
			case CardFormatError:
			case CardProtected:
			case CardUnknowError:
				// Card errors reset the mode, ask the device for preview mode, and clear
				// alertDialogType only after alertDialogTimeout and only if the type is unchanged,
				// so the same card error cannot reopen a dialog for 35 s.
				my.currentMode = MyUnity.MODE_NOTHING;	
				my.socket.sendPreviewMode(true);
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (alertDialogType == type)
							alertDialogType = AlertDialogType.Nothing;
					}
				}, alertDialogTimeout);
				break;
			case PowerOff:
			case NoCard:
				alertDialogType = AlertDialogType.Nothing;
				my.currentMode = MyUnity.MODE_NOTHING;
				// Power off or no card: drop the connection and go back to the login activity.
				my.socket.close();
				MyUnity.changeUi(activity, context, A1_LoginActivity.class, EFFECTS.ACTIVITY_EFFECTS_BACK);
				break;
			case SwitchFail:
				alertDialogType = AlertDialogType.Nothing;
				my.currentMode = MyUnity.MODE_NOTHING;
				my.socket.close();
				// Reconnects after a 200 ms pause; the sleep blocks the thread running the click.
				SystemClock.sleep(200);
				my.socket.open();
				break;
			case NoNetwork:
				alertDialogType = AlertDialogType.Nothing;
				// Posts a change to preview with -1 as the source mode.
				callback.changeMode(-1, MyUnity.MODE_PREVIEW);
				break;
			case Nothing:
				alertDialogType = AlertDialogType.Nothing;
				break;
			}
			
		}
		
	}
	/**
	 * Replaced just before each show message is posted; the dialog uses whichever listener is set
	 * when the message is handled.
	 */
	private DialogInterface.OnClickListener alertDialogClick;
	private DialogInterface.OnClickListener alertDialogClick2;

	public void SetPreviewFunc(SetPreview s) {
		setPreview = s;
	}
	
	public void SetPlaybackFunc(SetPlayback s) {
		setPlayback = s;
	}
	/**
	 * Replaces the timeout text and sets A1_Flag, which changes how timeout() reacts.
	 */
	public void setTimeoutString(String s) 
	{
		timeoutString = s;
		A1_Flag = true;
	}
	
	/**
	 * Hides the spinner first, then either raises the no-network dialog or reacts to the current
	 * mode.
	 */
	public void timeout()
	{
		handler.sendMessage(Message.obtain(handler, Handler_SendDialog, 0, 0));
		if (A1_Flag) {
			my.noNetwork = true;
			alertDialogText = timeoutString;
			alertDialogClick = new DialogOnClickListener(AlertDialogType.NoNetwork);
			handler.sendMessage(Message.obtain(handler, Handler_ShowAlertDialog, AlertDialogType.NoNetwork));
		} else {
			// A refresh timeout ends the refresh, playback falls back to preview, and every case
			// here also posts the timeout toast.
			if (my.currentMode == MyUnity.MODE_REFRESH) {
				if (setPreview != null)
					setPreview.refresh(3);
			} else if (my.currentMode == MyUnity.MODE_REFRESH_PLAYBACK) {
				if (setPlayback != null)
					setPlayback.refresh();
			} else if (my.currentMode == MyUnity.MODE_PLAYBACK) {
				my.noNetwork = true;
				callback.changeMode(MyUnity.MODE_NOTHING, MyUnity.MODE_PREVIEW);
			}
			handler.sendEmptyMessage(Handler_Timeout);			
		}

	}
	// Runs when the send dialog has been shown for the whole timeout without a reply
	private Runnable sendTimeoutRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Hides the spinner and cancels the timer before deciding what to show.
			handler.sendMessage(Message.obtain(handler, Handler_SendDialog, 0, 0));
			// In the playback modes the app toasts and falls back to preview; elsewhere a
			// connect-timeout dialog opens.
			if (my.currentMode == MyUnity.MODE_REFRESH_PLAYBACK || my.currentMode == MyUnity.MODE_PLAYBACK) {
				handler.sendEmptyMessage(Handler_Timeout);
				my.noNetwork = true;
				callback.changeMode(MyUnity.MODE_NOTHING, MyUnity.MODE_PREVIEW);
			} else {
				alertDialogText = context.getString(R.string.connect_timeout);
				// The listener does a SwitchFail reconnect only when my.socket.firstFlag is set;
				// otherwise its Nothing type just clears alertDialogType. The message always
				// carries SwitchFail for the duplicate check.
				alertDialogClick = new DialogOnClickListener(my.socket.firstFlag ? AlertDialogType.SwitchFail : AlertDialogType.Nothing);
				handler.sendMessage(Message.obtain(handler, Handler_ShowAlertDialog, AlertDialogType.SwitchFail));
			}
			
		}
	};
	/**
	 * Builds the six battery views on top, hides them all, then posts the stored my.battery level
	 * so the icon matches the current state.
	 */
	public void setBatteryObject(FrameLayout top) {
		bInner1 = ui.createImageView(top, 0, R.drawable.battery_inner, 0, 0, 0, 0, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0, 0, 20, null);
		bInner2 = ui.createImageView(top, 0, R.drawable.battery_inner, 0, 0, 0, 0, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0, 0, 20, null);
		bInner3 = ui.createImageView(top, 0, R.drawable.battery_inner, 0, 0, 0, 0, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0, 0, 20, null);
		bNormal = ui.createImageView(top, 0, R.drawable.battery_box, 0, 0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null);		
		bLow = ui.createImageView(top, 0, R.drawable.battery_low, 0, 0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null);		
		bCharging = ui.createImageView(top, 0, R.drawable.battery_charging, 0, 0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null);
		ui.relativeView(bInner1, bInner2, 0, 10, 0, 0);
		ui.relativeView(bInner2, bInner3, 0, 10, 0, 0);		
		bNormal.setVisibility(View.GONE);
		bLow.setVisibility(View.GONE);
		bInner1.setVisibility(View.GONE);
		bInner2.setVisibility(View.GONE);
		bInner3.setVisibility(View.GONE);
		bCharging.setVisibility(View.GONE);
		handler.sendMessage(Message.obtain(handler, Handler_battery, my.battery, -1));
	}
	/**
	 * Builds the card icon, loads the drawables the card handler swaps in, and starts in the free
	 * state.
	 */
	public void setSDcardObject(FrameLayout top) {	
		sNormal = ui.createImageView(top, 0, R.drawable.sdcard_sd, 0, 0, 0, 0, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0, 0, 0, null);
		card_normal = ui.readBitmapDrawableForWR(R.drawable.sdcard_sd);
		card_full = ui.readBitmapDrawableForWR(R.drawable.sdcard_full);
		card_unknow_error = ui.readBitmapDrawableForWR(R.drawable.sdcard_question);
		no_card = ui.readBitmapDrawableForWR(R.drawable.sdcard_x);
		
		handler.sendMessage(Message.obtain(handler, Handler_card, CARD_FREE));
	}
	/**
	 * Callback given to the client; its methods either post to the handler or call the registered
	 * preview screen directly.
	 */
	public MyClient.Callback callback = new MyClient.Callback() {

		@Override
		public void SendDialog(boolean bShow) {
			handler.sendMessage(Message.obtain(handler, Handler_SendDialog, bShow ? 1 : 0, 0));
		}
		@Override
		public void funcOk(int rec, int timer) {
			if (setPreview != null)
				setPreview.setRecModeAndTimer(rec, timer);
		}
		
		// Shows the normal card icon, passes the free percentage to the preview and enables
		// recording.
		@Override
		public void cardFree(int percent) {
			handler.sendMessage(Message.obtain(handler, Handler_card, CARD_FREE));
			if (setPreview != null) {
				setPreview.setCardFree(percent);
				setPreview.setRecordEnable(true);
			}
		}

		@Override
		public void cardFull() {
			// Any card problem shows its icon, if it has one, and disables recording on the
			// preview.
			handler.sendMessage(Message.obtain(handler, Handler_card, CARD_FULL));
			if (setPreview != null)
				setPreview.setRecordEnable(false);
		}

		@Override
		public void cardUnknownError(int errno) {
			handler.sendMessage(Message.obtain(handler, Handler_card, CARD_UNKNOW_ERROR));
			if (setPreview != null)
				setPreview.setRecordEnable(false);
		}
		
		@Override
		public void cardFormatError(int errno) {
			handler.sendMessage(Message.obtain(handler, Handler_card, CARD_FORMAT_ERROR));
			if (setPreview != null)
				setPreview.setRecordEnable(false);
		}
		
		@Override
		public void cardNotExist() {
			handler.sendMessage(Message.obtain(handler, Handler_card, NO_CARD));
			if (setPreview != null)
				setPreview.setRecordEnable(false);
		}
		@Override
		public void powerOff() {
				// Sets the text and PowerOff listener before posting, because the handler reads
				// both fields when it builds the dialog.
				alertDialogText = context.getString(R.string.power_off);
				alertDialogClick = new DialogOnClickListener(AlertDialogType.PowerOff);
				handler.sendMessage(Message.obtain(handler, Handler_ShowAlertDialog, AlertDialogType.PowerOff));
		}
		@Override
		public void battery(int bat) {
			// Level goes in arg1; the handler does not read arg2.
			handler.sendMessage(Message.obtain(handler, Handler_battery, bat, -1));
		}
		@Override
		public void batteryCharger(boolean charger) {
			// The boolean is boxed as obj for the charger branch.
			handler.sendMessage(Message.obtain(handler, Handler_batteryCharger, -1, -1, charger));
		}
		@Override
		public void commandFail() {
			
		}
		@Override
		public void socketTimeout() {
			// A socket timeout takes the same path as the spinner-independent timeout().
			timeout();
		}
		@Override
		public void timerStart() {
			if (setPreview != null)
				setPreview.setRecordTimerStart();			
		}
		// Sets onDestroy_f, so messages already queued are ignored. Removing sendTimeoutRunnable stops a
		// pending timeout from firing after teardown.
		@Override
		public void onDestroy() {
			if (sendDialog != null && sendDialog.isShowing()) {
				sendDialog.cancel();
			}
			handler.removeCallbacks(sendTimeoutRunnable);
			onDestroy_f = true;
		}
		@Override
		public void changeMode(int beforeUI, int afterUI) {
			// Posts the mode pair; no onDestroy_f check applies to this message.
			handler.sendMessage(Message.obtain(handler, Handler_ChangeMode, beforeUI, afterUI));
		}
	};
	/**
	 * Implemented by the preview screen and registered with SetPreviewFunc; every call site checks
	 * it for null.
	 */
	public static interface SetPreview {
		public void setRecordStatus(boolean recording);
		public void setRecordEnable(boolean b);
		public void setRecModeAndTimer(int rec, int timer);
		public void setRecordTimerStart();
		public void setRecordStopStatus();
		public void setCardFree(int free); 
		public void refresh(int type);
	}
	/**
	 * Implemented by the playback screen and registered with SetPlaybackFunc.
	 */
	public static interface SetPlayback {
		public void refresh();
	}
	/**
	 * Null until registered, so preview and playback updates are skipped until then.
	 */
	private SetPreview setPreview = null;
	private SetPlayback setPlayback = null;
}
