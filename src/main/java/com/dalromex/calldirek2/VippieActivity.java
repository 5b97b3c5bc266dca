/*
 * Each instance owns its own finish-request handler and listener list, while the start listener is
 * one static slot shared by all plain screens. Creation runs the start listener and then registers
 * for finish requests, destruction unregisters, and pausing while finishing tells the listeners.
 */
package com.dalromex.calldirek2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.dalromex.calldirek2.ui.IActivity;

/**
 * Base for plain screens: reports each creation to its start listener, hooks into finish
 * requests and tells its finish listeners when it really finishes.
 * Subclasses may set their content view before calling onCreate here.
 */
public class VippieActivity extends Activity implements IActivity {

	/**
	 * One listener for all plain screens, separate from the ones held by the other base classes.
	 */
	private static IActivityStartListener sActivityStartListener;
	
	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler();

	/**
	 * Held per screen, so listeners added to one screen hear only that screen's finish.
	 */
	private ActivityListeners mListeners = new ActivityListeners();

	/**
	 * A later call replaces the earlier listener, and null turns the notification off.
	 */
	public static void setActivityStartListener(IActivityStartListener listener) {
		sActivityStartListener = listener;
	}
	
	public static void notifyActivityStarted() {

		// Read once into a local, so the null check and the call use the same listener.
		IActivityStartListener listener = sActivityStartListener;
		
		if (listener != null) {
			listener.onActivityStarted();
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs on every creation, including a screen rebuilt after a configuration change, so the
		// listener sees each rebuild too.
		notifyActivityStarted();
		
		finishRequestHandler.init(this);
	
	}

	@Override
	protected void onDestroy() {
		
		// This pairs with the registration made in onCreate, so the receiver stays registered for
		// the screen's whole life, including while it is in the background.
		finishRequestHandler.destroy();
		
		super.onDestroy();
	
	}
	
	@Override
	protected void onPause() {

		super.onPause();

		// onPause comes before the screen is gone, so listeners hear of the finish early. A pause
		// for any other reason, such as another screen coming up, notifies no one.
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
		return this;
	}
	
}
