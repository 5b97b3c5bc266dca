/*
 * Base preferences screen with the same start notification and finish-request handling as the
 * other screen bases, plus a list of IActivityListener objects. Those listeners are told about the
 * finish from onPause, once the screen is finishing.
 */
package com.dalromex.calldirek2;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dalromex.calldirek2.ui.IActivity;

public class VippiePreferenceActivity extends PreferenceActivity implements IActivity {
	
	/**
	 * This listener is separate from the ones in the other screen bases, so each class must be
	 * given its own.
	 */
	private static IActivityStartListener sActivityStartListener;
	
	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler();

	/**
	 * Collects listeners added through the IActivity methods; they are notified only from onPause.
	 */
	private ActivityListeners mListeners = new ActivityListeners();

	public static void setActivityStartListener(IActivityStartListener listener) {
		sActivityStartListener = listener;
	}
	
	public static void notifyActivityStarted() {

		IActivityStartListener listener = sActivityStartListener;
		
		if (listener != null) {
			listener.onActivityStarted();
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		notifyActivityStarted();
		
		finishRequestHandler.init(this);
	
	}

	@Override
	protected void onDestroy() {
		
		finishRequestHandler.destroy();
		
		super.onDestroy();
	
	}
	
	@Override
	protected void onPause() {

		super.onPause();

		// isFinishing tells a real exit apart from a pause while another screen covers this one,
		// so listeners are not told of a finish that has not happened.
		if (isFinishing()) {
			mListeners.notifyOnFinish(this);
		}

	}

	@Override
	public void addActivityListener(IActivityListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeActivityListener(IActivityListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public Context getContext() {
		// Lets code that works with IActivity use the screen as an Android Context.
		return this;
	}
}
