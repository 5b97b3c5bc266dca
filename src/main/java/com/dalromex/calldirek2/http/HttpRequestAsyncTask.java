/*
 * Fetches one web-service action for the signed-in account: getAction supplies the URL,
 * doInBackground posts the stored login and password on a worker thread, and onPostExecute passes
 * the wrapped result to onResponseResult on the UI thread.
 */
package com.dalromex.calldirek2.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import android.os.AsyncTask;

import com.dalromex.calldirek2.VippieApplication;
import com.jalvatra.settings.Settings;

/**
 * Posts the signed-in user's login ("l") and password ("p") to the action's web service off the
 * UI thread, and hands the response to onResponseResult back on it.
 */
public abstract class HttpRequestAsyncTask extends AsyncTask<Void, Void, HttpActionResponse> {

	/**
	 * Called on the worker thread inside doInBackground, so implementations must not touch views.
	 */
	public abstract IHttpAction getAction();

	public abstract void onResponseResult(HttpActionResponse response);

	@Override
	protected HttpActionResponse doInBackground(Void... params) {
		Settings settings = VippieApplication.getSettings();
		List<NameValuePair> form = new ArrayList<NameValuePair>(2);
		form.add(new BasicNameValuePair("l", settings.getUserName()));
		form.add(new BasicNameValuePair("p", settings.getPassword()));
		String body = new FastPostHttp().request(form, getAction().getUrl());
		// A null body from FastPostHttp is the only case reported as ERROR; any non-null text,
		// even an empty one, counts as OK.
		if (body == null) {
			return new HttpActionResponse(HttpActionResponse.Status.ERROR);
		}
		return new HttpActionResponse(HttpActionResponse.Status.OK, body);
	}

	@Override
	protected void onPostExecute(HttpActionResponse response) {
		onResponseResult(response);
	}

}
