/*
 * The result of one web-service request: a status together with the reply bodies given as varargs.
 * The array is stored as passed, not copied, and getResults returns that same array.
 */
package com.dalromex.calldirek2.http;

/**
 * What a web-service request came back with: OK and the reply bodies, or ERROR and none.
 */
public class HttpActionResponse {

	public enum Status {
		OK, ERROR
	}

	private final Status mStatus;
	private final String[] mResults;

	public HttpActionResponse(Status status, String... results) {
		mStatus = status;
		mResults = results;
	}

	public Status getStatus() {
		return mStatus;
	}

	public String[] getResults() {
		return mResults;
	}

}
