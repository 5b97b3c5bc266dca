/*
 * authorize ignores its activity, permissions and activity code, and the constructor ignores the
 * application id, unlike the SDK, which uses them to start single sign-on or the login dialog for
 * those permissions.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Facebook SDK's session (a sign-in service, not rebuilt here). authorize signs
 * in, without a web dialog, the one Facebook user that the local XMPP server (stubs/xmpp) knows
 * on the Facebook chat host, and hands out that user's access token, which the chat server takes
 * in place of a password.
 */
public class Facebook {

	/** The signed-in user; on the chat host its address is "-" + USER_ID. */
	static final String USER_ID = "100001";
	static final String USER_NAME = "Frank Book";
	static final String USER_USERNAME = "frank.book";
	static final String ACCESS_TOKEN = "fb-token-100001";

	/** A session lasts 60 days. */
	private static final long EXPIRES_IN_SECONDS = 60L * 24 * 3600;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private String mAccessToken;
	private long mAccessExpires;

	public Facebook(String appId) {
	}

	/**
	 * The user accepts at once; the listener hears it on the main thread, as it would after the
	 * dialog.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mAccessToken = ACCESS_TOKEN;
				mAccessExpires = System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000;
				Bundle values = new Bundle();
				values.putString("access_token", mAccessToken);
				values.putString("expires_in", String.valueOf(EXPIRES_IN_SECONDS));
				listener.onComplete(values);
			}
		});
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	void clearSession() {
		mAccessToken = null;
		mAccessExpires = 0;
	}

}
