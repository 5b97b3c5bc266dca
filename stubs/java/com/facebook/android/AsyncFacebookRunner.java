/*
 * Answers Graph requests from fixed data on a new thread, unlike the SDK's runner, which sends
 * them to the Graph API over HTTP and reports network failures through onIOException and the other
 * listener methods; here only onComplete or onFacebookError is ever called.
 */
package com.facebook.android;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's Graph API runner (a sign-in service, not rebuilt here). It
 * answers, on a thread of its own, the signed-in user's profile ("me") with the fields asked for;
 * the picture is a local image file.
 */
public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	private static final String PICTURE = "stubs/facebook/picture.png";

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	public void logout(Context context, final RequestListener listener) {
		mFacebook.clearSession();
		new Thread() {
			@Override
			public void run() {
				listener.onComplete("true", null);
			}
		}.start();
	}

	/**
	 * Answers the Graph request as the Graph API does: the object's JSON, or an error object.
	 */
	public void request(final String graphPath, final Bundle parameters, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(answer(graphPath, parameters.getString("fields")), null);
				} catch (JSONException e) {
					listener.onFacebookError(new FacebookError(e.getMessage()), null);
				}
			}
		}.start();
	}

	private String answer(String graphPath, String fields) throws JSONException {
		if (mFacebook.getAccessToken() == null) {
			return error("An active access token must be used");
		}
		if (!"me".equals(graphPath)) {
			return error("Unknown path " + graphPath);
		}
		JSONObject me = new JSONObject();
		me.put("id", Facebook.USER_ID);
		me.put("name", Facebook.USER_NAME);
		me.put("username", Facebook.USER_USERNAME);
		me.put("picture", new File(PICTURE).getAbsoluteFile().toURI().toString());
		if (fields == null) {
			return me.toString();
		}
		JSONObject asked = new JSONObject();
		for (String field : fields.split(",")) {
			asked.put(field.trim(), me.get(field.trim()));
		}
		return asked.toString();
	}

	private static String error(String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("message", message)).toString();
	}

}
