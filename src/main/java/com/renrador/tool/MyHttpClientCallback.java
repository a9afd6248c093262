/*
 * Turns events from the HTTP client's callback into on-screen changes: the progress spinner,
 * warning dialogs, battery and SD-card icons, and switches between the preview, playback and
 * settings activities. Calls that touch views are posted to one Handler, so they run on that
 * Handler's thread rather than the caller's. Plain status values go straight to whichever
 * SetPreview, SetPlayback or SetSettings listener the current screen has registered. The fields
 * alertDialogType, alertDialogText and the click listeners are shared state: a caller fills them
 * in, then posts a show message. The battery and card views must be built with setBatteryObject
 * and setSDcardObject2 before their messages have any effect, and onDestroy_f makes later messages
 * skip all UI work.
 */
package com.renrador.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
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

import velbetor.lib.Velbetor_UI;

public class MyHttpClientCallback {

	private static final String TAG = "MyClientCallback";
	private static final boolean isDebug = false;

	private static String CARD_FULL = "CARD FULL";
	private static String CARD_UNKNOW_ERROR = "CARD UNKNOW ERROR";
	private static String CARD_FORMAT_ERROR = "CARD FORMAT ERROR";
	private static String NO_CARD = "NO CARD";
	private static String CARD_FREE = "CARD FREE";
	private static int CARD_0 = 0;
	private static int CARD_1 = 1;
	private static int CARD_2 = 2;
	private static int CARD_3 = 3;
	private Activity activity;
	private Context context;
	private MyData my;
	private Velbetor_UI ui;
	/**
	 * Watchdog period for the transmitting spinner in milliseconds: 30000 ms.
	 */
	private int timeout = 30 * 1000;
	private boolean onDestroy_f = false;
	private ProgressDialog sendDialog;
	/**
	 * Type of the last alert shown. The Handler shows a new alert only if its type differs from
	 * this one, so repeats of the same alert are suppressed until a click or a delayed reset sets
	 * it back to Nothing.
	 */
	public AlertDialogType alertDialogType = AlertDialogType.Nothing;
	/**
	 * Callers set this text and alertDialogClick just before posting a show message, and the
	 * Handler reads them when it builds the dialog. If two alerts are posted close together, both
	 * use whatever text was written last.
	 */
	private String alertDialogText = "";
	private String timeoutString;
	/**
	 * Delay, 35000 ms (five seconds past the send timeout), before a card-error alert type is
	 * cleared after its click.
	 */
	private int alertDialogTimeout = timeout + 5 * 1000;
	private DialogInterface.OnClickListener alertDialogClick;
	private DialogInterface.OnClickListener alertDialogClick2;

