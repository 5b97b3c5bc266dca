/*
 * Singleton that forwards user-name and password reads to VippieApplication.getSettings() on every
 * call and keeps no state of its own.
 */
package com.dalromex.calldirek2.settings;

import com.dalromex.calldirek2.VippieApplication;

/**
 * The app settings reached as a singleton; it reads the same store as VippieApplication.getSettings().
 */
public final class SettingsManagerImpl {

	/**
	 * Created when the class is loaded, so getInstance never returns null.
	 */
	private static final SettingsManagerImpl sInstance = new SettingsManagerImpl();

	private SettingsManagerImpl() {
	}

	public static SettingsManagerImpl getInstance() {
		return sInstance;
	}

	public String getUserName() {
		return VippieApplication.getSettings().getUserName();
	}

	public String getPassword() {
		return VippieApplication.getSettings().getPassword();
	}

}
