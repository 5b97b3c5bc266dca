/*
 * Drives the app's SIP account through the bound SIP service. open registers a broadcast receiver
 * and binds the service. When the binding completes, the manager announces it is ready and
 * registers with the stored settings. Each registration answer then arrives as a broadcast that
 * updates the status, reports the connection, starts the address-book sync on the first success
 * and reaches the listeners. close undoes open. mService is null whenever the service is not
 * bound; every call into it checks that first and turns a RemoteException into a log entry and a
 * neutral return value.
 */
package com.dalromex.calldirek2.sip;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.features.reporting.Report;
import com.dalromex.calldirek2.features.reporting.ReportsManager;
import com.dalromex.calldirek2.messages.AndroidMessage;
import com.dalromex.calldirek2.messages.MessagesActivity;
import com.dalromex.calldirek2.service.ISipService;
import com.dalromex.calldirek2.service.SipServiceCallbacks;
import com.dalromex.calldirek2.service.pjsip.PJSIPService;
import com.dalromex.calldirek2.settings.AndroidSettings;
import com.dalromex.calldirek2.util.NotificationHelper;
import com.jalvatra.sip.ISipAudioManager;
import com.jalvatra.sip.ISipCodecsManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipMwiManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.util.Log;

/**
 * The app's SIP account over the SIP service: binds the service while open, registers with the
 * stored settings once it is bound, and turns the service's broadcasts into listener calls.
 */
public class SipManager implements ISipManager {

	/**
	 * The registration status counted as registered; isRegistered compares against it.
	 */
	private static final int STATUS_OK = 200;

	/** The status before any answer, and after the account is unregistered. */
	private static final int STATUS_NONE = 0;

	private final Context mContext;
	private final AndroidSettings mSettings;
	private final CopyOnWriteArraySet<SipManagerListener> mListeners = new CopyOnWriteArraySet<SipManagerListener>();
	private final SipServersManager mSipServersManager = new SipServersManager();
	private final SipContactsSynchronizationManager mSipContactsSynchronizationManager = new SipContactsSynchronizationManager();
	private final CopyOnWriteArraySet<ISipPresenceManager.ISipPresenceListener> mPresenceListeners = new CopyOnWriteArraySet<ISipPresenceManager.ISipPresenceListener>();
	/**
	 * A set, so the same URI asking twice is counted once in
	 * getPendingPresenceSubscriptionRequestCount.
	 */
	private final Set<String> mPendingPresenceRequests = new HashSet<String>();
	private final ReportsManager mReportsManager = new ReportsManager();

	/**
	 * Non-null only between onServiceConnected and either onServiceDisconnected or close.
	 */
	private ISipService mService;
	private boolean mOpen;
	/**
	 * Passed on to every register call made while this open lasts.
	 */
	private boolean mStartedFromPushNotification;
	/**
	 * True from the start of a register call until its answer, a RemoteException, a lost service
	 * or close.
	 */
	private boolean mRegistering;
	private int mStatus = STATUS_NONE;

	public SipManager(Context context, AndroidSettings settings) {
		mContext = context;
		mSettings = settings;
	}

	/**
	 * Binds the SIP service; the account registers as soon as it is bound. Does nothing while open.
	 */
	@Override
	public void open(boolean startedFromPushNotification) {
		// A second open would register the receiver and bind again, so it is ignored until close.
		if (mOpen) {
			return;
		}
		mOpen = true;
		mStartedFromPushNotification = startedFromPushNotification;
		IntentFilter filter = new IntentFilter(SipServiceCallbacks.INTENT_REGSTATE_CHANGED);
		filter.addAction(SipServiceCallbacks.INTENT_DEREGISTERED);
		filter.addAction(SipServiceCallbacks.INTENT_SIP_PRESENCE_SUBSCRIPTION_REQUEST);
		filter.addAction(SipServiceCallbacks.INTENT_MESSAGE_RECEIVED);
		mContext.registerReceiver(mReceiver, filter);
		// Binding is asynchronous; registration happens in onServiceConnected, not here.
		mContext.bindService(new Intent(mContext, PJSIPService.class), mConnection, Context.BIND_AUTO_CREATE);
		for (SipManagerListener listener : mListeners) {
			listener.onOpen(this);
		}
	}

