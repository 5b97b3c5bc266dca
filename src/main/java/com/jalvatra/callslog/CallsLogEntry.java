/*
 * An immutable pair of a call's number and its type code, as CallsLog reads them from the calllog
 * table.
 */
package com.jalvatra.callslog;

/**
 * One call of the app's call log.
 */
public class CallsLogEntry {

	private final String mNumber;
	private final int mType;

	public CallsLogEntry(String number, int type) {
		mNumber = number;
		mType = type;
	}

	public String getNumber() {
		return mNumber;
	}

	/**
	 * @return the kind of call, as the calllog table keeps it
	 */
	public int getType() {
		return mType;
	}

}
