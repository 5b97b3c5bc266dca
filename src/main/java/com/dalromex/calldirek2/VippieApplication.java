package com.dalromex.calldirek2;

import android.app.Application;
import android.content.Context;

import com.dalromex.calldirek2.settings.AndroidSettings;

/**
 * The process-wide objects, created once when the process starts and reached statically.
 */
public class VippieApplication extends Application {

	private static Context sContext;
	private static AndroidSettings sSettings;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
		Thread.setDefaultUncaughtExceptionHandler(new VippieUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
		VippieDatabase.open(sContext);
		sSettings = new AndroidSettings(sContext);
	}

	public static Context getContext() {
		return sContext;
	}

	public static AndroidSettings getSettings() {
		return sSettings;
	}

	/**
	 * Log writes straight to the system log and keeps nothing open, so there is nothing to close.
	 */
	public static void destroyLogger() {
	}

	/**
	 * Closes every screen of the app.
	 */
	public static void exitApp() {
		ActivityFinishRequestHandler.requestFinish(sContext);
	}

}
