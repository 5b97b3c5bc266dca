/*
 * Static wrappers that forward each message, and any throwable, to android.util.Log under the one
 * fixed tag, with one method per level; the private constructor means the class is never
 * instantiated.
 */
package com.jalvatra.util;

/**
 * The app's one logging entry point: every message goes to android.util.Log under one tag, so the
 * callers need not pass a tag.
 */
public final class Log {

	private static final String TAG = "CallDirek";

	private Log() {
	}

	public static void d(String msg) {
		android.util.Log.d(TAG, msg);
	}

	public static void d(String msg, Throwable t) {
		android.util.Log.d(TAG, msg, t);
	}

	public static void i(String msg) {
		android.util.Log.i(TAG, msg);
	}

	public static void v(String msg) {
		android.util.Log.v(TAG, msg);
	}

	public static void w(String msg) {
		android.util.Log.w(TAG, msg);
	}

	public static void w(String msg, Throwable t) {
		android.util.Log.w(TAG, msg, t);
	}

	public static void w(Throwable t) {
		android.util.Log.w(TAG, t);
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable t) {
		android.util.Log.e(TAG, msg, t);
	}

	public static void e(Throwable t) {
		// The trace is turned into a string and sent as the message, because android.util.Log.e
		// has no form that takes only a tag and a Throwable.
		android.util.Log.e(TAG, android.util.Log.getStackTraceString(t));
	}

}
