/*
 * Holds the name and value of one extra header, which FastPostHttp.request sets on the connection
 * as given.
 */
package com.dalromex.calldirek2.http;

/**
 * One request header that FastPostHttp sends beside the form.
 */
public class FastPostHttpHeader {

	private final String mName;
	private final String mValue;

	public FastPostHttpHeader(String name, String value) {
		mName = name;
		mValue = value;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

}
