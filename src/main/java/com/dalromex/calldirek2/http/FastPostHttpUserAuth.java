/*
 * Extends FastPostHttp: it copies the caller's form and adds the stored user name as "l" and the
 * password as "p" before sending.
 */
package com.dalromex.calldirek2.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.dalromex.calldirek2.VippieApplication;

/**
 * A FastPostHttp for the services that answer for the signed-in user: the stored login and
 * password go with every form, so even an empty one tells the service who asks.
 */
public class FastPostHttpUserAuth extends FastPostHttp {

	/**
	 * @return the reply body, "" when the request failed (the callers read a short reply as a
	 * status code)
	 */
	@Override
	public String request(List<NameValuePair> params, String url, List<FastPostHttpHeader> headers) {
		// Copied, so the caller's list is left unchanged.
		List<NameValuePair> form = new ArrayList<NameValuePair>(params);
		form.add(new BasicNameValuePair("l", VippieApplication.getSettings().getUserName()));
		form.add(new BasicNameValuePair("p", VippieApplication.getSettings().getPassword()));
		String body = super.request(form, url, headers);
		// null becomes "", which BalanceHandler reads as an error and RechargeActivity shows as
		// refused.
		return body == null ? "" : body;
	}

}