	/**
	 * Unregisters the account and lets the SIP service go.
	 */
	@Override
	public void close() {
		if (!mOpen) {
			return;
		}
		// Unregister runs while mService is still set; after unbinding there would be no service
		// to ask.
		unregister();
		mContext.unbindService(mConnection);
		mContext.unregisterReceiver(mReceiver);
		mOpen = false;
		mService = null;
		mRegistering = false;
		// Reset so that isRegistered and isRegistering are false at once, without waiting for a
		// broadcast the receiver can no longer get.
		mStatus = STATUS_NONE;
		for (SipManagerListener listener : mListeners) {
			listener.onClose(this);
		}
	}

	/**
	 * Registers with the stored credentials and server. A closed manager opens first and
	 * registers once the service is bound.
	 */
	public void register() {
		if (!mOpen) {
			// The first register on a closed manager only opens it; the bind callback then calls
			// register again.
			open(false);
			return;
		}
		if (mService == null) {
			// Open but not yet bound: onServiceConnected will call register, so nothing is lost.
			return;
		}
		mRegistering = true;
		for (SipManagerListener listener : mListeners) {
			listener.onRegistrationStarted(this);
		}
		try {
			mService.register(mSettings.getUserName(), mSettings.getPassword(), mSettings.getSipServer(), mSettings.getSipPort(),
					mSettings.getAuthUserName(), mSettings.getOutboundProxy(), true, mStartedFromPushNotification);
		} catch (RemoteException e) {
			Log.e(e);
			// No answer will come for a call that failed, so the registering flag is cleared here.
			mRegistering = false;
		}
	}

	public void unregister() {
		if (mService != null) {
			try {
				mService.unregister();
			} catch (RemoteException e) {
				Log.e(e);
			}
		}
	}

	/**
	 * @return the new call's id, -1 when the call could not be placed
	 */
	public int makeCall(String destinationURI, boolean withVideo) {
		if (mService != null) {
			try {
				return mService.makeCall(destinationURI, withVideo);
			} catch (RemoteException e) {
				Log.e(e);
			}
		}
		// -1 both when the service is unbound and when the remote call fails.
		return -1;
	}

	/**
	 * Sends a text message to the user at the SIP address.
	 * @return false when the engine could not send it, e.g. while not registered
	 */
	public boolean sendMessage(String destinationURI, String text) {
		if (mService != null) {
			try {
				// The current time in milliseconds goes as text in the fourth argument.
				return mService.sendMessage(text, destinationURI, "text/plain", String.valueOf(System.currentTimeMillis()), null);
			} catch (RemoteException e) {
				Log.e(e);
			}
		}
		return false;
	}

	public void releaseCall(int callId) {
		if (mService != null) {
			try {
				mService.releaseCall(callId);
			} catch (RemoteException e) {
				Log.e(e);
			}
		}
	}

	@Override
	public boolean isStartedFromPushNotification() {
		return mStartedFromPushNotification;
	}

	@Override
	public boolean isRegistered() {
		// Any status other than 200, including failures and STATUS_NONE, reads as not registered.
		return mStatus == STATUS_OK;
	}

	@Override
	public boolean isRegistering() {
		return mRegistering;
	}

