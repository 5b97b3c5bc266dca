/*
 * Declares the single callback the base screens run each time one is created.
 */
package com.dalromex.calldirek2;

/**
 * Told each time a screen of one of the base activity classes is created.
 */
public interface IActivityStartListener {

	void onActivityStarted();

}
