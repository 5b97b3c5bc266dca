/*
 * Holds one instance of each feature handler. Both are made when the manager is made, and the
 * getters always hand out those same objects. The report sender comes from
 * StubReportSenderProvider.
 */
package com.dalromex.calldirek2.features;

import com.dalromex.calldirek2.features.balance.BalanceHandler;
import com.dalromex.calldirek2.features.balance.IBalanceHandler;
import com.dalromex.calldirek2.features.reporting.IReportSenderProvider;
import com.dalromex.calldirek2.features.reporting.StubReportSenderProvider;

/**
 * The optional features of this build of the app. A getter returns null for a feature the build
 * lacks.
 */
public class FeaturesManager {

	private final IBalanceHandler mBalanceHandler = new BalanceHandler();
	private final IReportSenderProvider mReportSenderProvider = new StubReportSenderProvider();

	public IBalanceHandler getBalanceHandler() {
		return mBalanceHandler;
	}

	public IReportSenderProvider getReportSenderProvider() {
		return mReportSenderProvider;
	}

}
