/*
 * Fetches one localized text resource from a web service on a background thread and hands the
 * result to the IResourceProvider set beforehand. provideStringResource starts a worker that calls
 * doStringResourceGet. That method posts the resource key as "k", with the language as a header,
 * and then pulls field "t" out of the JSON reply.
 */
package com.dalromex.calldirek2.features.resources;

import com.dalromex.calldirek2.http.FastPostHttpHeader;
import com.dalromex.calldirek2.http.FastPostHttpUserAuth;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceGeter {
	public static final String PROBLEM_GETING_RESOURCE = "";

	private static final String WS_RESOURCE_LINK = "https://ercs.app.example/res.ashx";
	
	public static final String RESOURCE_KEY_RESPONSE = "t";
	public static final String RESOURCE_KEY_WHO_RECOMENDED = "tf";

	protected IResourceProvider mProvider;

	public void setResourceProvider(IResourceProvider resourceProvider) {
		mProvider = resourceProvider;
	}

	/**
	 * Always returns true. The result arrives later through onResource on a worker thread, and a
	 * failure arrives as the empty string. language is sent as Accept-Language.
	 */
	public boolean provideStringResource(final String resource, final String language) {
		
		final Thread resourceThread = new Thread() {
			public void run() {
				final String stringResource = doStringResourceGet(resource, language);
				// The listener is read here on the worker thread, so it must be set before
				// provideStringResource is called.
				mProvider.onResource(stringResource);
			}
		};
		resourceThread.start();
		return true;
	}

	private String doStringResourceGet(String resource, String language) {
		Log.i("Resource geter: get res for: "+resource+" language: "+language);
		// The value stays at the sentinel if the post throws, and the catch below returns it at
		// once.
		String resourceResponse = PROBLEM_GETING_RESOURCE;
		final List<NameValuePair> list = new ArrayList<NameValuePair>(1);
		list.add(new BasicNameValuePair("k",resource));
		final FastPostHttpUserAuth httpPoster = new FastPostHttpUserAuth();

		try {
			if (list != null) {
				
				final ArrayList<FastPostHttpHeader> headers = new ArrayList<FastPostHttpHeader>(1);
				FastPostHttpHeader resourceHeader = new FastPostHttpHeader("Accept-Language",language);
				headers.add(resourceHeader);
				
				resourceResponse = httpPoster.request(list, WS_RESOURCE_LINK, headers);
				Log.d("response: " + resourceResponse);
			}
		} catch (Exception e) {
			Log.e(e);
			return resourceResponse;
		}

		// Replies of three characters or fewer become the sentinel. A longer reply that fails to
		// parse, or lacks "t", is returned as its raw text, because the assignment inside the try
		// never runs.
		if (resourceResponse.length()>3) {
			JSONObject json;
			try {
				json = new JSONObject(resourceResponse);
				resourceResponse = json.getString(RESOURCE_KEY_RESPONSE);
			} catch (JSONException e) {
				Log.e("Problem parsing resource response: ", e);
			}
		} else {
			resourceResponse = PROBLEM_GETING_RESOURCE;
		}
		return resourceResponse;
	}

}
