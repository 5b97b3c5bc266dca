/*
 * Opens the registration screen's terms and privacy links and checks that each one lands in
 * SimpleWebView on the URL from its string resource, with built-in zoom turned on.
 */
package com.dalromex.calldirek2.registration;

import static com.dalromex.calldirek2.Screens.click;
import static com.dalromex.calldirek2.Screens.nextStarted;
import static com.dalromex.calldirek2.Screens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.dialer.SimpleWebView;
import com.dalromex.calldirek2.registration.number.RegistrationActivity;

@RunWith(RobolectricTestRunner.class)
public class LegalPagesTest {

	@Test
	public void termsAndPrivacyOpenInTheWebView() {
		RegistrationActivity screen = start(RegistrationActivity.class);
		click(screen, R.id.registration_terms);
		assertEquals(screen.getString(R.string.dialer_eula), loadedUrl());
		click(screen, R.id.registration_privacy);
		assertEquals(screen.getString(R.string.dialer_privacy), loadedUrl());
	}

	private static String loadedUrl() {
		// Consumes the intent the last click started, so it must be called right after each click;
		// the page's WebView is taken as the first child of its content view.
		SimpleWebView page = start(SimpleWebView.class, nextStarted());
		WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(view.getSettings().getBuiltInZoomControls());
		return shadowOf(view).getLastLoadedUrl();
	}

}
