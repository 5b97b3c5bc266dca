/*
 * Implements the ISipService remote interface by forwarding each call to static methods of
 * PJSIPManager, or of PJSIPAudio for mute, speaker and Bluetooth. Failures reach the caller in two
 * ways: most void operations turn a PJSIPException into a RemoteException created without its
 * message, while makeCall and makeCallToParking return -1 and sendInfo and sendMessage return
 * false after logging it. The binder has no fields, so every result depends on the state held by
 * PJSIPManager and PJSIPAudio.
 */
package com.dalromex.calldirek2.service.pjsip;

import android.os.RemoteException;

import com.dalromex.calldirek2.service.ISipService;
import com.jalvatra.pjsipwrapper.PJSIPAudio;
import com.jalvatra.util.Log;

/**
 * Class that implements ISipService interface used to summon methods from PJSIPManager and PJSIPAudio.
 */
public class PJSIPServiceBinder extends ISipService.Stub
{
	@Override
	public void acceptCall(int callId, boolean withVideo) throws RemoteException
	{
		try
		{
			PJSIPManager.acceptCall(callId, withVideo);
		}
		catch (PJSIPException e)
		{
			// The RemoteException has no text or cause, so the remote caller learns only that the
			// accept failed; the reject, release, register, DTMF, hold, video and transfer methods
			// follow the same pattern.
			throw new RemoteException();
		}
	}

	@Override
	public String getCallInfo(int callId) throws RemoteException
	{
		return PJSIPManager.getCallInfo(callId);
	}

	@Override
	public int makeCall(String destinationURI, boolean withVideo) throws RemoteException
	{
		// -1 is what the caller gets when PJSIPManager throws; on success it is overwritten with
		// the id that makeCall returns.
		int callId = -1;

		try
		{
			callId = PJSIPManager.makeCall(destinationURI, withVideo);
		}
		catch (PJSIPException e)
		{
			Log.e(e);
		}

		return callId;
	}
	

	@Override
	public int makeCallToParking(String conferenceNumber, boolean withVideo, String replace) throws RemoteException {
		// Same -1 result as makeCall when the parking call cannot be placed.
		int callId = -1;
		
		try {
			callId = PJSIPManager.makeCallToParking(conferenceNumber, withVideo, replace);
		} catch (PJSIPException e) {
			Log.e(e);
		}
		
		return callId;
	}

	@Override
	public void rejectCall(int callId) throws RemoteException
	{
		try
		{
			PJSIPManager.rejectCall(callId);
		}
		catch (PJSIPException e)
		{
			throw new RemoteException();
		}
	}

	@Override
	public void releaseCall(int callId) throws RemoteException
	{
		try
		{
			PJSIPManager.releaseCall(callId);
		}
		catch (PJSIPException e)
		{
			throw new RemoteException();
		}
	}

	@Override
	public void register(String number, String password, String domain, int port, String authName, String outboundProxy, boolean allowContactRewrite, boolean isTriggeredFromPushNotification)
			throws RemoteException
	{
		try
		{
			PJSIPManager.register(number, password, domain, port, authName, outboundProxy, allowContactRewrite, isTriggeredFromPushNotification);
		}
		catch (PJSIPException e)
		{
			throw new RemoteException();
		}
	}

	@Override
	public void unregister() throws RemoteException
	{
		// PJSIPManager.unregister declares no PJSIPException, so nothing needs catching here,
		// unlike register.
		PJSIPManager.unregister();
	}

	@Override
	public int getRegistrationStatus() throws RemoteException
	{
		return PJSIPManager.getRegistrationStatus();
	}

	@Override
	public void sendDTMF(int callId, String digits, int samplesPerSecond) throws RemoteException
	{
		try
		{
			// samplesPerSecond is passed unchanged to dialDTMF.
			PJSIPManager.dialDTMF(callId, digits, samplesPerSecond);
		}
		catch (PJSIPException e)
		{
			throw new RemoteException();
		}
	}

	@Override
	public boolean sendInfo(String message, String destinationURI, String contentType, String callId) throws RemoteException
	{
		// Set to true only when sendInfo returns without throwing; the exception is logged and not
		// rethrown, so the caller sees only false.
		boolean isOK = false;

		try
		{
			PJSIPManager.sendInfo(message, destinationURI, contentType, callId);
			isOK = true;
		}
		catch (PJSIPException e)
		{
			Log.e(e);
		}

		return isOK;
	}

