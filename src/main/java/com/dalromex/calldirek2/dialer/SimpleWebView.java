/*
 * Shows one web page in a WebView that fills the activity. Callers fill the intent with
 * setWebViewUri and setWebZoomingForce before they start the activity, and onCreate reads both
 * values back. The keys are private, so those setters are the only way to set them.
 */
package com.dalromex.calldirek2.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.dalromex.calldirek2.VippieActivity;

/**
 * Shows one web page, such as the terms of use, inside the app. The page and the zoom choice come
 * with the starting intent.
 */
public class SimpleWebView extends VippieActivity {

	private static final String EXTRA_URI = "web_view_uri";
	private static final String EXTRA_ZOOM_FORCE = "web_view_zoom_force";

	public static void setWebViewUri(Intent intent, String uri) {
		intent.putExtra(EXTRA_URI, uri);
	}

	/**
	 * Turns zooming on for pages that do not ask for it, such as long legal texts.
	 */
	public static void setWebZoomingForce(Intent intent, boolean force) {
		intent.putExtra(EXTRA_ZOOM_FORCE, force);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		// Without this extra, zooming keeps the WebView's default settings.
		if (getIntent().getBooleanExtra(EXTRA_ZOOM_FORCE, false)) {
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
		}
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URI));
	}

}
