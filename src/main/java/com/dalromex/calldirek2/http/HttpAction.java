/*
 * Each constant carries the fixed address of one web-service request and hands it out through
 * getUrl.
 */
package com.dalromex.calldirek2.http;

/**
 * The web-service requests that HttpRequestAsyncTask runs.
 */
public enum HttpAction implements IHttpAction {

	/** The call-through access numbers, one per country. */
	CallThru("https://account.service.example/callthru.ashx");

	private final String mUrl;

	private HttpAction(String url) {
		mUrl = url;
	}

	@Override
	public String getUrl() {
		return mUrl;
	}

}
