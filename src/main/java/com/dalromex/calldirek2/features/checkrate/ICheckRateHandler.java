/*
 * The contract for rate lookups: a request by number, with answers delivered as RateInfo to the
 * registered listeners.
 */
package com.dalromex.calldirek2.features.checkrate;

/**
 * The provider's price of a call to a phone number.
 */
public interface ICheckRateHandler {

	/**
	 * Holds the rate text exactly as it arrived, without parsing it.
	 */
	class RateInfo {

		/**
		 * The price of a minute, as the provider gives it, e.g. "0.05".
		 */
		public final String mRate;

		public RateInfo(String rate) {
			mRate = rate;
		}
	}

	/**
	 * Called on the thread that asked the provider, not on the UI thread.
	 */
	interface IRateListener {
		void onRateResult(RateInfo rateInfo);
	}

	void registerListener(IRateListener listener);

	void unregisterListener(IRateListener listener);

	/**
	 * Asks the provider for the rate; the answer goes to every listener.
	 */
	void checkRate(String number);

}