	@Override
	public void registerListener(SipManagerListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void unregisterListener(SipManagerListener listener) {
		mListeners.remove(listener);
	}

	public SipContactsSynchronizationManager getSipContactsSynchronizationManager() {
		return mSipContactsSynchronizationManager;
	}

	@Override
	public SipServersManager getSipServersManager() {
		return mSipServersManager;
	}

	@Override
	public ISipAudioManager getAudioManager() {
		return mAudioManager;
	}

	@Override
	public ISipPresenceManager getPresenceManager() {
		return mPresenceManager;
	}

	@Override
	public ISipMwiManager getMwiManager() {
		return mMwiManager;
	}

	@Override
	public ISipCodecsManager getCodecsManager() {
		return mCodecsManager;
	}

	/**
	 * Field initialisers run before the constructor body, so these managers exist before any
	 * getter above can return them.
	 */
	private final ISipAudioManager mAudioManager = new ISipAudioManager() {
		@Override
		public void playNotification() {
			// getRingtone returns null when it cannot load the sound, so the call to play is
			// guarded.
			Ringtone ringtone = RingtoneManager.getRingtone(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			if (ringtone != null) {
				ringtone.play();
			}
		}
	};

	/**
	 * Keeps the presence listeners and the users who asked to see the user's presence.
	 */
	private final ISipPresenceManager mPresenceManager = new ISipPresenceManager() {
		@Override
		public void addPresenceListener(ISipPresenceListener listener) {
			mPresenceListeners.add(listener);
		}

		@Override
		public void removePresenceListener(ISipPresenceListener listener) {
			mPresenceListeners.remove(listener);
		}

		@Override
		public int getPendingPresenceSubscriptionRequestCount() {
			return mPendingPresenceRequests.size();
		}
	};

	/**
	 * The engine reports no voice mailbox, so there is no news of it to dismiss.
	 */
	private final ISipMwiManager mMwiManager = new ISipMwiManager() {
		@Override
		public void setCancel(boolean cancel) {
		}
	};

	/**
	 * No setting orders the codecs, so the engine keeps its own order.
	 */
	private final ISipCodecsManager mCodecsManager = new ISipCodecsManager() {
		@Override
		public void initCodecs() {
		}
	};

	/**
	 * A text message from another user is kept unread in its conversation, and the user is told.
	 */
	private void onMessageReceived(String from, String body) {
		// Stored as an incoming SIP message from the sender to the stored user name, dated now,
		// before the notification is shown.
		VippieApplication.getMessagesRepository().add(AndroidMessage.createNewIncoming(MessagesActivity.MESSAGES_TYPE_SIP, from,
				mSettings.getUserName(), body, new Date(), -1), false);
		NotificationHelper.showMessageNotification(MessagesActivity.MESSAGES_TYPE_SIP, mContext, from, body, mSettings.getUserName());
	}

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = ISipService.Stub.asInterface(binder);
			for (SipManagerListener listener : mListeners) {
				listener.onReady(SipManager.this);
			}
			// Listeners hear onReady before registration starts, so they can act before
			// onRegistrationStarted.
			register();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The service went away without close. The status is reset so nothing reads as
			// registered, while the binding and the receiver stay in place, and onServiceConnected
			// registers again if the system restarts the service.
			mService = null;
			mRegistering = false;
			mStatus = STATUS_NONE;
		}
	};

	/**
	 * Each registration answer goes to the connection reports and to the listeners with the status
	 * it replaces.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (SipServiceCallbacks.INTENT_REGSTATE_CHANGED.equals(action)) {
				// Kept before the overwrite so that the listeners and the sync check can compare
				// the old and new status.
				int lastStatus = mStatus;
				// A broadcast without the status extra reads as STATUS_NONE, that is, not
				// registered.
				mStatus = intent.getIntExtra(SipServiceCallbacks.EXTRA_REGSTATE, STATUS_NONE);
				mRegistering = false;
				String[] info = intent.getStringArrayExtra(SipServiceCallbacks.EXTRA_REGSTATE_INFO);
				Log.i("SipManager registration status: " + mStatus + " last: " + lastStatus);
				// Every answer, failed or not, produces one report naming the SIP server.
				Report report = new Report("sip", mSettings.getSipServer());
				if (isRegistered()) {
					mReportsManager.reportSuccesConnection(report);
					// The address book is looked up when the account comes up, not on each refresh.
					if (lastStatus != STATUS_OK) {
						mSipContactsSynchronizationManager.synchronizeNumbers();
					}
				} else {
					mReportsManager.reportFailedConnection(report);
				}
				for (SipManagerListener listener : mListeners) {
					listener.onRegistrationResult(SipManager.this, mStatus, lastStatus, info);
				}
			} else if (SipServiceCallbacks.INTENT_DEREGISTERED.equals(action)) {
				// Listeners are not told of this; only isRegistered changes.
				mStatus = STATUS_NONE;
			} else if (SipServiceCallbacks.INTENT_SIP_PRESENCE_SUBSCRIPTION_REQUEST.equals(action)) {
				mPendingPresenceRequests.add(intent.getStringExtra(SipServiceCallbacks.EXTRA_URI));
			} else if (SipServiceCallbacks.INTENT_MESSAGE_RECEIVED.equals(action)) {
				onMessageReceived(intent.getStringExtra(SipServiceCallbacks.EXTRA_MESSAGE_FROM), intent.getStringExtra(SipServiceCallbacks.EXTRA_MESSAGE_BODY));
			}
		}
	};

}
