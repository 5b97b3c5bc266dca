/*
 * Intercepts call and SMS intents from the system and turns call intents into an in-app call once
 * the SIP stack is registered. A call intent's decoded data string is stored in mCallInterceptUri,
 * and a message is posted to the handler. If SIP is already registered, the handler places the
 * call at once. Otherwise it registers sipManagerListener and waits: a fresh successful
 * registration posts the second message, which places the call and then clears the stored string
 * and the listener. The static helpers copy intercepted call or SMS data from a start intent onto
 * another intent.
 */
package com.dalromex.calldirek2.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.sip.SipContactsSynchronizationManager;
import com.dalromex.calldirek2.sip.SipServersManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

public class NativeActionInterceptHelper {
	/**
	 * The first code checks registration and may start waiting; the second code only places the
	 * call if registered, then always clears the pending state.
	 */
	private static final int MSG_MAKE_INTERCEPTED_CALL = 7;
	private static final int MSG_MAKE_INTERCEPTED_CALL_AFTER_REGISTER = 8;
	
	private static final String ACTON_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED";
	private static final String ACTON_CALL_DIAL = "android.intent.action.CALL_DIAL";
	
	public static final String[] CALL_INTERCEPT_ACTIONS = {
			ACTON_CALL_PRIVILEGED,
			ACTON_CALL_DIAL,
	}; 
	
	private static final String ACTION_SENDTO = "android.intent.action.SENDTO";
	private static final String ACTION_SEND = "android.intent.action.SEND";
	
	public static final String[] SMS_INTERCEPT_ACTIONS = {
		ACTION_SENDTO,
	    ACTION_SEND,
	};
	
	public static final String KEY_SMS_BODY = "sms_body";

	
	/**
	 * Pending intercepted call string. Null means nothing is pending; each handler branch reads it
	 * and does nothing when it is null.
	 */
	private String mCallInterceptUri;
	private Context mContext;
	
	public NativeActionInterceptHelper(Context context) {
		mContext = context;
	}
	
	private void scheduleInterceptedCallMake() {
		handler.sendEmptyMessage(MSG_MAKE_INTERCEPTED_CALL);
	}
	
	private void scheduleInterceptedCallMakeAfterRegistration() {
		handler.sendEmptyMessage(MSG_MAKE_INTERCEPTED_CALL_AFTER_REGISTER);
	}
	
	/**
	 * Clears the pending string and detaches the listener, so later registration events no longer
	 * trigger a call.
	 */
	private void clean() {
		mCallInterceptUri = null;
		unregisterSipManagerListener();
	}
	
	/**
	 * The listener is attached before registration is checked again, so a registration that
	 * completes between the handler's check and this call still schedules the call.
	 */
	private void waitUntilRegistered() {
		Log.d("NativeActionInterceptHelper waiting until register");
		registerSipManagerListener();
		if(VippieApplication.getSipManager().isRegistered()) {
			scheduleInterceptedCallMakeAfterRegistration();
		}
	}
	
	private void registerSipManagerListener() {
		VippieApplication.getSipManager().registerListener(sipManagerListener);
	}
	
	private void unregisterSipManagerListener() {
		VippieApplication.getSipManager().unregisterListener(sipManagerListener);
	}
	
	/**
	 * Normalizes and prepares the number, then asks the contacts synchronization manager whether
	 * it belongs to a known in-app user: if so, it is called over SIP by that user's login,
	 * otherwise as a regular outgoing call.
	 */
	private void makeInterceptedCall(String number) {
		String normalizedNumber = VippieApplication.normalizeNumber(number);
		String preparedNumber = SipContactsSynchronizationManager.prepareNumber(normalizedNumber);
		
		Log.i(String.format("NativeActionInterceptHelper call %s normalized:%s prepared:%s", number, normalizedNumber, preparedNumber));

		SipContactsSynchronizationManager scsmgr = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
		if(scsmgr.isVippieNumber(preparedNumber)) {
			makeVippieCall(preparedNumber);
		} else {
			makeGsmCall(preparedNumber);
		}
	}
	
	private void makeGsmCall(String preparedNumber) {
		// The SIP user part is the prepared number behind a fixed prefix; the prepared number
		// itself is the third argument.
		SipUri sipuri = SipUri.create("011" + preparedNumber, "", preparedNumber, "");
		VippieApplication.makeGsmCall(mContext, sipuri);
	}
	
	private void makeVippieCall(String preparedNumber) {
		SipContactsSynchronizationManager scsmgr = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
		// The login found for the number selects the SIP server through SipServersManager.
		String login = scsmgr.getVippieLoginForNumber(preparedNumber);
		SipUri sipuri = SipUri.create(login,
				SipServersManager.getServerForLogin(login), preparedNumber, "");
		VippieApplication.makeCall(mContext, sipuri, 1);
	}
	
