package com.dalromex.calldirek2.service;

/**
 * The SIP service's calls, as the service's binder (PJSIPServiceBinder) answers them.
 */
interface ISipService {
	void acceptCall(int callId, boolean withVideo);
	String getCallInfo(int callId);
	int makeCall(String destinationURI, boolean withVideo);
	int makeCallToParking(String conferenceNumber, boolean withVideo, String replace);
	void rejectCall(int callId);
	void releaseCall(int callId);
	void register(String number, String password, String domain, int port, String authName, String outboundProxy, boolean allowContactRewrite, boolean isTriggeredFromPushNotification);
	void unregister();
	int getRegistrationStatus();
	void sendDTMF(int callId, String digits, int samplesPerSecond);
	boolean sendInfo(String message, String destinationURI, String contentType, String callId);
	boolean sendMessage(String content, String destinationURI, String contentType, String confirmationId, String callId);
	void setCallHold(int callId, boolean hold);
	void setCallVideo(int callId, boolean addVideo);
	void addToConference(int callId);
	void removeFromConference(int callId);
	void transferCall(int callId, String destinationURI);
	void transferCalls(int firstCallId, int secondCallId);
	void setMute(boolean on);
	boolean isMuted();
	void setSpeakerEnable(boolean on);
	boolean isSpeakerEnabled();
	void setBluetoothEnable(boolean on);
	void setTunnelPort(int newPort);
	void setTunnelIP(String newIP);
	void setCodecPriority(String codec, int samplerate, int priority);
	int publishMyPresence(int status, String statusText);
	int subscribeForPresence(String sipUri, boolean subscribe);
	int sendPresenceSubscribeRequestResponse(String sipUri, boolean accepted);
	int rlmiSubscribeToList(String listUri);
	int rlmiUnsubscribeFromList(String listUri);
}
