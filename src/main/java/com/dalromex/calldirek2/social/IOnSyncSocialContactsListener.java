package com.dalromex.calldirek2.social;

/**
 * An interface that allows to notify class which called this callback that
 * particular social contact was added/updated
 */
public interface IOnSyncSocialContactsListener {
	
	/**
	 * Callback method that will be called when contact
	 * associated to phone number {@code phone} should be updated
	 * 
	 * @param phone
	 */
	void notifyContactChanged(String phone);
}