	@Override
	public boolean sendMessage(String content, String destinationURI, String contentType, String confirmationId, String callId) throws RemoteException
	{
		// Same success-flag scheme as sendInfo: false means PJSIPManager threw and the error was
		// logged.
		boolean isOK = false;

		try
		{
			PJSIPManager.sendMessage(content, destinationURI, contentType, confirmationId, callId);
			isOK = true;
		}
		catch (PJSIPException e)
		{
			Log.e(e);
		}

		return isOK;
	}

	@Override
	public void setCallHold(int callId, boolean hold) throws RemoteException
	{
		try
		{
			PJSIPManager.setCallHold(callId, hold);
		}
		catch (PJSIPException e)
		{
			throw new RemoteException();
		}
	}

	@Override
	public void setCallVideo(int callId, boolean addVideo) throws RemoteException
	{
		try
		{
			PJSIPManager.setCallVideo(callId, addVideo);
		}
		catch (PJSIPException e)
		{
			throw new RemoteException();
		}

	}

	@Override
	public void addToConference(int callId) throws RemoteException
	{
		// Conference membership calls are forwarded without any exception translation.
		PJSIPManager.addToConference(callId);
	}

	@Override
	public void removeFromConference(int callId) throws RemoteException
	{
		PJSIPManager.removeFromConference(callId);
	}

	@Override
	public void transferCall(int callId, String destinationURI) throws RemoteException
	{
		try
		{
			PJSIPManager.transferCall(callId, destinationURI);
		}
		catch (PJSIPException e)
		{
			throw new RemoteException();
		}
	}

	@Override
	public void transferCalls(int firstCallId, int secondCallId) throws RemoteException
	{
		try
		{
			PJSIPManager.transferCalls(firstCallId, secondCallId);
		}
		catch (PJSIPException e)
		{
			throw new RemoteException();
		}
	}

	@Override
	public void setMute(boolean on)
	{
		// Audio settings go to PJSIPAudio rather than PJSIPManager; setMute and isMuted declare no
		// RemoteException.
		PJSIPAudio.setMute(on);
	}

	@Override
	public boolean isMuted()
	{
		return PJSIPAudio.isMuted();
	}

	@Override
	public void setSpeakerEnable(boolean on)
	{
		PJSIPAudio.setSpeaker(on);
	}

	@Override
	public boolean isSpeakerEnabled()
	{
		return PJSIPAudio.isSpeakerEnable();
	}

	@Override
	public void setBluetoothEnable(boolean on) throws RemoteException {
		PJSIPAudio.setBluetoothEnable(on);
	}

	@Override
	public void setTunnelPort(int newPort) throws RemoteException
	{
		// Tunnel settings are passed through to PJSIPManager unchanged.
		PJSIPManager.setTunnelPort(newPort);
	}

	@Override
	public void setTunnelIP(String newIP) throws RemoteException
	{
		PJSIPManager.setTunnelIP(newIP);
	}

	@Override
	public void setCodecPriority(String codec, int samplerate, int priority) throws RemoteException
	{
		PJSIPManager.setCodecPriority(codec, samplerate, priority);
	}

	@Override
	public int publishMyPresence(int status, String statusText) throws RemoteException {
		// The presence and RLMI methods return PJSIPManager's int result as-is, with no
		// translation on this side.
		return PJSIPManager.publishMyPresence(status, statusText);
	}

	@Override
	public int subscribeForPresence(String sipUri, boolean subscribe) throws RemoteException {
		return PJSIPManager.subscribeForPresence(sipUri, subscribe);
	}

	@Override
	public int sendPresenceSubscribeRequestResponse(String sipUri, boolean accepted) throws RemoteException {
		return PJSIPManager.sendPresenceSubscribeRequestResponse(sipUri, accepted);
	}

	@Override
	public int rlmiSubscribeToList(String listUri) throws RemoteException {
		return PJSIPManager.rlmiSubscribeToList(listUri);
	}

	@Override
	public int rlmiUnsubscribeFromList(String listUri) throws RemoteException {
		return PJSIPManager.rlmiUnsubscribeFromList(listUri);
	}

}
