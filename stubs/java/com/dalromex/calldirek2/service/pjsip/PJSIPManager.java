package com.dalromex.calldirek2.service.pjsip;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.content.Intent;

import com.dalromex.calldirek2.service.SipServiceCallbacks;

/**
 * Stand-in for the native SIP and media engine (pjsip), which can't be had here. It keeps the state
 * a real engine keeps (the account's registration, the calls by id) and reports each change with the
 * SipServiceCallbacks broadcast a real engine sends. There is no network and no far end: a
 * registration with a number, a password and a domain is accepted (200), any other is refused (401),
 * and a placed call is answered at once.
 */
public class PJSIPManager {

	/** The call states, as the engine's invite sessions have them. */
	public static final int CALL_STATE_NULL = 0;
	public static final int CALL_STATE_CALLING = 1;
	public static final int CALL_STATE_INCOMING = 2;
	public static final int CALL_STATE_EARLY = 3;
	public static final int CALL_STATE_CONNECTING = 4;
	public static final int CALL_STATE_CONFIRMED = 5;
	public static final int CALL_STATE_DISCONNECTED = 6;

	private static final int STATUS_OK = 200;
	private static final int STATUS_UNAUTHORIZED = 401;

	private static class Call {
		final String mUri;
		boolean mVideo;
		boolean mHold;
		int mState = CALL_STATE_NULL;

		Call(String uri, boolean video) {
			mUri = uri;
			mVideo = video;
		}
	}

	private static Context sContext;
	private static int sRegistrationStatus;
	private static int sNextCallId;
	private static final Map<Integer, Call> sCalls = new HashMap<Integer, Call>();

	/**
	 * Starts the engine afresh, with no registration and no calls; its broadcasts go out through
	 * the given context.
	 */
	public static synchronized void init(Context context) {
		destroy();
		sContext = context;
	}

	/**
	 * Ends every call and the registration, as the engine shuts down.
	 */
	public static synchronized void destroy() {
		sCalls.clear();
		sRegistrationStatus = 0;
		sContext = null;
	}

	public static synchronized void register(String number, String password, String domain, int port, String authName, String outboundProxy,
			boolean allowContactRewrite, boolean isTriggeredFromPushNotification) throws PJSIPException {
		checkStarted();
		boolean accepted = !isEmpty(number) && !isEmpty(password) && !isEmpty(domain);
		sRegistrationStatus = accepted ? STATUS_OK : STATUS_UNAUTHORIZED;
		Intent intent = new Intent(SipServiceCallbacks.INTENT_REGSTATE_CHANGED);
		intent.putExtra(SipServiceCallbacks.EXTRA_REGSTATE, sRegistrationStatus);
		intent.putExtra(SipServiceCallbacks.EXTRA_REGSTATE_INFO, new String[] { accepted ? "OK" : "Unauthorized" });
		sContext.sendBroadcast(intent);
	}

	public static synchronized void unregister() {
		if (sContext != null && sRegistrationStatus == STATUS_OK) {
			sRegistrationStatus = 0;
			sContext.sendBroadcast(new Intent(SipServiceCallbacks.INTENT_DEREGISTERED));
		}
	}

	public static synchronized int getRegistrationStatus() {
		return sRegistrationStatus;
	}

	public static synchronized int makeCall(String destinationURI, boolean withVideo) throws PJSIPException {
		checkStarted();
		if (sRegistrationStatus != STATUS_OK) {
			throw new PJSIPException("not registered");
		}
		int callId = sNextCallId++;
		Call call = new Call(destinationURI, withVideo);
		sCalls.put(callId, call);
		setState(callId, call, CALL_STATE_CALLING);
		setState(callId, call, CALL_STATE_CONFIRMED);
		return callId;
	}

	public static synchronized int makeCallToParking(String conferenceNumber, boolean withVideo, String replace) throws PJSIPException {
		return makeCall(conferenceNumber, withVideo);
	}

