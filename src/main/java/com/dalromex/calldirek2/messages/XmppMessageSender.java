/*
 * Sends an XMPP chat message and records it. The XMPP manager sends first; then the account's
 * login is looked up and the message is stored as sent and read, and the result of the store is
 * returned.
 */
package com.dalromex.calldirek2.messages;

import java.util.Date;

import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.VippieDatabase;
import com.dalromex.calldirek2.service.social.database.AccountDAO;
import com.dalromex.calldirek2.service.xmpp.XmppException;
import com.dalromex.calldirek2.service.xmpp.XmppMessage;
import com.jalvatra.messages.Message;
import com.jalvatra.util.Log;

/**
 * Sends chat messages for the screens: through the XMPP manager, then into the messages store as
 * the user's own, so the conversation shows them.
 */
public class XmppMessageSender {

	/**
	 * @return false when the account could not send it; the message is then not stored
	 */
	public boolean send(String jid, String text, long accountId) {
		try {
			VippieApplication.getXmppManager().sendMessage(new XmppMessage(jid, text), accountId);
		} catch (XmppException e) {
			Log.w("Sending a chat message failed", e);
			return false;
		}
		// Reached only after a successful send; the row carries the sending account's own login.
		String login = AccountDAO.getAccountById(VippieDatabase.getDatabase(), accountId).getLogin();
		Message message = new AndroidMessage(0, Message.TYPE_XMPP, jid, login, text, new Date(), Message.STATUS_OUTGOING,
				AndroidMessage.FOLDER_SENT, -1, "");
		// add returns false when the insert fails, even though the message has already gone out.
		return VippieApplication.getMessagesRepository().add(message, true);
	}

}
