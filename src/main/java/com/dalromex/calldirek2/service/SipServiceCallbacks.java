/*
 * Collects string constants: EXTRA_ keys whose values equal their own names, and INTENT_ action
 * names whose values all begin with "com.dalromex.calldirek2.". Code that writes a value and code
 * that reads it agree only if both use the same constant, because only the string values are
 * compared.
 */
package com.dalromex.calldirek2.service;

public class SipServiceCallbacks
{
	/**
	 * EXTRA_CALLSTATE and EXTRA_CALL_STATE further down are two separate keys with different
	 * strings, so a value stored under one is not found under the other.
	 */
	public static final String EXTRA_CALLSTATE = "EXTRA_CALLSTATE";
	public static final String EXTRA_CALL_TYPE = "EXTRA_CALL_TYPE";
	public static final String EXTRA_CALL_VIDEO = "EXTRA_CALL_VIDEO";
	public static final String EXTRA_IS_VIDEO_CALL_REQUESTED = "EXTRA_IS_VIDEO_CALL_REQUESTED";
	public static final String EXTRA_FROM_PATH = "EXTRA_FROM_PATH";
	public static final String EXTRA_A_PATH = "EXTRA_A_PATH";
	
	/**
	 * Differs from EXTRA_CALLSTATE above only by the underscore, so pick the one the matching
	 * writer uses.
	 */
	public static final String EXTRA_CALL_STATE = "EXTRA_CALL_STATE";
	public static final String EXTRA_MSISDN = "EXTRA_MSISDN";
	public static final String EXTRA_AUDIO_MEDIA_STATE = "EXTRA_AUDIO_MEDIA_STATE";
	public static final String EXTRA_CALL_URI = "EXTRA_CALL_URI";
	public static final String EXTRA_STATUS = "EXTRA_STATUS";
	public static final String EXTRA_CONTENT = "EXTRA_CONTENT";
	public static final String EXTRA_CONTENT_TYPE = "EXTRA_CONTENT_TYPE";
	public static final String EXTRA_MESSAGE_CONFIRMATION_ID = "EXTRA_MESSAGE_CONFIRMATION_ID";
	// It's message body
	public static final String EXTRA_MESSAGE_BODY = "EXTRA_MESSAGE_BODY";
	public static final String EXTRA_MESSAGE_FROM = "EXTRA_MESSAGE_FROM";
	public static final String EXTRA_MESSAGE_TO = "EXTRA_MESSAGE_TO";
	public static final String EXTRA_MESSAGE_ID = "EXTRA_MESSAGE_ID";
	
	public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
	public static final String EXTRA_URI = "EXTRA_URI";
	
	public static final String EXTRA_REGSTATE = "EXTRA_REGSTATE";
	public static final String EXTRA_STATUS_INFO = "EXTRA_STATUS_INFO";
	public static final String EXTRA_REGSTATE_INFO = "EXTRA_REGSTATE_INFO";
	public static final String EXTRA_SIP_INFO_BODY = "EXTRA_SIP_INFO_BODY";
	

	public static final String INTENT_CALLSTATE_CHANGED = "com.dalromex.calldirek2.CALLSTATE_CHANGED";
	/**
	 * The action string ends in MEDIASTATE_CHANGED rather than AUDIO_MEDIA_STATE_CHANGED, so match
	 * on this constant and never on a literal built from its name.
	 */
	public static final String INTENT_AUDIO_MEDIA_STATE_CHANGED = "com.dalromex.calldirek2.MEDIASTATE_CHANGED";
	public static final String INTENT_MESSAGE_SEND_STATUS = "com.dalromex.calldirek2.MESSAGE_SEND_STATUS";
	public static final String INTENT_MESSAGE_RECEIVED = "com.dalromex.calldirek2.MESSAGE_RECEIVED";
	public static final String INTENT_INCOMING_CALL = "com.dalromex.calldirek2.INCOMING_CALL";
	public static final String INTENT_REGSTATE_CHANGED = "com.dalromex.calldirek2.REGSTATE_CHANGED";
	public static final String INTENT_SERVICE_INITED = "com.dalromex.calldirek2.SERVICE_INITED";
	public static final String INTENT_SERVICE_ALREADY_INITED = "com.dalromex.calldirek2.SERVICE_ALREADY_INITED";
	public static final String INTENT_DEREGISTERED = "com.dalromex.calldirek2.DEREGISTERED";
	public static final String INTENT_DEFFERED_SMS_MSRP_SESSION = "com.dalromex.calldirek2.DEFFERED_SMS_MSRP_SESSION";
	public static final String INTENT_MWI = "com.dalromex.calldirek2.MWI";
	/**
	 * The action string says VIDEOMODE_CHANGED, which does not follow the constant's name.
	 */
	public static final String INTENT_VIDEO_MEDIA_STATE_CHANGED = "com.dalromex.calldirek2.VIDEOMODE_CHANGED";
	public static final String INTENT_SIP_INFO_MSG = "com.dalromex.calldirek2.SIP_INFO_MSG";
	public static final String INTENT_SIP_PRESENCE = "com.dalromex.calldirek2.SIP_PRESENCE";
	public static final String INTENT_SIP_PRESENCE_NOTIFY = "com.dalromex.calldirek2.SIP_PRESENCE_NOTIFY";
	public static final String INTENT_SIP_PRESENCE_SUBSCRIPTION_REQUEST = "com.dalromex.calldirek2.SIP_PRESENCE_SUBSCRIPTION_REQUEST";
	
	/**
	 * Unlike every other action here, this value repeats the INTENT_ prefix inside the string
	 * itself.
	 */
	public static final String INTENT_REMOTE_VIDEO_OFFER = "com.dalromex.calldirek2.INTENT_REMOTE_VIDEO_OFFER";
}
