package com.dalromex.calldirek2.social;

/**
 * An interface that allows to notify class which called this callback that
 * particular social contact was added/updated
 */
public interface IOnSyncSocialContactsListener {
	
	/**
	 * Callback method that will be called when contact
	 * associated to vippie number {@code vippieNumber} should be updated
	 * 
	 * @param vippieNumber
	 */
	void notifyContactChanged(String vippieNumber);
}
