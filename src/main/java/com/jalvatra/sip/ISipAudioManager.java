/*
 * Exposes the single call that plays a notification sound.
 */
package com.jalvatra.sip;

/**
 * The sounds the SIP layer plays outside calls.
 */
public interface ISipAudioManager {

	void playNotification();

}
