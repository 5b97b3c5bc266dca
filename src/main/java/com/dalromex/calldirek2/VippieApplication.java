/*
 * Builds the app's shared services once per process in onCreate and hands them out through static
 * getters; the getters of the fields set there return null until it has run. It also makes every
 * base screen's creation open the SIP account, keeps the status notification in step with
 * registration, and turns a SipUri into intents for the call and message screens. exitApp closes
 * the SIP account and every screen.
 */
package com.dalromex.calldirek2;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dalromex.calldirek2.dialer.NewCallingActivity;
import com.dalromex.calldirek2.messages.MessagesActivity;
import com.dalromex.calldirek2.messages.MessagesRepository;
import com.dalromex.calldirek2.features.FeaturesManager;
import com.dalromex.calldirek2.messages.XmppMessageSender;
import com.dalromex.calldirek2.service.xmpp.IXmppManager;
import com.dalromex.calldirek2.service.xmpp.core.XmppManager;
import com.dalromex.calldirek2.settings.AndroidSettings;
import com.dalromex.calldirek2.sip.SipManager;
import com.dalromex.calldirek2.util.NotificationHelper;
import com.dalromex.calldirek2.util.PhoneNumber;
import com.dalromex.calldirek2.util.StringUtils;
import com.jalvatra.callslog.CallsLog;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import stub.PushMessaging;

/**
 * The process-wide objects, created once when the process starts and reached statically.
 */
public class VippieApplication extends Application {

	private static Context sContext;
	private static AndroidSettings sSettings;
	private static SipManager sSipManager;
	private static IMessagesRepository sMessagesRepository;
	private static ContactsRepository sContactsRepository;
	private static CallsLog sCallLog;
	private static FeaturesManager sFeaturesManager;
	/**
	 * Unlike the other fields, this one is created when the class loads, so it exists even before
	 * onCreate.
	 */
	private static final XmppMessageSender sXmppMessageSender = new XmppMessageSender();

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, because every object built below is built on it.
		sContext = getApplicationContext();
		// The previous default handler is passed in, so it stays reachable from the new one.
		Thread.setDefaultUncaughtExceptionHandler(new VippieUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
		// The database is opened before XmppManager.init, which takes it from
		// VippieDatabase.getDatabase.
		VippieDatabase.open(sContext);
		sSettings = new AndroidSettings(sContext);
		// Built from the settings, so the settings must already exist.
		sSipManager = new SipManager(sContext, sSettings);
		sMessagesRepository = new MessagesRepository();
		sContactsRepository = new ContactsRepository(sContext);
		sCallLog = new CallsLog();
		sFeaturesManager = new FeaturesManager();
		// The listener reads sSettings and sSipManager, both set above, so this step cannot move
		// before them.
		setActivityStartListeners();
		// sRegistrationNotifier is a static field, so it is already built when onCreate runs, even
		// though it is declared below.
		sSipManager.registerListener(sRegistrationNotifier);
		// init runs on the database opened above, and comes before the service is started.
		XmppManager.getInstance().init(VippieDatabase.getDatabase());
		XmppManager.getInstance().startXmppService(sContext);
	}

	/**
	 * Keeps the status notification in step with each registration of the SIP account.
	 */
	private static final ISipManager.SipManagerListener sRegistrationNotifier = new ISipManager.SipManagerListener() {
		// Opening, readiness and closing leave the notification as it is; only the two
		// registration events below refresh it.
		@Override
		public void onOpen(ISipManager sipManager) {
		}

		@Override
		public void onReady(ISipManager sipManager) {
		}

		@Override
		public void onClose(ISipManager sipManager) {
		}

		@Override
		public void onRegistrationStarted(ISipManager sipManager) {
			NotificationHelper.showRegisterNotification(sContext);
		}

		@Override
		public void onRegistrationResult(ISipManager sipManager, int status, int lastStatus, String[] info) {
			// Refreshed for every result, whatever the status.
			NotificationHelper.showRegisterNotification(sContext);
		}
	};

	/**
	 * Each screen the app opens brings up the SIP account of a registered user, so the account
	 * registers when the app starts and again after the user has registered.
	 */
	private static void setActivityStartListeners() {
		IActivityStartListener listener = new IActivityStartListener() {
			@Override
			public void onActivityStarted() {
				// Users who are unregistered, still at the intro or registration step, start no
				// SIP account. open(false) is called on each creation of any base screen.
				if (sSettings.isRegistered()) {
					sSipManager.open(false);
				}
			}
		};
		// Each of the four base classes holds its own static slot, so the same listener is set in
		// all of them.
		VippieActivity.setActivityStartListener(listener);
		VippieListActivity.setActivityStartListener(listener);
		VippiePreferenceActivity.setActivityStartListener(listener);
		VippieTabsActivity.setActivityStartListener(listener);
	}

