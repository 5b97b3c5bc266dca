/*
 * Looks up the per-minute price of a number on a new thread for each request and passes it to
 * every registered listener. The number is sent as the single form field "pn" through a plain
 * FastPostHttp, so no login goes with it. A failure or an empty reply is only logged, and every
 * listener goes unanswered.
 */
package com.dalromex.calldirek2.features.checkrate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.dalromex.calldirek2.http.FastPostHttp;
import com.dalromex.calldirek2.util.StringUtils;
import com.jalvatra.util.Log;

/**
 * Reads call rates from the provider's billing service. A failed request tells no listener.
 */
public class CheckRateHandler implements ICheckRateHandler {

	private static final String RATE_URL = "https://ercs.voip-service.example/rate.ashx";

	/**
	 * Copy-on-write, so a listener can unregister while a request thread is iterating.
	 */
	private final CopyOnWriteArraySet<IRateListener> mListeners = new CopyOnWriteArraySet<IRateListener>();

	@Override
	public void registerListener(IRateListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void unregisterListener(IRateListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void checkRate(final String number) {
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>(1);
				params.add(new BasicNameValuePair("pn", number));
				String rate = new FastPostHttp().request(params, RATE_URL);
				if (StringUtils.isNullOrEmpty(rate)) {
					Log.w("CheckRateHandler no rate for " + number);
					return;
				}
				for (IRateListener listener : mListeners) {
					// Each listener gets its own RateInfo, all wrapping the same text.
					listener.onRateResult(new RateInfo(rate));
				}
			}
		}.start();
	}

}
