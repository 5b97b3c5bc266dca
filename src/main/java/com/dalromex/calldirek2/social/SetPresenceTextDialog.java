/*
 * Dialog for editing an account's presence status text. The field starts with the current text,
 * and Save hands the listener a new XmppPresence built from the account's JID, its current
 * presence value and the typed text. Cancel does nothing, and the account itself is not changed
 * here.
 */
package com.dalromex.calldirek2.social;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppPresence;

public class SetPresenceTextDialog extends AlertDialog {

    static final int BUTTON_SUBMIT = DialogInterface.BUTTON_POSITIVE;

    private View mView;
    private final OnClickListener mListener = new DialogClickListener();
    private XmppAccount mAccount;
    private IPresenceChangedDialogListener mPresenceListener;

    public SetPresenceTextDialog(Context context, XmppAccount account, IPresenceChangedDialogListener listener) {
        super(context);
        mAccount = account;
        mPresenceListener = listener;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without an account no view is inflated, and the dialog shows only its title and buttons.
        if (mAccount != null) {
        	mView = getLayoutInflater().inflate(R.layout.sh_set_presence_text_dialog, null);
            EditText presenceStatusText = (EditText) mView.findViewById(R.id.account_presence_status);
            presenceStatusText.setText(mAccount.getPresenceStatus());
        }
        setTitle("Set presence text");
        setView(mView);
        setInverseBackgroundForced(true);
        // Both buttons share mListener, which acts only on the positive button.
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.settings_key_accountdetails_save), mListener);
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.settings_key_accountdetails_cancel), mListener);
        // The view and buttons must be set before super.onCreate, which builds the AlertDialog's
        // content from them.
        super.onCreate(savedInstanceState);
    }

    class DialogClickListener implements OnClickListener {

        public void onClick(DialogInterface dialog, int button) {

            // Without an account there is no text field and nothing to change.
            if (button == DialogInterface.BUTTON_POSITIVE && mAccount != null) {
                
            	EditText editText = (EditText) SetPresenceTextDialog.this.mView.findViewById(R.id.account_presence_status);
            	String presenceText = editText.getText().toString();
            	if (mPresenceListener != null) {
            		// The presence value is kept as it is; only the status text changes.
            		XmppPresence presence = new XmppPresence(mAccount.getJid(), mAccount.getPresence(), presenceText); 
            		mPresenceListener.onPresenceChanged(mAccount, presence);
            	}
            }
    
        }
    }
    
    /**
     * Package-private, so only classes in this package, such as AccountsAdapter, can supply a
     * listener.
     */
    interface IPresenceChangedDialogListener {
    	void onPresenceChanged(XmppAccount account, XmppPresence presence);
    }
}
