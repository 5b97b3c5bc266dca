/*
 * Base tab host screen that sets up its window, reports each creation to a static start listener
 * and manages an ActivityFinishRequestHandler from onCreate to onDestroy. Listeners added through
 * IActivity are told from onPause when the screen is finishing.
 */
package com.dalromex.calldirek2;

import android.app.TabActivity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;

import com.dalromex.calldirek2.ui.IActivity;

public class VippieTabsActivity extends TabActivity implements IActivity {

	/**
	 * Static and separate from the other screen bases' listeners, so it must be set for this class
	 * on its own.
	 */
	private static IActivityStartListener sActivityStartListener;
	
	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler();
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
		
		// Pan mode keeps the layout size and shifts the window so the focused field stays visible,
		// and the keyboard is kept hidden when the window gains focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Requests a 32-bit surface with alpha instead of the platform's default pixel format.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		notifyActivityStarted();
		
		finishRequestHandler.init(this);
	
	}

	@Override
	protected void onDestroy() {
		
		finishRequestHandler.destroy();
		
		super.onDestroy();
	
	}
	
	@Override
	public Context getContext() {
		return this;
	}
	
	@Override
	protected void onPause() {

		super.onPause();

		// Only a finishing pause counts; a pause caused by another screen leaves the listeners
		// untouched.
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
	
}
