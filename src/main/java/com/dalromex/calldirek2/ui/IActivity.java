/*
 * Lets other code attach and detach IActivityListener instances to a screen and reach the screen's
 * Context.
 */
package com.dalromex.calldirek2.ui;

import android.content.Context;

import com.dalromex.calldirek2.IActivityListener;

/**
 * A screen that others can watch for its finish.
 */
public interface IActivity {

	void addActivityListener(IActivityListener listener);

	void removeActivityListener(IActivityListener listener);

	Context getContext();

}
