/*
 * Fans each chat event out to every registered listener. Each IXmppListener callback loops over
 * the current listener set and makes the same call, with the same arguments, on each listener in
 * turn, on the caller's thread. The listener set is the only state. add and remove may run from
 * any thread, and even from inside a callback, because each loop walks the set as it was when the
 * loop started. Nothing is queued or filtered, so listeners see events in the order the handlers
 * raise them.
 */
package com.dalromex.calldirek2.service.xmpp.core;

import com.dalromex.calldirek2.service.xmpp.IXmppListener;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppAvatarInfo;
import com.dalromex.calldirek2.service.xmpp.XmppContact;
import com.dalromex.calldirek2.service.xmpp.XmppError;
import com.dalromex.calldirek2.service.xmpp.XmppMessage;
import com.dalromex.calldirek2.service.xmpp.XmppPresence;
import com.dalromex.calldirek2.service.xmpp.XmppRoster;
import com.dalromex.calldirek2.service.xmpp.XmppVCard;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands every event of the account handlers on to the listeners added. All handlers share one
 * notifier, so the manager hears every account through it.
 */
public class XmppListenersNotifier implements IXmppListener {

	/**
	 * A copy-on-write set. Adding the same listener twice keeps one entry, so it gets each event
	 * once. Every loop below walks a snapshot, so a listener removed during an event still gets
	 * that event, and one added during an event waits for the next.
	 */
	private final CopyOnWriteArraySet<IXmppListener> mListeners = new CopyOnWriteArraySet<IXmppListener>();

	public void add(IXmppListener listener) {
		mListeners.add(listener);
	}

	public void remove(IXmppListener listener) {
		mListeners.remove(listener);
	}

	public void onConnecting(XmppAccount account) {
		// An exception thrown by a listener leaves this loop, so the listeners after it miss the
		// event; the same holds for every callback below.
		for (IXmppListener l : mListeners) {
			l.onConnecting(account);
		}
	}

	public void onConnected(XmppAccount account) {
		for (IXmppListener l : mListeners) {
			l.onConnected(account);
		}
	}

	public void onDisconnected(XmppAccount account) {
		for (IXmppListener l : mListeners) {
			l.onDisconnected(account);
		}
	}

	public void onConnectionError(XmppAccount account, XmppError xmppError) {
		for (IXmppListener l : mListeners) {
			l.onConnectionError(account, xmppError);
		}
	}

	public void onRosterRetrieved(XmppAccount account, XmppRoster xmppRoster) {
		for (IXmppListener l : mListeners) {
			l.onRosterRetrieved(account, xmppRoster);
		}
	}

	public void onMessageReceived(XmppAccount account, XmppMessage xmppMessage) {
		for (IXmppListener l : mListeners) {
			l.onMessageReceived(account, xmppMessage);
		}
	}

	public void onMessageSent(XmppAccount account, XmppMessage xmppMessage) {
		for (IXmppListener l : mListeners) {
			l.onMessageSent(account, xmppMessage);
		}
	}

	public void onAvatarInfo(XmppAccount account, XmppAvatarInfo avatarInfo) {
		for (IXmppListener l : mListeners) {
			l.onAvatarInfo(account, avatarInfo);
		}
	}

	public void onAvatar(XmppAccount account, XmppAvatarInfo avatarInfo, byte[] avatar) {
		for (IXmppListener l : mListeners) {
			l.onAvatar(account, avatarInfo, avatar);
		}
	}

	public void onVCard(XmppAccount account, String jid, XmppVCard vcard) {
		for (IXmppListener l : mListeners) {
			l.onVCard(account, jid, vcard);
		}
	}

	public void onPresenceChanged(XmppAccount account, XmppPresence xmppPresence) {
		for (IXmppListener l : mListeners) {
			l.onPresenceChanged(account, xmppPresence);
		}
	}

	public void onMyPresenceChanged(XmppAccount account, int presence, String statusText) {
		for (IXmppListener l : mListeners) {
			l.onMyPresenceChanged(account, presence, statusText);
		}
	}

	public void onContactAdded(XmppAccount account, XmppContact xmppContact) {
		for (IXmppListener l : mListeners) {
			l.onContactAdded(account, xmppContact);
		}
	}

	public void onContactUpdated(XmppAccount account, XmppContact xmppContact) {
		for (IXmppListener l : mListeners) {
			l.onContactUpdated(account, xmppContact);
		}
	}

	public void onContactDeleted(XmppAccount account, String jid) {
		for (IXmppListener l : mListeners) {
			l.onContactDeleted(account, jid);
		}
	}

	public void onSubscriptionRequest(XmppAccount account, String from) {
		for (IXmppListener l : mListeners) {
			l.onSubscriptionRequest(account, from);
		}
	}
}
