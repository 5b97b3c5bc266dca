/*
 * Keeps one screen's finish listeners in a locked list. The screen may add and remove them from
 * any thread and calls notifyOnFinish once it is finishing, which tells each listener in the order
 * it was added.
 */
package com.dalromex.calldirek2;

import java.util.ArrayList;
import java.util.List;

import com.dalromex.calldirek2.ui.IActivity;

/**
 * The finish listeners of one screen.
 */
public class ActivityListeners {

	private final List<IActivityListener> mListeners = new ArrayList<IActivityListener>();

	public synchronized void add(IActivityListener listener) {
		// A listener that is already present, by equals, is not added a second time, so it is told
		// only once.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public synchronized void remove(IActivityListener listener) {
		mListeners.remove(listener);
	}

	public void notifyOnFinish(IActivity activity) {
		
		// A copy, so that a listener may remove itself while being told.
		List<IActivityListener> listeners;
		synchronized (this) {
			listeners = new ArrayList<IActivityListener>(mListeners);
		}
		
		// Listeners run outside the lock, so other threads adding or removing listeners are not
		// held up while they run.
		for (IActivityListener listener : listeners) {
			listener.onFinish(activity);
		}
		
	}

}