	/**
	 * Ignores intents whose action is not a call-intercept action, and intents that carry no data
	 * URI.
	 */
	public void handleCallInterceptFromIntentIfProvided(Intent intent) {
		String action = intent.getAction();
		Uri uri = intent.getData();
		
		if(isCallInterceptAction(action) && uri != null) {
			
			// Decoding turns percent escapes into plain characters, such as "%2B" into "+", before
			// the number is normalized.
			String uriStr = Uri.decode(uri.toString());
			handleCallIntercept(uriStr);
		}
	}
	
	private void handleCallIntercept(String uri) {
		// A second intercept arriving before the message is handled overwrites the first, so only
		// the latest call is placed.
		mCallInterceptUri = uri;
		scheduleInterceptedCallMake();
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates this helper, so calls
	 * are placed on that thread and after the current work returns.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_MAKE_INTERCEPTED_CALL: {
					try {
						String number = mCallInterceptUri;
						Log.d("NativeActionInterceptHelper making call registration: " + number);
						if(number != null) {
							if(VippieApplication.getSipManager().isRegistered()) {
								makeInterceptedCall(number);
							} else {
								waitUntilRegistered();
							}
						}
					} catch (Exception e) {
						Log.w("NativeActionInterceptHelper Error while handling call interception: " + e);
						// Only a failure clears state in this branch; a call placed here leaves
						// mCallInterceptUri set.
						clean();
					}
					break;
				}
				case MSG_MAKE_INTERCEPTED_CALL_AFTER_REGISTER: {
					try {
						String number = mCallInterceptUri;
						Log.d("NativeActionInterceptHelper making call after registration: " + number);
						if(number != null) {
							if(VippieApplication.getSipManager().isRegistered()) {
								makeInterceptedCall(number);
							}
						}
					} catch (Exception e) {
						Log.w("NativeActionInterceptHelper Error while handling call interception: " + e, e);
					}
					// Runs after success, failure or a null number alike, so each wait for
					// registration ends with the listener removed.
					clean();
					break;
				}
			}
		}
	};
	
	private ISipManager.SipManagerListener sipManagerListener = new ISipManager.SipManagerListener() {
		@Override
		public void onRegistrationStarted(ISipManager sipManager) {
			
		}
		
		@Override
		public void onRegistrationResult(ISipManager sipManager, int status,
				int lastStatus, String[] regStateInfo) {
			// Only a change to status 200 from a different last status places the call; any other
			// result, including a repeated 200, cancels the pending call.
			if(status == 200 && lastStatus != 200) {
				scheduleInterceptedCallMakeAfterRegistration();
			} else {
				Log.d("NativeActionInterceptHelper registration failed, intercepted call cancelled");
				clean();
			}
		}
		
		@Override
		public void onReady(ISipManager sipManger) {
			
		}
		
		@Override
		public void onOpen(ISipManager sipManager) {
			
		}
		
		@Override
		public void onClose(ISipManager sipManager) {
			Log.d("NativeActionInterceptHelper registration failed, intercepted call cancelled");
			clean();
		}
	};
	
	/**
	 * Null-safe exact match against CALL_INTERCEPT_ACTIONS; a null action returns false.
	 */
	public static boolean isCallInterceptAction(String action) {
		if(action != null) {
			for(String validAction : CALL_INTERCEPT_ACTIONS) {
				if(validAction.equals(action))
					return true;
			}
		}
		return false;
	}
	
	public static boolean isSmsInterceptAction(String action) {
		if(action != null) {
			for(String validAction : SMS_INTERCEPT_ACTIONS) {
				if(validAction.equals(action))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Copies intercepted data from startIntent onto targetIntent and leaves targetIntent unchanged
	 * when nothing applies.
	 */
	public static void extractDataFromStartIntent(Intent startIntent, Intent targetIntent) {
		String action = startIntent.getAction();
		// Intents relaunched from the recent-tasks list carry their original action, so they are
		// skipped and the call or message is not repeated.
		if(!isStartedFromHistory(startIntent)) {
			if(isCallInterceptAction(action)) {
				Uri uri = startIntent.getData();
				Log.d(String.format("Start intent Action: %s uri: %s", action, (uri != null ? uri.toString() : null)));
				if(uri != null) {
					targetIntent.setAction(action);
					targetIntent.setData(uri);
					// A call action without data falls through to the SMS check, which fails
					// because the two action lists share no entry.
					return;
				}
			}
			
			if(isSmsInterceptAction(action)) {
				Uri uri = startIntent.getData();
				String smsBody = startIntent.getStringExtra(NativeActionInterceptHelper.KEY_SMS_BODY);
				Log.d(String.format("Start intent Action: %s uri: %s body: %b", action, (uri != null ? uri.toString() : null), (smsBody != null)));
				// The SMS body is copied only together with a data URI; a body without a URI is
				// dropped.
				if(uri != null) {
					targetIntent.setAction(action);
					targetIntent.setData(uri);
					if(smsBody != null)
						targetIntent.putExtra(NativeActionInterceptHelper.KEY_SMS_BODY, smsBody);
				}
			}
		} 
	}
	
	private static boolean isStartedFromHistory(Intent startIntent) {
		return ((startIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
	}
	
}
