/*
 * Binds the real PJSIP service into the Robolectric application and listens to the SIP manager.
 * Each callback becomes a short string in heard, so tests can compare the order of events. The
 * constructor must run before the app binds the service, because the shadow answers bindService
 * only for the component registered here. storeUser writes the settings the app reads to register,
 * and idle drains the main looper so posted callbacks reach heard.
 */
package com.dalromex.calldirek2.sip;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.service.pjsip.PJSIPService;
import com.dalromex.calldirek2.settings.SettingsEditor;
import com.jalvatra.sip.ISipManager;

/**
 * Does the host's part for the tests: creates the real SIP service and hands its binder to the
 * app's binding, stores the user's settings, and writes down what the SIP manager's listeners hear.
 */
public class SipServiceHost implements ISipManager.SipManagerListener {

	public final List<String> heard = new ArrayList<String>();

	public SipServiceHost() {
		Application app = RuntimeEnvironment.getApplication();
		PJSIPService service = Robolectric.buildService(PJSIPService.class).create().get();
		// The shadow returns this binder whenever the app binds to this component name.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PJSIPService.class), service.onBind(null));
		// Listens on the app-wide SIP manager, so events from every caller are recorded.
		VippieApplication.getSipManager().registerListener(this);
	}

	/**
	 * Stores a registered user with these credentials.
	 */
	public static void storeUser(String userName, String password) {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		// Registered flag, user name and password are committed together, so readers never see
		// only part of the user.
		editor.get("settings_key_registered").setValue(true);
		editor.get("settings_key_user_name").setValue(userName);
		editor.get("settings_key_password").setValue(password);
		editor.commit();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Override
	public void onOpen(ISipManager sipManager) {
		heard.add("open");
	}

	@Override
	public void onReady(ISipManager sipManager) {
		heard.add("ready");
	}

	@Override
	public void onClose(ISipManager sipManager) {
		heard.add("close");
	}

	@Override
	public void onRegistrationStarted(ISipManager sipManager) {
		heard.add("started");
	}

	@Override
	public void onRegistrationResult(ISipManager sipManager, int status, int lastStatus, String[] info) {
		// Formats as status after lastStatus: "401 after 0" for a refused first attempt, "200
		// after 200" for a refresh of a live registration.
		heard.add(status + " after " + lastStatus);
	}

}
