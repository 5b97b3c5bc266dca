package com.jalvatra.sip;

/**
 * Message waiting indication: the voice mailbox's new messages.
 */
public interface ISipMwiManager {

	/**
	 * @param cancel true when the user has dismissed the news of the current messages
	 */
	void setCancel(boolean cancel);

}