	public static synchronized void acceptCall(int callId, boolean withVideo) throws PJSIPException {
		Call call = getCall(callId);
		if (call.mState != CALL_STATE_INCOMING) {
			throw new PJSIPException("call " + callId + " is not ringing");
		}
		call.mVideo = withVideo;
		setState(callId, call, CALL_STATE_CONFIRMED);
	}

	public static synchronized void rejectCall(int callId) throws PJSIPException {
		releaseCall(callId);
	}

	public static synchronized void releaseCall(int callId) throws PJSIPException {
		Call call = getCall(callId);
		sCalls.remove(callId);
		setState(callId, call, CALL_STATE_DISCONNECTED);
	}

	public static synchronized String getCallInfo(int callId) {
		Call call = sCalls.get(callId);
		return call == null ? null : String.format("%s state:%d video:%b hold:%b", call.mUri, call.mState, call.mVideo, call.mHold);
	}

	public static synchronized void dialDTMF(int callId, String digits, int samplesPerSecond) throws PJSIPException {
		getCall(callId);
	}

	public static synchronized void sendInfo(String message, String destinationURI, String contentType, String callId) throws PJSIPException {
		checkRegistered();
	}

	public static synchronized void sendMessage(String content, String destinationURI, String contentType, String confirmationId, String callId)
			throws PJSIPException {
		checkRegistered();
	}

	public static synchronized void setCallHold(int callId, boolean hold) throws PJSIPException {
		getCall(callId).mHold = hold;
	}

	public static synchronized void setCallVideo(int callId, boolean addVideo) throws PJSIPException {
		getCall(callId).mVideo = addVideo;
	}

	/**
	 * With no far end there is no media to mix or send, so the conference bridge, the tunnel and
	 * the codec order below keep nothing.
	 */
	public static void addToConference(int callId) {
	}

	public static void removeFromConference(int callId) {
	}

	/**
	 * The far end is sent on to the destination, which ends this side of the call.
	 */
	public static synchronized void transferCall(int callId, String destinationURI) throws PJSIPException {
		releaseCall(callId);
	}

	public static synchronized void transferCalls(int firstCallId, int secondCallId) throws PJSIPException {
		getCall(secondCallId);
		releaseCall(firstCallId);
		releaseCall(secondCallId);
	}

	public static void setTunnelPort(int newPort) {
	}

	public static void setTunnelIP(String newIP) {
	}

	public static void setCodecPriority(String codec, int samplerate, int priority) {
	}

	/**
	 * With no server, presence is neither published nor subscribed to; each request succeeds (0)
	 * and no notification follows.
	 */
	public static int publishMyPresence(int status, String statusText) {
		return 0;
	}

	public static int subscribeForPresence(String sipUri, boolean subscribe) {
		return 0;
	}

	public static int sendPresenceSubscribeRequestResponse(String sipUri, boolean accepted) {
		return 0;
	}

	public static int rlmiSubscribeToList(String listUri) {
		return 0;
	}

	public static int rlmiUnsubscribeFromList(String listUri) {
		return 0;
	}

	private static void setState(int callId, Call call, int state) {
		call.mState = state;
		Intent intent = new Intent(SipServiceCallbacks.INTENT_CALLSTATE_CHANGED);
		intent.putExtra(SipServiceCallbacks.EXTRA_CALL_ID, callId);
		intent.putExtra(SipServiceCallbacks.EXTRA_CALL_STATE, state);
		intent.putExtra(SipServiceCallbacks.EXTRA_CALL_URI, call.mUri);
		intent.putExtra(SipServiceCallbacks.EXTRA_CALL_VIDEO, call.mVideo);
		sContext.sendBroadcast(intent);
	}

	private static Call getCall(int callId) throws PJSIPException {
		Call call = sCalls.get(callId);
		if (call == null) {
			throw new PJSIPException("no call " + callId);
		}
		return call;
	}

	private static void checkStarted() throws PJSIPException {
		if (sContext == null) {
			throw new PJSIPException("engine not started");
		}
	}

	private static void checkRegistered() throws PJSIPException {
		if (sRegistrationStatus != STATUS_OK) {
			throw new PJSIPException("not registered");
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

}
