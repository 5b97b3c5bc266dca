/*
 * Contract for a manager of XMPP accounts and their contacts: adding, removing and changing
 * accounts with a boolean result, checking registration by account id, sending messages (which may
 * throw XmppException), setting presence, adding and removing contacts, and closing. Listeners
 * come in two kinds: IXmppListener, which can only be added, and ISocialHubListener, which can be
 * added and removed.
 */
package com.dalromex.calldirek2.service.social;

import android.database.sqlite.SQLiteDatabase;

import com.dalromex.calldirek2.service.xmpp.IXmppListener;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppException;
import com.dalromex.calldirek2.service.xmpp.XmppMessage;
import com.dalromex.calldirek2.service.xmpp.XmppPresence;

import java.util.List;

public interface ISocialHubManager {
	boolean addAccount(XmppAccount accountData);
	boolean removeAccount(XmppAccount account);
	boolean modifyAccount(XmppAccount account);
	boolean isRegistered(long accountId);
	void sendMessage(XmppMessage message, long accountId) throws XmppException;
	void setPresence(XmppAccount accountData, XmppPresence presence);
	void close();
	void registerAccounts();
	void addContact(XmppAccount account, String JID);
	List<XmppAccount> getAccounts();
	void removeContact(HubContact contact);
	void init(SQLiteDatabase writableDatabase);

	void addListener(IXmppListener listener);

	void addSocialHubListener(ISocialHubListener listener);

	void removeSocialHubListener(ISocialHubListener listener);
}
