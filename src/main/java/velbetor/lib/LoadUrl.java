package velbetor.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;

/**
 * Background loader that starts itself: constructing one is enough. The start is posted to the
 * main thread so that the subclass's constructor and field initializers have run first. Then
 * callLoading runs on its own thread, and back on the main thread callBack and callStatus report
 * the end: callStatus(4) when callLoading's result was neither 0 nor 200 (the result is kept in
 * loading_result), then callStatus(5) in every case.
 */
public abstract class LoadUrl {
	private static final int STATUS_FAILED = 4;
	private static final int STATUS_FINISHED = 5;

	/**
	 * What callLoading returned.
	 */
	protected int loading_result;

	/**
	 * Created on start whether it is shown or not, so the subclass may always set its message.
	 */
	protected ProgressDialog popupDialog;

	private Context context;
	private String message;
	private boolean showDialog;
	/**
	 * Bound to the main looper, so both posts below run on the main thread whichever thread builds
	 * the loader.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * @param uri
	 *            the address the subclass loads (callLoading does the loading)
	 * @param showDialog
	 *            whether popupDialog is shown while loading
	 */
	public LoadUrl(Context context, String uri, boolean showDialog) {
		this(context, uri, null, showDialog);
	}

	/**
	 * @param messageId
	 *            the string resource popupDialog shows
	 */
	public LoadUrl(Context context, String uri, int messageId, boolean showDialog) {
		this(context, uri, context.getString(messageId), showDialog);
	}

	private LoadUrl(Context context, String uri, String message, boolean showDialog) {
		this.context = context;
		this.message = message;
		this.showDialog = showDialog;
		handler.post(new Runnable() {
			@Override
			public void run() {
				start();
			}
		});
	}

	private void start() {
		popupDialog = new ProgressDialog(context);
		// Back and outside touches do not cancel it; only finish dismisses it.
		popupDialog.setCancelable(false);
		if (message != null)
			popupDialog.setMessage(message);
		if (showDialog)
			popupDialog.show();
		new Thread() {
			@Override
			public void run() {
				// Written on this worker thread. finish reads it only after the post below hands
				// control back to the main thread.
				loading_result = callLoading();
				handler.post(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		}.start();
	}

	private void finish() {
		// The dialog exists even when showDialog was false, so only a shown one is dismissed.
		if (popupDialog.isShowing())
			popupDialog.dismiss();
		callBack();
		// Both 0 and HTTP 200 count as success. Any other value, negative ones included, reports a
		// failure before the finish.
		if (loading_result != 0 && loading_result != HttpURLConnection.HTTP_OK)
			callStatus(STATUS_FAILED);
		callStatus(STATUS_FINISHED);
	}

	/**
	 * Does the loading off the main thread. 0 or 200 means success; anything else is a failure
	 * code.
	 */
	public abstract int callLoading();

	/**
	 * Runs on the main thread once loading ends.
	 */
	public abstract void callBack();

	/**
	 * Runs on the main thread after callBack: 4 when loading failed, then 5 (finished).
	 */
	public abstract void callStatus(int status);
}
