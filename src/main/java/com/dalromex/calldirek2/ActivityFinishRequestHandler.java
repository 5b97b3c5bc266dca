/*
 * Lets any screen close itself on an app-wide broadcast: init registers a receiver on the given
 * activity, requestFinish sends the action, and the receiver finishes whichever activity is held
 * at that moment. Call init before destroy; each handler serves one activity at a time.
 */
package com.dalromex.calldirek2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Finishes its screen when the app asks every screen to close (see VippieApplication.exitApp).
 */
public class ActivityFinishRequestHandler {

	public static final String ACTION_FINISH_REQUEST = "com.dalromex.calldirek2.FINISH_REQUEST";

	private Activity mActivity;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Activity activity = mActivity;
			// After destroy the field is null, so a late broadcast finishes nothing.
			if (activity != null) {
				activity.finish();
			}
		}
	};

	/**
	 * Sends the finish request to every screen of the app.
	 */
	public static void requestFinish(Context context) {
		Intent intent = new Intent(ACTION_FINISH_REQUEST);
		// Limiting the broadcast to this package keeps it from reaching other apps.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	public void init(Activity activity) {
		mActivity = activity;
		activity.registerReceiver(mReceiver, new IntentFilter(ACTION_FINISH_REQUEST));
	}

	public void destroy() {
		// Without init, or after a first destroy, nothing is registered, so this returns without
		// unregistering.
		if (mActivity == null) {
			return;
		}
		mActivity.unregisterReceiver(mReceiver);
		mActivity = null;
	}

}
