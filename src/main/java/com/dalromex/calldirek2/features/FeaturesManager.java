package com.dalromex.calldirek2.features;

import com.dalromex.calldirek2.features.balance.BalanceHandler;
import com.dalromex.calldirek2.features.balance.IBalanceHandler;

/**
 * The optional features of this build of the app. A getter returns null for a feature the build
 * lacks.
 */
public class FeaturesManager {

	private final IBalanceHandler mBalanceHandler = new BalanceHandler();

	public IBalanceHandler getBalanceHandler() {
		return mBalanceHandler;
	}

}
