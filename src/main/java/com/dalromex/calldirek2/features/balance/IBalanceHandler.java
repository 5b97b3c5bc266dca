/*
 * The contract for asking the provider for the account balance and hearing the answer through
 * registered listeners.
 */
package com.dalromex.calldirek2.features.balance;

/**
 * The account's balance at the provider.
 */
public interface IBalanceHandler {

	/**
	 * Why the balance is asked for.
	 */
	enum OnAction {
		REFRESH, ON_REGISTRATION
	}

	/**
	 * Called on the thread that asked the provider, not on the UI thread.
	 */
	interface IBalanceListener {

		/**
		 * @param balance the amount as the provider gives it, e.g. "12.50"
		 */
		void onBalance(String balance);

		/**
		 * Called when no balance came back.
		 */
		void onError();
	}

	void registerListener(IBalanceListener listener);

	void unregisterListener(IBalanceListener listener);

	/**
	 * Asks the provider for the balance; the answer goes to every listener.
	 * @param args what the action brings along; the balance itself needs none
	 */
	void check(OnAction action, String... args);

}
