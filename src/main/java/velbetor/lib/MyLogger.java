/*
 * Static logging helpers that prefix each message with the calling method's name and line number
 * and send it to the Android log at a chosen level, or to standard output. The caller is read from
 * frame 3 of the current thread's stack trace. These methods must therefore be called directly,
 * not through another wrapper, or the wrapper's location is reported instead.
 */
package velbetor.lib;

import android.util.Log;

public class MyLogger {

	public static void log() {
		// Logs at verbose level, using the source file name as tag and putting the class name into
		// the message, unlike the other overloads.
		StackTraceElement ste = Thread.currentThread().getStackTrace()[3]; // 取得stack
																			// trace
		String log_msg = "[" + ste.getMethodName() + " "
				+ ste.getLineNumber() + " of " + ste.getClassName() + "]";
		Log.v(ste.getFileName(), log_msg);
	}

	public static void log(String text) {
		StackTraceElement ste = Thread.currentThread().getStackTrace()[3]; // 取得stack
																			// trace
		String log_msg = "[" + ste.getMethodName() + " "
				+ ste.getLineNumber() + "] " + text;
		// Logs at debug level with the caller's source file name as tag.
		Log.d(ste.getFileName(), log_msg);
	}

	public static void log(String TAG, String text) {
		StackTraceElement ste = Thread.currentThread().getStackTrace()[3]; // 取得stack
																			// trace
		String log_msg = "[" + ste.getMethodName() + " "
				+ ste.getLineNumber() + "] " + text;
		Log.d(TAG, log_msg);
	}

	public static void log(int level, String text) {
		StackTraceElement ste = Thread.currentThread().getStackTrace()[3]; // 取得stack
																			// trace
		// Negative levels are clamped to 0, which matches no Log constant and so falls to the
		// System.out branch.
		if (level <= 0)
			level = 0;

		String log_TAG = ste.getMethodName() + "() @ " + ste.getClassName();
		String log_msg = "[" + ste.getMethodName() + " "
				+ ste.getLineNumber() + "] " + text;
		// Levels follow the android.util.Log constants, VERBOSE 2 through ASSERT 7. A level of 1
		// or anything above 7 falls to the default branch and is printed to System.out.
		switch (level) {
		case Log.VERBOSE:
			Log.v(log_TAG, log_msg);
			break;
		case Log.DEBUG:
			Log.d(log_TAG, log_msg);
			break;
		case Log.INFO:
			Log.i(log_TAG, log_msg);
			break;
		case Log.ERROR:
			Log.e(log_TAG, log_msg);
			break;
		case Log.WARN:
			Log.w(log_TAG, log_msg);
			break;
		case Log.ASSERT:
			Log.wtf(log_TAG, log_msg);
			break;
		default:
			System.out.println("[" + log_TAG + "] " + log_msg);
		}
	}

	public static void log(int level, String TAG, String text) {
		StackTraceElement ste = Thread.currentThread().getStackTrace()[3]; // 取得stack
																			// trace
		if (level <= 0)
			level = 0;

		// A null TAG is replaced by the caller's "method() @ class". The message in this overload
		// also carries the file name.
		if (TAG == null)
			TAG = ste.getMethodName() + "() @ " + ste.getClassName();

		String log_msg = "[" + ste.getMethodName() + " "
				+ ste.getLineNumber() + " @ " + ste.getFileName() + "] " + text;
		switch (level) {
		case Log.VERBOSE:
			Log.v(TAG, log_msg);
			break;
		case Log.DEBUG:
			Log.d(TAG, log_msg);
			break;
		case Log.INFO:
			Log.i(TAG, log_msg);
			break;
		case Log.ERROR:
			Log.e(TAG, log_msg);
			break;
		case Log.WARN:
			Log.w(TAG, log_msg);
			break;
		case Log.ASSERT:
			Log.wtf(TAG, log_msg);
			break;
		default:
			System.out.println("[" + TAG + "] " + log_msg);
		}
	}

	public static void log(int level, String TAG, String pre_text,
			String text) {
		StackTraceElement ste = Thread.currentThread().getStackTrace()[3]; // 取得stack
																			// trace

		if (level <= 0)
			level = 0;

		if (TAG == null)
			TAG = ste.getMethodName() + "() @ " + ste.getClassName();

		String log_msg = null;
		// A non-null pre_text replaces the whole location prefix. For example, log(Log.WARN, null,
		// "net:", "timeout") sends "net: timeout" through Log.w under the caller's "method() @
		// class" tag.
		if (pre_text == null)
			log_msg = "[" + ste.getMethodName() + " " + ste.getLineNumber()
					+ " @ " + ste.getFileName() + "] " + text;
		else
			log_msg = pre_text + " " + text;

		switch (level) {
		case Log.VERBOSE:
			Log.v(TAG, log_msg);
			break;
		case Log.DEBUG:
			Log.d(TAG, log_msg);
			break;
		case Log.INFO:
			Log.i(TAG, log_msg);
			break;
		case Log.ERROR:
			Log.e(TAG, log_msg);
			break;
		case Log.WARN:
			Log.w(TAG, log_msg);
			break;
		case Log.ASSERT:
			Log.wtf(TAG, log_msg);
			break;
		default:
			System.out.println("[" + TAG + "] " + log_msg);
		}
	}

	/**
	 * Returns the source file of whoever called getFileName. The three getters below read the same
	 * frame for class, method and line.
	 */
	public static String getFileName() {
		StackTraceElement ste = Thread.currentThread().getStackTrace()[3]; // 取得stack
																			// trace
		return ste.getFileName();
	}

	public static String getClassName() {
		StackTraceElement ste = Thread.currentThread().getStackTrace()[3]; // 取得stack
																			// trace
		return ste.getClassName();
	}

	public static String getMethodName() {
		StackTraceElement ste = Thread.currentThread().getStackTrace()[3]; // 取得stack
																			// trace
		return ste.getMethodName();
	}

	public static int getLineNumber() {
		StackTraceElement ste = Thread.currentThread().getStackTrace()[3]; // 取得stack
																			// trace
		return ste.getLineNumber();
	}

}
