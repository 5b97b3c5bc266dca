package com.jalvatra.sip;

/**
 * The codecs the engine offers in calls.
 */
public interface ISipCodecsManager {

	/**
	 * Hands the codec order to the engine again, after the settings changed.
	 */
	void initCodecs();

}
