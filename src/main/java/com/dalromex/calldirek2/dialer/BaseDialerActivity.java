/*
 * Subclasses override the empty on... methods and isKeyHandled rather than the listener itself.
 * Every call goes through makeDialpadCall, which builds a SipUri and hands it to
 * VippieApplication.makeGsmCall; messages open the SIP conversation screen.
 */
package com.dalromex.calldirek2.dialer;

import android.os.Bundle;
import android.view.KeyEvent;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieActivity;
import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.sip.SipContactsSynchronizationManager;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipMwiManager;
import com.jalvatra.sip.SipUri;

/**
 * Base of the dialer screen: shows the dialer layout, turns the SIP manager's news into the on...
 * hooks below (on the UI thread, while the screen exists) and places the calls the dialer asks
 * for.
 */
public class BaseDialerActivity extends VippieActivity {

	/**
	 * The SIP status that counts as a successful registration; any other status counts as not
	 * registered.
	 */
	private static final int SIP_STATUS_OK = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer);
		// Paired with unregisterListener in onDestroy; without that, the SIP manager would keep
		// calling a destroyed screen.
		getSipManager().registerListener(mSipManagerListener);
	}

	@Override
	protected void onDestroy() {
		getSipManager().unregisterListener(mSipManagerListener);
		super.onDestroy();
	}

	/**
	 * A key that isKeyHandled claims is consumed when pressed, so that only this screen acts on it
	 * when it is let go.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A claimed key returns true here without reaching the superclass; unclaimed keys, such as
		// Back, keep their default handling.
		return isKeyHandled(keyCode) || super.onKeyDown(keyCode, event);
	}

	/**
	 * Claims no key, so the default handling applies to every key.
	 */
	protected boolean isKeyHandled(int keyCode) {
		return false;
	}

	public ISipManager getSipManager() {
		return VippieApplication.getSipManager();
	}

	public boolean isRegistered() {
		return getSipManager().isRegistered();
	}

	public boolean isTryingToRegister() {
		return getSipManager().isRegistering();
	}

	/**
	 * The paid call: to the phone number through the provider's SIP server, dialled with the
	 * international prefix as native call intents are.
	 */
	public void makeDialpadCall(String number) {
		String preparedNumber = SipContactsSynchronizationManager.prepareNumber(number);
		// The prefix string is prepended to the prepared number, so a prepared number N becomes
		// the user part "011N", while the original number is passed unchanged as the third
		// argument.
		VippieApplication.makeGsmCall(this, SipUri.create("011" + preparedNumber, "", number, ""));
	}

	public void makeCall(Contact contact) {
		// The contact's current phone is dialled like a typed number; the contact's other numbers
		// are not used.
		makeDialpadCall(contact.getCurrentPhone().getNumber());
	}

	/**
	 * Opens the SIP text conversation with the contact's number.
	 */
	public void sendMessage(Contact contact) {
		VippieApplication.sendMessageWithLogin(this, contact.getCurrentPhone().getUri());
	}

	protected void onSipManagerOpen() {
	}

	protected void onSipManagerClose() {
	}

	protected void onRegistrationStarted() {
	}

	/**
	 * @param isRegister 1 when the account is registered, else 0
	 * @param code the SIP status the registrar answered
	 */
	protected void onRegistrationResult(int isRegister, int code, String[] info) {
	}

	/**
	 * The SIP layer reports no voice mailbox yet, so nothing calls this.
	 */
	protected void onNewVoiceMessages(int newCount, int oldCount) {
	}

	protected void onMwiOpen(ISipMwiManager mwiManager) {
	}

	protected void onMwiClose() {
	}

	/**
	 * Declared last but set at construction, before onCreate registers it.
	 */
	private final ISipManager.SipManagerListener mSipManagerListener = new ISipManager.SipManagerListener() {
		@Override
		public void onOpen(ISipManager sipManager) {
			onSipManagerOpen();
			ISipMwiManager mwiManager = sipManager.getMwiManager();
			// The MWI hook runs only when the manager offers an MWI manager; onSipManagerOpen runs
			// either way.
			if (mwiManager != null) {
				onMwiOpen(mwiManager);
			}
		}

		@Override
		public void onReady(ISipManager sipManager) {
		}

		@Override
		public void onClose(ISipManager sipManager) {
			// On close, the MWI hook runs before the SIP hook, the reverse of the order in onOpen.
			onMwiClose();
			onSipManagerClose();
		}

		@Override
		public void onRegistrationStarted(ISipManager sipManager) {
			BaseDialerActivity.this.onRegistrationStarted();
		}

		@Override
		public void onRegistrationResult(ISipManager sipManager, int status, int lastStatus, String[] info) {
			// For example, status 200 gives (1, 200, info) and 408 gives (0, 408, info);
			// lastStatus is dropped.
			BaseDialerActivity.this.onRegistrationResult(status == SIP_STATUS_OK ? 1 : 0, status, info);
		}
	};

}
