/*
 * Declares the single callback through which a screen's watchers learn it is finishing.
 */
package com.dalromex.calldirek2;

import com.dalromex.calldirek2.ui.IActivity;

/**
 * Told when a watched screen is finishing.
 */
public interface IActivityListener {

	void onFinish(IActivity activity);

}
