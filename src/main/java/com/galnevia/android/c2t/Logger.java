package com.galnevia.android.c2t;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Shows log
 *
 */
public class Logger {

	private final static String TAG = "Camera2Tweet";

	private static Logger mLogger = new Logger();

	/**
	 * The flag is static but set through the instance. It starts false, so putLog and println stay
	 * silent until setDebug(true). Error logs are written regardless.
	 */
	private static boolean mDebug = false;

	private Logger() {
	}

	/**
	 * Return the 'Logger' instance
	 * @return the Logger instance
	 */
	public static Logger getInstance() {
		return mLogger;
	}

	/**
	 * Set Debug mode
	 * @param onoff
	 */
	public void setDebug(boolean onoff) {
		mDebug = onoff;
	}

	public static void putLog(String text) {

		// Null text is dropped, not logged.
		if (text == null || !mDebug)
			return;

		Log.v(TAG, text);
	}

	public static void putErrorLog(String text) {

		if (text == null)
			return;

		Log.e(TAG, text);
	}

	public static void putErrorLog(String text, Throwable e) {

		if (text == null)
			return;

		Log.e(TAG, text, e);
	}

	public static void println(int priority, String text) {

		if (text == null || !mDebug)
			return;

		Log.println(priority, TAG, text);
	}

	/**
	 * Determine whether this application is debuggable or not.
	 *
	 * @param ctx Context.
	 * @return this application is debuggable or not.
	 *
	 */
	public static boolean isDebuggable(Context ctx) {
		boolean debuggable = false;

		PackageManager pm = ctx.getPackageManager();
		try {
			ApplicationInfo appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
			// Tests the FLAG_DEBUGGABLE bit. If the package lookup fails, the result stays false.
			debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (PackageManager.NameNotFoundException e) {
			/* debuggable variable will remain false */
			Log.e(TAG, e.toString());
		}

		return debuggable;
	}

}
