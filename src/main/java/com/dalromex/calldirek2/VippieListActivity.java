/*
 * Base list screen that reports each creation to a shared start listener and ties an
 * ActivityFinishRequestHandler to its lifetime, from init in onCreate to destroy in onDestroy.
 */
package com.dalromex.calldirek2;

import android.app.ListActivity;
import android.os.Bundle;

public class VippieListActivity extends ListActivity {

	/**
	 * Static, so the single listener set here serves every instance of this class; null turns
	 * notification off.
	 */
	private static IActivityStartListener sActivityStartListener;
	
	private final ActivityFinishRequestHandler finishRequestHandler = new ActivityFinishRequestHandler();

	public static void setActivityStartListener(IActivityStartListener listener) {
		sActivityStartListener = listener;
	}
	
	public static void notifyActivityStarted() {

		// Read once into a local so that a reset to null between the check and the call cannot
		// cause a NullPointerException.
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
	
}
