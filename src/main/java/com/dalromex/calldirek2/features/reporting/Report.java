/*
 * A value holding a service type, an address and a failure time, stored as a small JSON object
 * under the keys t, ip and d. Equality and hashing use only the type and the address. A set or map
 * keyed by Report therefore holds one entry per service and address, and a newer report matches an
 * older one.
 */
package com.dalromex.calldirek2.features.reporting;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A failed connection to a service: which service, at which address, and since when. Reports of
 * the same service and address are equal whatever their dates, so a later outcome finds the stored
 * failure.
 */
public class Report {

	private static final String KEY_TYPE = "t";
	private static final String KEY_IP = "ip";
	private static final String KEY_DATE = "d";

	private final String mType;
	private final String mIp;
	private final long mDate;

	/**
	 * A report dated now.
	 */
	public Report(String type, String ip) {
		this(type, ip, System.currentTimeMillis());
	}

	/**
	 * Package-private, so deserialise can restore the stored date instead of using the current
	 * time.
	 */
	Report(String type, String ip, long date) {
		mType = type;
		mIp = ip;
		mDate = date;
	}

	public String getType() {
		return mType;
	}

	public String getIp() {
		return mIp;
	}

	/**
	 * @return when the connection failed, in ms since the epoch
	 */
	public long getDate() {
		return mDate;
	}

	public JSONObject serialise() throws JSONException {
		return new JSONObject().put(KEY_TYPE, mType).put(KEY_IP, mIp).put(KEY_DATE, mDate);
	}

	public static Report deserialise(JSONObject json) throws JSONException {
		// getString and getLong throw JSONException when a key is absent, so a partial object
		// never yields a Report.
		return new Report(json.getString(KEY_TYPE), json.getString(KEY_IP), json.getLong(KEY_DATE));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Report)) {
			return false;
		}
		Report other = (Report) o;
		return mType.equals(other.mType) && mIp.equals(other.mIp);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal reports get equal hashes.
		return mType.hashCode() * 31 + mIp.hashCode();
	}

}
