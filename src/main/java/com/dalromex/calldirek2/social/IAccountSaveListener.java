/*
 * Callbacks that AccountsRegister hands to AccountDetailsDialog for a newly saved account, a
 * changed account or a failed save.
 */
package com.dalromex.calldirek2.social;

import com.dalromex.calldirek2.service.xmpp.XmppAccount;

public interface IAccountSaveListener {

    void onAccountSaved(XmppAccount account);

    void onAccountChanged(XmppAccount account);

    void onSaveFailed(XmppAccount account, Exception e);
}
