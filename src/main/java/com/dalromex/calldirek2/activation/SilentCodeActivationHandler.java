/*
 * Answers true exactly while the settings report the user unregistered; it holds no state of its
 * own.
 */
package com.dalromex.calldirek2.activation;

import com.dalromex.calldirek2.VippieApplication;

/**
 * Whether the account still waits for its activation code.
 */
public class SilentCodeActivationHandler {

	public boolean isActivationNeeded() {
		return !VippieApplication.getSettings().isRegistered();
	}

}
