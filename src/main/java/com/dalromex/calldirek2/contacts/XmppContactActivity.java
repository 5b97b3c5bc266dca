/*
 * When save is pressed, builds an XmppContact from two text fields and returns it with RESULT_OK;
 * a malformed address shows a toast and keeps the screen open. The account spinner is filled from
 * the database only when the start intent asks for a choice, and its visibility later decides
 * whether an account goes into the result.
 */
package com.dalromex.calldirek2.contacts;

import java.util.List;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.VippieActivity;
import com.dalromex.calldirek2.VippieDatabase;
import com.dalromex.calldirek2.service.social.database.AccountDAO;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;
import com.dalromex.calldirek2.service.xmpp.XmppContact;
import com.dalromex.calldirek2.service.xmpp.XmppException;
import com.dalromex.calldirek2.service.xmpp.XmppUri;

/**
 * Asks for a new chat contact: its address, its name and, when the caller wants it chosen, the
 * account it goes to. The result carries the contact under "contact" and the account under
 * "account".
 */
public class XmppContactActivity extends VippieActivity {

	private static final String EXTRA_CHOOSE_ACCOUNT = "choose.account";
	private static final String EXTRA_CONTACT = "contact";
	private static final String EXTRA_ACCOUNT = "account";
	private static final String EXTRA_REQUEST_CODE = "request.code";

	private Spinner mAccounts;

	/**
	 * The request code goes back with the result, so a caller can tell which of its requests it
	 * answers.
	 */
	public static void setupStartIntent(Intent intent, int requestCode) {
		// The value is echoed back by save under the same key; a start intent without it gets 0
		// back.
		intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xmpp_contact);

		mAccounts = (Spinner) findViewById(R.id.xmpp_contact_account);
		// When the flag is absent or false, the spinner is hidden and no account is returned.
		if (getIntent().getBooleanExtra(EXTRA_CHOOSE_ACCOUNT, false)) {
			List<XmppAccount> accounts = AccountDAO.getAccounts(VippieDatabase.getDatabase());
			mAccounts.setAdapter(new ArrayAdapter<XmppAccount>(this, android.R.layout.simple_spinner_item, accounts));
		} else {
			mAccounts.setVisibility(View.GONE);
		}

		findViewById(R.id.xmpp_contact_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		String name = ((EditText) findViewById(R.id.xmpp_contact_name)).getText().toString();
		XmppContact contact;
		try {
			// An empty name becomes null rather than an empty string; a bad address ends in the
			// XmppException branch.
			contact = new XmppContact(XmppUri.parse(((EditText) findViewById(R.id.xmpp_contact_jid)).getText().toString()),
					name.length() > 0 ? name : null);
		} catch (XmppException e) {
			Toast.makeText(this, R.string.xmpp_error_invalid_jid, Toast.LENGTH_LONG).show();
			return;
		}
		Intent data = new Intent();
		data.putExtra(EXTRA_CONTACT, contact);
		data.putExtra(EXTRA_REQUEST_CODE, getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0));
		// Visibility stands in for the choose-account flag read in onCreate. With an empty account
		// list there is no selected item, so null is put.
		if (mAccounts.getVisibility() == View.VISIBLE) {
			data.putExtra(EXTRA_ACCOUNT, (XmppAccount) mAccounts.getSelectedItem());
		}
		// Only this path sets a result, so leaving with Back gives the caller the default
		// cancelled result.
		setResult(RESULT_OK, data);
		finish();
	}

}
