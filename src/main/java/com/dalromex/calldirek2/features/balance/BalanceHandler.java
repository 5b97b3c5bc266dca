/*
 * Fetches the balance on a new thread for each check and hands the reply to every registered
 * listener. The request is a signed-in form with no fields of its own. An empty reply, which
 * FastPostHttpUserAuth gives on failure, becomes onError.
 */
package com.dalromex.calldirek2.features.balance;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.NameValuePair;

import com.dalromex.calldirek2.http.FastPostHttpUserAuth;
import com.dalromex.calldirek2.util.StringUtils;

/**
 * Reads the stored user's balance from the provider's billing service.
 */
public class BalanceHandler implements IBalanceHandler {

	private static final String BALANCE_URL = "https://ercs.voip-service.example/balance.ashx";

	/**
	 * Copy-on-write, so listeners can be added or removed while a request thread iterates. A
	 * listener is held once, however many times it registers.
	 */
	private final CopyOnWriteArraySet<IBalanceListener> mListeners = new CopyOnWriteArraySet<IBalanceListener>();

	@Override
	public void registerListener(IBalanceListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void unregisterListener(IBalanceListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void check(OnAction action, String... args) {
		new Thread() {
			@Override
			public void run() {
				String balance = new FastPostHttpUserAuth().request(new ArrayList<NameValuePair>(), BALANCE_URL);
				// The set is read after the reply arrives, so a listener that registered during
				// the request still hears the answer.
				for (IBalanceListener listener : mListeners) {
					if (StringUtils.isNullOrEmpty(balance)) {
						listener.onError();
					} else {
						listener.onBalance(balance);
					}
				}
			}
		}.start();
	}

}
