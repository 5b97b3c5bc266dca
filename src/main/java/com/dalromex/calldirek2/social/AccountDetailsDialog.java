/*
 * Shows an account's fields in the layout that the account's type picks, and fills them from the
 * account in onCreate. On Save, it writes the edited fields back into the same account object and
 * then tells the listener. Fields that a type's layout lacks are skipped both ways, because
 * setText and getText treat a missing view as nothing to do. A port that does not parse ends the
 * save early through onSaveFailed instead of a success callback.
 */
package com.dalromex.calldirek2.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalromex.calldirek2.R;
import com.dalromex.calldirek2.service.xmpp.XmppAccount;

/**
 * Dialog to enter or edit an account's details, with the fields its type's layout holds. Save
 * hands the account back as saved when it is new and as changed when it is edited.
 */
public class AccountDetailsDialog extends AlertDialog {

	private final XmppAccount mAccount;
	/**
	 * Chooses which listener callback a successful save calls; the three-argument constructor
	 * leaves it false.
	 */
	private final boolean mEditMode;
	private final IAccountSaveListener mListener;
	private View mView;

	public AccountDetailsDialog(Activity activity, XmppAccount account, IAccountSaveListener listener) {
		this(activity, account, false, listener);
	}

	public AccountDetailsDialog(Activity activity, XmppAccount account, boolean editMode, IAccountSaveListener listener) {
		super(activity);
		mAccount = account;
		mEditMode = editMode;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be inflated before the setText calls, because they all look up their
		// views in mView.
		mView = getLayoutInflater().inflate(mAccount.getType().getAccountDetailsDialogLayoutId(), null);
		setText(R.id.accountdetails_login, mAccount.getLogin());
		setText(R.id.accountdetails_password, mAccount.getPassword());
		setText(R.id.accountdetails_host, mAccount.getHost());
		setText(R.id.accountdetails_port, String.valueOf(mAccount.getPort()));
		setText(R.id.accountdetails_name, mAccount.getName());
		CheckBox ssl = (CheckBox) mView.findViewById(R.id.accountdetails_ssl);
		if (ssl != null) {
			ssl.setChecked(mAccount.isSslEnabled());
		}
		setTitle(mAccount.getType().getTitleId());
		setIcon(mAccount.getType().getIconId());
		setView(mView);
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.settings_key_accountdetails_save), mSaveListener);
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.settings_key_accountdetails_cancel), (OnClickListener) null);
		// Last, because AlertDialog builds its layout from the view, title and buttons set above.
		super.onCreate(savedInstanceState);
	}

	private void setText(int id, String text) {
		TextView view = (TextView) mView.findViewById(id);
		if (view != null) {
			view.setText(text);
		}
	}

	/**
	 * @return the field's text, null when the layout has no such field
	 */
	private String getText(int id) {
		TextView view = (TextView) mView.findViewById(id);
		return view != null ? view.getText().toString().trim() : null;
	}

	private final OnClickListener mSaveListener = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				readFields();
			} catch (NumberFormatException e) {
				// Fields read before the port, such as login and host, have already been written
				// to the account when this fires.
				mListener.onSaveFailed(mAccount, e);
				return;
			}
			if (mEditMode) {
				mListener.onAccountChanged(mAccount);
			} else {
				mListener.onAccountSaved(mAccount);
			}
		}
	};

	/**
	 * Fields the type's layout lacks keep the account's values.
	 */
	private void readFields() {
		String login = getText(R.id.accountdetails_login);
		// The login field decides whether the password is read too, so both come only from layouts
		// that have a login field.
		if (login != null) {
			mAccount.setLogin(login);
			mAccount.setPassword(getText(R.id.accountdetails_password));
		}
		String host = getText(R.id.accountdetails_host);
		if (host != null) {
			mAccount.setHost(host);
			// An empty or non-numeric port, or a missing port field that makes getText return
			// null, makes parseInt throw NumberFormatException, which the save listener turns into
			// onSaveFailed.
			mAccount.setPort(Integer.parseInt(getText(R.id.accountdetails_port)));
			mAccount.setSsl(((CheckBox) mView.findViewById(R.id.accountdetails_ssl)).isChecked());
		}
	}

}