	/**
	 * Set by setTimeoutString. Nothing shown here resets it, so from then on every timeout shows
	 * the no-network alert.
	 */
	private boolean A1_Flag = false;
	/**
	 * Message codes; each one selects a case in handleMessage.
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
	 * Null until setBatteryObject runs. The battery cases test only bLow because all six views are
	 * created together.
	 */
	private ImageView bNormal = null;
	private ImageView bLow = null;
	private ImageView bInner1 = null;
	private ImageView bInner2 = null;
	private ImageView bInner3 = null;
	private ImageView bCharging = null;
	private ImageView iv_sdcard = null;
	/**
	 * Card icons indexed by CARD_0..CARD_3, loaded in setSDcardObject2.
	 */
	private Drawable[] cards = new Drawable[4];
	/**
	 * Built without an explicit Looper, so this Handler is bound to the looper of the thread that
	 * constructs this object. Messages sent from the network thread are handled there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Handler_Timeout:
				// After onDestroy, queued messages still arrive, and this flag stops them from
				// touching views of a finished activity.
				if (!onDestroy_f)
					Toast.makeText(context, timeoutString, Toast.LENGTH_SHORT).show();
				break;
			case Handler_Connect:
				if (!onDestroy_f)
					setViewEnabled(activity.findViewById(R.id.mainlayout), true);
				break;
			case Handler_battery:
				if (!onDestroy_f) {
					if (bLow != null) {
						// Charging overrides the level: only the charging icon stays visible.
						if (my.batteryCharger) {
							bNormal.setVisibility(View.GONE);
							bLow.setVisibility(View.GONE);
							bInner1.setVisibility(View.GONE);
							bInner2.setVisibility(View.GONE);
							bInner3.setVisibility(View.GONE);
							bCharging.setVisibility(View.VISIBLE);
						} else {
							// arg1 is the battery level. A negative level hides every icon, 0 to 2
							// shows the low icon, and 3 or more shows the box with bars. For
							// example, arg1=4 shows inner1 and inner2 and hides inner3, and only
							// exactly 5 shows all three bars.
							if (msg.arg1 >= 0) {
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
						}
					}
				}
				break;
			case Handler_card:
				if (!onDestroy_f) {
					if (iv_sdcard != null) {
						iv_sdcard.setBackgroundDrawable(cards[CARD_3]);
					}
				}
				break;
			case Handler_SendDialog:
				if (!onDestroy_f) {
					// arg1 1 shows the spinner and re-arms the watchdog, so each new send gets a
					// full timeout window again. Any other value hides the spinner and disarms the
					// watchdog.
					if (msg.arg1 == 1) {
						if (!sendDialog.isShowing())
							sendDialog.show();

						removeCallbacks(sendTimeoutRunnable);
						postDelayed(sendTimeoutRunnable, timeout);
					} else {
						if (sendDialog.isShowing())
							sendDialog.cancel();

						removeCallbacks(sendTimeoutRunnable);
					}
				}
				break;
			case Handler_ShowAlertDialog:
				if (!onDestroy_f) {
					// msg.obj is the alert type used as the de-duplication key, recorded only
					// after the dialog is shown.
					if (alertDialogType != (AlertDialogType) msg.obj) {
						// Single-button alert that cannot be cancelled; its one button runs
						// alertDialogClick.
						new AlertDialog.Builder(context)
								.setTitle(context.getString(R.string.warning))
								.setMessage(alertDialogText)
								.setNeutralButton(context.getString(R.string.ok), alertDialogClick)
								.setCancelable(false).show();
						alertDialogType = (AlertDialogType) msg.obj;
					}
				}
				break;
			case Handler_ShowAlertDialog2:
				if (!onDestroy_f) {
					if (alertDialogType != (AlertDialogType) msg.obj) {
						// Two-button variant: OK runs alertDialogClick and Cancel runs
						// alertDialogClick2.
						new AlertDialog.Builder(context)
								.setTitle(context.getString(R.string.warning))
								.setMessage(alertDialogText)
								.setPositiveButton(context.getString(R.string.ok), alertDialogClick)
								.setNegativeButton(context.getString(R.string.cancel), alertDialogClick2)
								.setCancelable(false).show();
						alertDialogType = (AlertDialogType) msg.obj;
					}
				}
				break;
			case Handler_ChangeMode:
				// arg1 and arg2 come from callback.changeMode(beforeMode, afterMode).
				int beforeMode = msg.arg1;
				int afterMode = msg.arg2;

				switch (afterMode) {
				case MyUnity.MODE_REC:
					// Leaving a refresh asks the preview screen for refresh(2), and coming from
					// preview only flips the record state. Any other origin starts the preview
					// activity, with a forward or back effect chosen by my.client.firstFlag.
					if (beforeMode == MyUnity.MODE_REFRESH) {
						if (setPreview != null)
							setPreview.refresh(2);
					} else if (beforeMode == MyUnity.MODE_PREVIEW) {
						if (setPreview != null)
							setPreview.setRecordStatus(true);
					} else {
						MyUnity.changeUi(activity, context, A2_PreviewAndRecordModeActivity.class, my.client.firstFlag ? MyUnity.EFFECTS.ACTIVITY_EFFECTS_NEXT : MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
					}
					break;
				case MyUnity.MODE_PREVIEW:
					// Returning from settings to preview or playback leaves the current screen as
					// it is.
					if (beforeMode != MyUnity.MODE_SETTING) {
						if (beforeMode == MyUnity.MODE_REFRESH) {
							if (setPreview != null)
								setPreview.refresh(3);
						} else if (beforeMode == MyUnity.MODE_REC) {
							if (setPreview != null)
								setPreview.setRecordStatus(false);
						} else {
							MyUnity.changeUi(activity, context, A2_PreviewAndRecordModeActivity.class, my.client.firstFlag ? MyUnity.EFFECTS.ACTIVITY_EFFECTS_NEXT : MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
						}
					}
					break;
				case MyUnity.MODE_PLAYBACK:
					if (beforeMode != MyUnity.MODE_SETTING) {
						if (beforeMode == MyUnity.MODE_REFRESH_PLAYBACK) {
							if (setPlayback != null)
								setPlayback.refresh();
						} else {
							MyUnity.changeUi(activity, context, A3_PlaybackModeActivity.class,
									beforeMode == MyUnity.MODE_SETTING ? MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK : MyUnity.EFFECTS.ACTIVITY_EFFECTS_NEXT);
						}
					}
					break;
				case MyUnity.MODE_SETTING:
					// Settings is always opened as a new activity with the forward effect.
					MyUnity.changeUi(activity, context, A4_SettingModeActivity.class, MyUnity.EFFECTS.ACTIVITY_EFFECTS_NEXT);
					break;
				}

				break;
			case Handler_batteryCharger:
				if (!onDestroy_f)
					if (bLow != null) {
						// obj carries the boxed charging flag. When charging stops, the level is
						// redrawn by re-posting a battery message with my.battery.
						if ((Boolean) msg.obj) {
							bNormal.setVisibility(View.GONE);
							bLow.setVisibility(View.GONE);
							bInner1.setVisibility(View.GONE);
							bInner2.setVisibility(View.GONE);
							bInner3.setVisibility(View.GONE);
							bCharging.setVisibility(View.VISIBLE);
						} else {
							bCharging.setVisibility(View.GONE);
							handler.sendMessage(Message.obtain(handler, Handler_battery, my.battery, 0));
						}
					}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Walks the tree depth-first and sets every descendant's enabled state; the view passed in is
	 * itself left as it is.
	 */
	private void setViewEnabled(View view, boolean enabled) {
		if (view != null) {
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					View child = ((ViewGroup) view).getChildAt(i);
					if (child != null) {
						child.setEnabled(enabled);
						setViewEnabled(child, enabled);
					}
				}
			}
		}
	}

	/**
	 * Runs if no SendDialog(false) arrives within the timeout. It hides the spinner first. In
	 * playback modes it shows a toast and sends changeMode(MODE_NOTHING, MODE_PREVIEW), which
	 * reaches the preview case's final branch and starts the preview activity. In other modes it
	 * raises a connect-timeout alert instead.
	 */
	private Runnable sendTimeoutRunnable = new Runnable() {
		public void run() {
			handler.sendMessage(Message.obtain(handler, Handler_SendDialog, 0, 0));

			if (my.currentMode == MyUnity.MODE_REFRESH_PLAYBACK || my.currentMode == MyUnity.MODE_PLAYBACK) {
				handler.sendEmptyMessage(Handler_Timeout);
				my.noNetwork = true;
				callback.changeMode(MyUnity.MODE_NOTHING, MyUnity.MODE_PREVIEW);
			} else {
				alertDialogText = context.getString(R.string.connect_timeout);
				// The listener acts as SwitchFail only on the first connection, but the message
				// always uses SwitchFail as the de-duplication key.
				alertDialogClick = new DialogOnClickListener(my.client.firstFlag ? AlertDialogType.SwitchFail : AlertDialogType.Nothing);
				handler.sendMessage(Message.obtain(handler, Handler_ShowAlertDialog, AlertDialogType.SwitchFail));
			}
		}
	};

	private SetPreview setPreview = null;
	private SetPlayback setPlayback;
	private SetSettings setSettings;

	/**
	 * Builds one spinner dialog that cannot be cancelled, reused for every send. The timeout text
	 * defaults to connect_timeout until setTimeoutString replaces it.
	 */
	public MyHttpClientCallback(Activity activity, Context context, MyData my) {
		this.activity = activity;
		this.context = context;
		this.my = my;
		this.ui = my.getVelbetorUI();

		timeoutString = context.getString(R.string.connect_timeout);

		sendDialog = new ProgressDialog(context);
		sendDialog.setCancelable(false);
		sendDialog.setMessage(context.getString(R.string.tarnsmitting));
		sendDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	/**
	 * Screens register here; every callback below tests the listener for null, so unregistered
	 * screens are skipped.
	 */
	public void SetPreviewFunc(SetPreview setPreview) {
		this.setPreview = setPreview;
	}

	public void SetPlaybackFunc(SetPlayback setPlayback) {
		this.setPlayback = setPlayback;
	}

	public void SetSettingsFunc(SetSettings setSettings) {
		this.setSettings = setSettings;
	}

	/**
	 * Replaces the timeout message and switches timeout handling to the no-network alert path.
	 */
	public void setTimeoutString(String value) {
		timeoutString = value;
		A1_Flag = true;
	}

	/**
	 * Hides the spinner and marks the link as down. With A1_Flag set it shows the NoNetwork alert,
	 * whose click returns to preview. Otherwise it picks by mode: refresh(3) for a preview
	 * refresh, refresh() for a playback refresh, or a jump from playback to preview. A toast
	 * follows in every non-A1 case.
	 */
	public void timeout() {
		handler.sendMessage(Message.obtain(handler, Handler_SendDialog, 0, 0));
		System.out.println("Al flag: " + A1_Flag + " currentMode: " + my.currentMode);
		my.connected = false;
		if (A1_Flag) {
			my.noNetwork = true;
			alertDialogText = timeoutString;
			alertDialogClick = new DialogOnClickListener(AlertDialogType.NoNetwork);
			handler.sendMessage(Message.obtain(handler, Handler_ShowAlertDialog, AlertDialogType.NoNetwork));
		} else {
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
	
	/**
	 * Same flow as timeout(), but outside the A1 path it records the given noNetwork value, which
	 * playback mode then forces to true.
	 */
	public void timeout(boolean noNetwork) {
		handler.sendMessage(Message.obtain(handler, Handler_SendDialog, 0, 0));
		System.out.println("Al flag: " + A1_Flag + " currentMode: " + my.currentMode + " noNetwork: " + noNetwork);
		my.connected = false;
		if (A1_Flag) {
			my.noNetwork = true;
			alertDialogText = timeoutString;
			alertDialogClick = new DialogOnClickListener(AlertDialogType.NoNetwork);
			handler.sendMessage(Message.obtain(handler, Handler_ShowAlertDialog, AlertDialogType.NoNetwork));
		} else {
			my.noNetwork = noNetwork;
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

	/**
	 * Creates the three level bars at bottom centre, chained to one another by relativeView, plus
	 * the box, low and charging icons. It hides them all, then posts the stored level so the first
	 * draw matches my.battery.
	 */
	public void setBatteryObject(FrameLayout layout) {

		bInner1 = ui.createImageView(layout, 0, R.drawable.battery_inner, 0, 0, 0, 0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 20, null);
		bInner2 = ui.createImageView(layout, 0, R.drawable.battery_inner, 0, 0, 0, 0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 20, null);
		bInner3 = ui.createImageView(layout, 0, R.drawable.battery_inner, 0, 0, 0, 0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 20, null);
		bNormal = ui.createImageView(layout, 0, R.drawable.battery_box, 0, 0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null);
		bLow = ui.createImageView(layout, 0, R.drawable.battery_low, 0, 0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null);
		bCharging = ui.createImageView(layout, 0, R.drawable.battery_charging, 0, 0, 0, 0, Gravity.CENTER, 0, 0, 0, 0, null);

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
	 * Adds the card icon and preloads the four card drawables, then posts a card message so the
	 * icon is set on the Handler's thread.
	 */
	public void setSDcardObject2(final FrameLayout layout) {
		iv_sdcard = ui.createImageView(layout, 0, R.drawable.sdcard0, 0, 0, 0, 0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0, null);
		cards[CARD_0] = ui.readBitmapDrawableForWR(R.drawable.sdcard0);
		cards[CARD_1] = ui.readBitmapDrawableForWR(R.drawable.sdcard1);
		cards[CARD_2] = ui.readBitmapDrawableForWR(R.drawable.sdcard2);
		cards[CARD_3] = ui.readBitmapDrawableForWR(R.drawable.sdcard3);
		handler.sendMessage(Message.obtain(handler, Handler_card, NO_CARD));
	}

	/**
	 * Implemented by the preview screen. The Handler passes refresh(2) when recording follows a
	 * refresh and refresh(3) when preview follows one.
	 */
	public interface SetPreview {
		public void setCardFree(int free);

		public void setCardStatus(boolean free);

		public void setRecordEnable(boolean state);

		public void refresh(int appMode);

		public void connectStatus();

		public void setRecModeAndTimer(int recMode, int recTimer);

		public void setRecordStatus(boolean state);

		public void setRecordTimerStart();

		public void setRecordStopStatus();

	}

	/**
	 * Implemented by the playback screen, which is told to refresh and about connection changes.
	 */
	public interface SetPlayback {
		public void refresh();

		public void connectStatus(boolean connected);
	}

	/**
	 * Serves both as the de-duplication key in alertDialogType and as the action selector for
	 * DialogOnClickListener.
	 */
	public enum AlertDialogType {
		Nothing, CardProtected, CardFormatError, CardUnknowError, CardFull, NoCard, PowerOff, SwitchFail, NoNetwork, SetFail, ConnectFail;
	}

	/**
	 * Captures the alert type when the alert is raised and runs that type's action on click.
	 */
	class DialogOnClickListener implements DialogInterface.OnClickListener {
		AlertDialogType type;

		DialogOnClickListener(AlertDialogType type) {
			this.type = type;
		}

		public void onClick(final DialogInterface dialog, int which) {
			switch (type) {
			case Nothing:
				alertDialogType = AlertDialogType.Nothing;
				break;
			// Card errors drop to MODE_NOTHING and request preview mode, but keep the type for
			// alertDialogTimeout so the same alert cannot pop up again at once. The delayed reset
			// clears it only if no other alert type has replaced it in the meantime.
			case CardFull:
			case CardUnknowError:
			case CardFormatError:
			case CardProtected:
				my.currentMode = MyUnity.MODE_NOTHING;
				my.client.sendPreviewMode(true);

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (alertDialogType == type)
							alertDialogType = AlertDialogType.Nothing;
					}
				}, alertDialogTimeout);
				break;
			// Fatal states close the socket and go back to the login activity.
			case NoCard:
			case PowerOff:
				alertDialogType = AlertDialogType.Nothing;
				my.currentMode = MyUnity.MODE_NOTHING;
				my.socket.close();
				MyUnity.changeUi(activity, context, A1_LoginActivity.class, MyUnity.EFFECTS.ACTIVITY_EFFECTS_BACK);
				break;
			// Clears the key and the mode but stays on the current screen.
			case SwitchFail:
				alertDialogType = AlertDialogType.Nothing;
				my.currentMode = MyUnity.MODE_NOTHING;
				break;
			// Routes through Handler_ChangeMode with a before-mode of -1 and a target of preview.
			case NoNetwork:
				alertDialogType = AlertDialogType.Nothing;
				callback.changeMode(-1, MyUnity.MODE_PREVIEW);
				break;
			// SetFail and ConnectFail only dismiss the dialog and leave alertDialogType as it is,
			// so another alert of the same type is not shown until a different type replaces it.
			case SetFail:
				dialog.dismiss();
				break;
			case ConnectFail:
				dialog.dismiss();
				break;
			default:
				alertDialogType = AlertDialogType.Nothing;
				callback.changeMode(-1, MyUnity.MODE_PREVIEW);
				break;
			}
		}

	}

	/**
	 * Implemented by the settings screen; receives forwarded configuration values and results.
	 */
	public interface SetSettings {
		public void setTimelapes(int timelapes);

		public void setExposure(int exposure);

		public void setGsensorStatus(int gSensor);

		public void formatStatus(MyData.FORMAT_STATUS startStatus);

		public void configureResult(boolean isOk);

		public void reconnect(boolean backLogin);

		public void resetCameraSetting(boolean reconnect);

		public void resetWifiSetting();

		public void setVolume(VolumeInfo volumeInfo);

		public void setWifiInfo(MyWifiInfo wifiInfo);

		public void setCardFree(int free);

		public void connectStatus();

		public void setBatteryStatus(int level);
	}

	/**
	 * Handed to MyHttpClient. Calls that change views are posted to the Handler. Calls that only
	 * forward values invoke the registered listener directly on the caller's thread.
	 */
	public MyHttpClient.Callback callback = new MyHttpClient.Callback() {
		@Override
		public void socketTimeout() {
			timeout();
		}
		
		@Override
		public void socketTimeout(boolean noNetwork) {
			timeout(noNetwork);
		}
		
		@Override
		public void SendDialog(boolean isShow) {
			handler.sendMessage(Message.obtain(handler, Handler_SendDialog, isShow ? 1 : 0, 0));
		}

		@Override
		public void changeMode(int beforeMode, int afterMode) {
			handler.sendMessage(Message.obtain(handler, Handler_ChangeMode, beforeMode, afterMode));
		}

		@Override
		public void funcOk(int recMode, int recTimer) {
			if (setPreview != null)
				setPreview.setRecModeAndTimer(recMode, recTimer);
		}

		@Override
		public void recordStatus(int status) {
			if (setPreview != null)
				setPreview.setRecordStatus(status == MyUnity.REC_STATUS_RECORDING);
		}

		@Override
		public void cardFree(int free) {
			// Free space re-enables recording on the preview screen and is also passed on to
			// settings.
			if (setPreview != null) {
				setPreview.setCardFree(free);
				setPreview.setRecordEnable(true);
			}

			if (setSettings != null)
				setSettings.setCardFree(free);
		}

		@Override
		public void cardFull() {
			// Each card fault posts a card-icon update and disables recording.
			handler.sendMessage(Message.obtain(handler, Handler_card, CARD_FULL));
			if (setPreview != null)
				setPreview.setRecordEnable(false);
		}

		@Override
		public void cardUnknownError(int type) {
			handler.sendMessage(Message.obtain(handler, Handler_card, CARD_UNKNOW_ERROR));
			if (setPreview != null)
				setPreview.setRecordEnable(false);
		}

		@Override
		public void cardFormatError(int type) {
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
			// Power-off raises an alert whose click closes the socket and returns to login.
			alertDialogText = context.getString(R.string.power_off);
			alertDialogClick = new DialogOnClickListener(AlertDialogType.PowerOff);
			handler.sendMessage(Message.obtain(handler, Handler_ShowAlertDialog, AlertDialogType.PowerOff));
		}

		@Override
		public void battery(int level) {
			if (setSettings != null)
				setSettings.setBatteryStatus(level);
		}

		@Override
		public void batteryCharger(boolean charging) {
			// The charging flag travels boxed in msg.obj; arg1 and arg2 are unused.
			handler.sendMessage(Message.obtain(handler, Handler_batteryCharger, -1, -1, charging));
		}

		@Override
		public void timerStart() {
			if (setPreview != null)
				setPreview.setRecordTimerStart();
		}

		@Override
		public void commandFail() {
			// A failed command shows the no_network text with an alert that only dismisses.
			alertDialogText = context.getString(R.string.no_network);
			alertDialogClick = new DialogOnClickListener(AlertDialogType.SetFail);
			handler.sendMessage(Message.obtain(handler, Handler_ShowAlertDialog, AlertDialogType.SetFail));
		};

		@Override
		public void onDestroy() {
			// Cancels the spinner and disarms the watchdog before setting the flag, so no timeout
			// fires after teardown.
			if (sendDialog != null && sendDialog.isShowing())
				sendDialog.cancel();
			handler.removeCallbacks(sendTimeoutRunnable);
			onDestroy_f = true;
		}

		@Override
		public void cardStatus(int status) {
			// Recording is enabled only while the card reports CARD_STATUS_ACTIVE.
			if (setPreview != null)
				setPreview.setRecordEnable(status == MyUnity.CARD_STATUS_ACTIVE);
		}

		@Override
		public void setWifiInfo(MyWifiInfo wifiInfo) {
			if (setSettings != null)
				setSettings.setWifiInfo(wifiInfo);
		}

		@Override
		public void volumeStatus(VolumeInfo volumeInfo) {
			if (setSettings != null)
				setSettings.setVolume(volumeInfo);
		}

		@Override
		public void resetWifiSetting() {
			if (setSettings != null)
				setSettings.resetWifiSetting();
		}

		@Override
		public void connectStatus(boolean isConnected) {
			// Preview and settings re-read the state themselves; only playback receives the flag.
			if (setPreview != null)
				setPreview.connectStatus();
			if (setSettings != null)
				setSettings.connectStatus();
			if (setPlayback != null)
				setPlayback.connectStatus(isConnected);
		}
		
		@Override
		public void resetCameraSetting(boolean keepWifi) {
			if (setSettings != null)
				setSettings.resetCameraSetting(keepWifi);
		}
		
		@Override
		public void reconnect() {
			// Always asks settings to reconnect without going back to login.
			if (setSettings != null)
				setSettings.reconnect(false);
		}

		@Override
		public void configureResult(boolean isOk) {
			if (setSettings != null)
				setSettings.configureResult(isOk);
		}

		@Override
		public void formatStatus(MyData.FORMAT_STATUS startStatus) {
			if (setSettings != null)
				setSettings.formatStatus(startStatus);
		}
		
		@Override
		public void gSensorStatus(int gSensor) {
			if (setSettings != null)
				setSettings.setGsensorStatus(gSensor);
		}

		@Override
		public void ExposureStatus(int exposure) {
			if (setSettings != null)
				setSettings.setExposure(exposure);
		}

		@Override
		public void setTimelapes(int timelapes) {
			if (setSettings != null)
				setSettings.setTimelapes(timelapes);
		}
	};
}