	public static Context getContext() {
		return sContext;
	}

	public static AndroidSettings getSettings() {
		return sSettings;
	}

	public static SipManager getSipManager() {
		return sSipManager;
	}

	public static ContactsRepository getContactsRepository() {
		return sContactsRepository;
	}

	public static CallsLog getCallLog() {
		return sCallLog;
	}

	public static FeaturesManager getFeaturesManager() {
		return sFeaturesManager;
	}

	/**
	 * @return the contact's name in the address book, else fallback
	 */
	public static String getDisplayName(Contact contact, String fallback) {
		// A null contact, or a null or empty name, gives the fallback; for example, a contact
		// named "" with fallback "555" gives "555".
		return contact == null || StringUtils.isNullOrEmpty(contact.getDisplayName()) ? fallback : contact.getDisplayName();
	}

	/**
	 * @param rawName a number or SIP address, or a name
	 * @return the address book's name for it, else rawName
	 */
	public static String getDisplayName(String rawName) {
		// Looks rawName up in the contacts repository and falls back to rawName itself when there
		// is no match or no name.
		return getDisplayName(sContactsRepository.fetch(rawName, true), rawName);
	}

	public static IMessagesRepository getMessagesRepository() {
		return sMessagesRepository;
	}

	public static IXmppManager getXmppManager() {
		return XmppManager.getInstance();
	}

	public static XmppMessageSender getXmppMessageSender() {
		return sXmppMessageSender;
	}

	public static void register() {
		sSipManager.register();
	}

	public static void unregister() {
		sSipManager.unregister();
	}

	/**
	 * Opens the call screen, which places the call.
	 * @param callType 1 audio, 2 video
	 */
	public static void makeCall(Context context, SipUri uri, int callType) {
		Intent intent = new Intent(context, NewCallingActivity.class);
		// The address is built against the SIP server read from the settings at call time, so a
		// changed server applies from the next call.
		intent.putExtra(NewCallingActivity.EXTRA_URI, uri.getUriString(sSettings.getSipServer()));
		intent.putExtra(NewCallingActivity.EXTRA_DISPLAY_NAME, uri.getDisplayName());
		// Only 2 selects video; 1 and any other value place an audio call.
		intent.putExtra(NewCallingActivity.EXTRA_VIDEO, callType == 2);
		// The new-task flag lets this start from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Opens the text conversation over SIP with the user.
	 */
	public static void sendMessageWithLogin(Context context, SipUri uri) {
		sendMessageWithLogin(context, uri, null);
	}

	/**
	 * Opens the text conversation over SIP with the user, the text typed in its field.
	 */
	public static void sendMessageWithLogin(Context context, SipUri uri, String text) {
		Intent intent = new Intent(context, MessagesActivity.class);
		// Uses the same server-based address form as makeCall.
		intent.putExtra(MessagesActivity.EXTRA_ADDRESS, uri.getUriString(sSettings.getSipServer()));
		intent.putExtra(MessagesActivity.EXTRA_DISPLAY_NAME, uri.getDisplayName());
		// A null text, as the two-argument overload passes, puts a null extra.
		intent.putExtra(MessagesActivity.EXTRA_TEXT, text);
		// Unlike makeCall, this adds no new-task flag, so the context is expected to be an
		// activity.
		context.startActivity(intent);
	}

	/**
	 * A call to the phone network goes through the provider's SIP server like any audio call;
	 * the URI's user part carries the dial-out prefix.
	 */
	public static void makeGsmCall(Context context, SipUri uri) {
		// Type 1 takes the audio path of makeCall.
		makeCall(context, uri, 1);
	}

	public static String normalizeNumber(String number) {
		return PhoneNumber.normalize(number);
	}

	/**
	 * @return the manifest's versionName
	 */
	public static String getAppVersion() {
		try {
			// Flags 0 asks for the basic package info of the app's own package.
			return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// On failure it logs and returns an empty string.
			Log.e(e);
			return "";
		}
	}

	/**
	 * Drops the device's registration with the push-messaging service.
	 */
	public static void unregisterPushNotificationService() {
		PushMessaging.unregister(sContext);
	}

	/**
	 * Log writes straight to the system log and keeps nothing open, so there is nothing to close.
	 */
	public static void destroyLogger() {
	}

	/**
	 * Closes the SIP account and every screen of the app.
	 */
	public static void exitApp() {
		// The SIP account is closed first, then every registered screen is finished by broadcast,
		// then the status notification is hidden; the process itself keeps running.
		sSipManager.close();
		ActivityFinishRequestHandler.requestFinish(sContext);
		NotificationHelper.hideStatusNotification(sContext);
	}

}
