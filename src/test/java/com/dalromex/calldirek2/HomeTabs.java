/*
 * Test helpers that bring up the home tabs under Robolectric and reach into them.
 * openAsRegisteredUser stores a login and the intro setting, starts Main, and passes the intent
 * Main started to open. open builds DialerTabsActivity from that intent, starts the current tab's
 * activity by hand through its LocalActivityManager, and idles the looper. dialer then fetches
 * that activity by its tag. registerAppUser posts two form requests to the registration URL, so
 * that the sign-in service knows the number.
 */
package com.dalromex.calldirek2;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.dalromex.calldirek2.dialer.DialerActivity;
import com.dalromex.calldirek2.http.FastPostHttp;
import com.dalromex.calldirek2.settings.SettingsEditor;
import com.dalromex.calldirek2.sip.SipServiceHost;

import stub.SignInService;
import stub.WebServices;

/**
 * The host's part for the home tabs. Robolectric's TabHost keeps the tabs but starts none of their
 * screens, so open starts the current tab's screen as TabHost does. Tests using it run with
 * {@code @Config(shadows = HomeTabs.NoSdkSandbox.class)}: on SDK 35 the tabs' LocalActivityManager
 * asks the SDK sandbox, which Robolectric lacks.
 */
public final class HomeTabs {

	public static final String USER = "48600700800";

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always answers false, so the tabs' activity manager treats every tab intent as an
			// ordinary activity.
			return false;
		}
	}

	private HomeTabs() {
	}

	/**
	 * Stores a registered user who has seen the intro and starts the app at Main, which opens the
	 * tabs.
	 */
	public static ActivityController<DialerTabsActivity> openAsRegisteredUser() {
		SipServiceHost.storeUser(USER, "secret");
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		// Committed before Main starts, so the setting is already in place when Main starts up.
		editor.get("was_intro").setValue(true);
		editor.commit();
		Screens.start(Main.class);
		// nextStarted takes the intent Main started off the application's queue, and open builds
		// DialerTabsActivity from it.
		return open(Screens.nextStarted());
	}

	public static ActivityController<DialerTabsActivity> open(Intent intent) {
		ActivityController<DialerTabsActivity> controller = Robolectric.buildActivity(DialerTabsActivity.class, intent).setup();
		TabHost tabHost = controller.get().getTabHost();
		// Starts the current tab's activity under its tab tag, using the intent from its tab spec,
		// as the real TabHost does when it shows a tab; without this step no activity is
		// registered for the tag and dialer returns null.
		controller.get().getLocalActivityManager().startActivity(tabHost.getCurrentTabTag(),
				shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent());
		// Runs what the tab's activity posted while it started.
		Screens.idle();
		return controller;
	}

	public static DialerActivity dialer(ActivityController<DialerTabsActivity> tabs) {
		// Returns null if the tab open started was not the one tagged "dialer".
		return (DialerActivity) tabs.get().getLocalActivityManager().getActivity("dialer");
	}

	/**
	 * Registers an app user with this phone number (and login) at the sign-in stand-in.
	 */
	public static void registerAppUser(WebServices services, String number) {
		String url = "https://ercs.voip-service.example/register.ashx";
		// Two posts to the same URL, in order: the first carries code -1 and the device, the
		// second the code SignInService reports for the number, with the number also used as the
		// login. The second reads that code only after the first has been sent.
		new FastPostHttp().request(form("code", "-1", "n", number, "dev", "test"), url);
		new FastPostHttp().request(form("code", SignInService.of(services).codeFor(number), "n", number, "un", number, "up", "pw", "os", "and"), url);
	}

	/**
	 * Pairs consecutive arguments as name then value: form("code", "-1", "n", "123") yields
	 * code=-1 and n=123. An odd count throws ArrayIndexOutOfBoundsException when it reaches the
	 * last name.
	 */
	private static List<NameValuePair> form(String... fields) {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		for (int i = 0; i < fields.length; i += 2) {
			form.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		}
		return form;
	}

}
